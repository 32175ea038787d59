/*
 * Drives the LightMeUp plug-in with console lines and checks the captured text for its messages,
 * the block changes it shows players and the effects it applies. Each test goes through run, which
 * builds one Server on first use, loads the compiled plug-in and feeds it a batch of lines. Later
 * calls in the same test keep that server's players, permissions and ticks. JUnit makes a new
 * instance per test method by default, so each test starts with its own folder and a freshly
 * enabled plug-in.
 */
package me.tortetec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs LightMeUp in the stand-in server from target/classes and reads what the console prints. */
class LightMeUpTest {
    /**
     * Expected light-list message. The reload test writes '&aEdited list' and expects '§aEdited
     * list', so messages are compared after the & codes become § codes.
     */
    private static final String LIST = "§7Lights: §fglowstone";

    /**
     * New for each test; the plug-in folder, and so plugins/LightMeUp/config.yml, sits under it.
     */
    @TempDir
    File folder;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    /**
     * Clearing out first makes each call return only its own batch's text; a line that throws is
     * printed as 'error: ...' by the server rather than thrown here.
     */
    private String run(String... lines) throws Exception {
        out.reset();
        if (server == null) {
            server = new Server(folder, new PrintStream(out, true, StandardCharsets.UTF_8));
            // Loading also enables the plug-in, so even an empty run prints the enable message and
            // writes the default config.
            server.load(new File("target/classes"));
        }
        server.run(new BufferedReader(new StringReader(String.join("\n", lines))));
        return out.toString(StandardCharsets.UTF_8);
    }

    private static int count(String text, String part) {
        // The limit -1 keeps trailing empty pieces: "x-y-" split on "-" gives three pieces and a
        // count of 2, where the default limit would drop the last piece and give 1.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void startPrintsEnabledAndSavesDefaultConfig() throws Exception {
        assertTrue(run().contains("§8[§fLightMeUp§8]§e Plugin Enabled!"));
        assertTrue(Files.readString(folder.toPath().resolve("plugins/LightMeUp/config.yml")).contains("Light-List:"));
        assertEquals(LightMeUp.getPlugin(), server.getPluginManager().getPlugin("LightMeUp"));
    }

    @Test
    void noArgumentListAndUnknownWordShowTheLightList() throws Exception {
        // Only the join prints no list; a bare /lightmeup, /lmu list and the unknown word sparkle
        // each answer with it, hence 3.
        assertEquals(3, count(run("join alice", "alice /lightmeup", "alice /lmu list", "alice /lmu sparkle"), "[alice] §8[§fLightMeUp§8] " + LIST));
    }

    @Test
    void helpShowsMenuAndParticles() throws Exception {
        String printed = run("join alice", "alice /lmu help");
        assertTrue(printed.contains("[alice] §8------ §fLightMeUp §8------"));
        assertTrue(printed.contains("§f/lmu list §7- Light types available."));
        assertTrue(printed.contains("§f/lmu <type>  §7- Enable a light source."));
        assertTrue(printed.contains("§f/lmu off §7- Disables the light source."));
        assertTrue(printed.contains("[alice] §8-----------------------\n[alice] particle END_ROD 40"));
    }

    @Test
    void eachTrailNeedsItsPermissionOrTheWildcard() throws Exception {
        String refused = run("join alice", "alice /lmu glowstone", "move alice 3.5 64 0.5");
        assertTrue(refused.contains("You may not use the glowstone light!"));
        assertFalse(refused.contains("block"));
        // Same server, so alice is still online; she gets only light.glowstone, while bob's
        // light.* covers pumpkin, lantern and beacon.
        String allowed = run("perm alice light.glowstone", "alice /lmu glowstone", "alice /lmu pumpkin",
                "join bob", "perm bob light.*", "bob /lmu pumpkin", "bob /lmu lantern", "bob /lmu beacon");
        assertTrue(allowed.contains("[alice] §8[§fLightMeUp§8] §7> §eGlowstone light enabled!"));
        assertTrue(allowed.contains("[alice] §8[§fLightMeUp§8] §7> §cYou may not use the pumpkin light!"));
        assertTrue(allowed.contains("Pumpkin light enabled!") && allowed.contains("Sea lantern light enabled!") && allowed.contains("Beacon light enabled!"));
    }

    @Test
    void walkingShowsTheLightToNearbyPlayersAndRevertsAfter15Ticks() throws Exception {
        // alice walks from spawn 0.5 64 0.5 to 3.5 64 0.5 and the light shows at 0 63 0, the
        // ground she left; bob at spawn sees it, carol 60 blocks off and dave in the nether do
        // not.
        String shown = run("join alice", "join bob", "join carol", "move carol 60 64 0.5", "join dave world_nether",
                "perm alice light.lantern", "alice /lmu lantern", "move alice 3.5 64 0.5", "tick 14");
        assertTrue(shown.contains("[alice] block 0 63 0 is SEA_LANTERN\n[bob] block 0 63 0 is SEA_LANTERN\n"));
        assertFalse(shown.contains("[carol] block") || shown.contains("[dave] block") || shown.contains("GRASS_BLOCK"));
        // The fifteenth tick restores the grass for exactly the two players who saw the lantern.
        assertTrue(run("tick").equals("[alice] block 0 63 0 is GRASS_BLOCK\n[bob] block 0 63 0 is GRASS_BLOCK\n"));
    }

    @Test
    void noLightOnBlacklistedNonSolidOrContainerGround() throws Exception {
        // Each move lights the ground under the previous spot: 0 63 0 is bedrock, 3 63 0 water and
        // 6 63 0 a chest, so none light.
        String printed = run("join alice", "perm alice light.*", "alice /lmu beacon",
                "setblock world 0 63 0 BEDROCK", "move alice 3.5 64 0.5",
                "setblock world 3 63 0 WATER", "move alice 6.5 64 0.5",
                "setblock world 6 63 0 CHEST", "move alice 9.5 64 0.5", "tick 20");
        assertFalse(printed.contains("block"));
        // From 9.5 the ground left behind is 9 63 0, still grass, so the beacon shows there.
        assertTrue(run("move alice 12.5 64 0.5").contains("[alice] block 9 63 0 is BEACON"));
    }

    @Test
    void blacklistedWorldWarnsAndEndsTheTrail() throws Exception {
        String printed = run("join alice world_nether", "op alice", "alice /lmu glowstone", "move alice 3 32 0", "move alice 6 32 0");
        // Two moves but one warning: the first ends the trail.
        assertEquals(1, count(printed, "[alice] §8[§fLightMeUp§8] §7> §cLights are not allowed in this world!"));
        assertFalse(printed.contains("block"));
    }

    @Test
    void visionGivesNightVisionAndEndsTheTrail() throws Exception {
        assertTrue(run("join alice", "alice /lmu vision").contains("[alice] §8[§fLightMeUp§8] §7> §cYou may not use night vision!"));
        String printed = run("op alice", "alice /lmu glowstone", "alice /lmu vision", "move alice 3.5 64 0.5");
        // 2147483647 is Integer.MAX_VALUE ticks at amplifier 1, and the effect comes before the
        // chat message.
        assertTrue(printed.contains("[alice] effect NIGHT_VISION 2147483647 1\n[alice] §8[§fLightMeUp§8] §7> §eNight vision enabled!"));
        assertFalse(printed.contains("block"));
    }

    @Test
    void offEndsTrailAndNightVision() throws Exception {
        String printed = run("join alice", "op alice", "alice /lmu vision", "alice /lmu off", "alice /lmu glowstone", "alice /lmu off", "move alice 3.5 64 0.5");
        assertTrue(printed.contains("[alice] §8[§fLightMeUp§8] §7> §eYour light is off.\n[alice] effect NIGHT_VISION removed"));
        assertFalse(printed.contains("block"));
    }

    @Test
    void reloadReadsTheEditedConfigForAdminsAndTheConsole() throws Exception {
        run("join alice", "join bob", "perm alice light.admin", "alice /lmu list");
        Files.writeString(folder.toPath().resolve("plugins/LightMeUp/config.yml"), "General-Messages:\n  Light-List: '&aEdited list'\n");
        // bob lacks light.admin, so his reload is refused and he still sees the old list.
        String printed = run("bob /lmu reload", "bob /lmu list", "alice /lmu reload", "alice /lmu list");
        assertTrue(printed.startsWith("[bob] §cYou do not have permission to do that!\n[bob] §8[§fLightMeUp§8] " + LIST));
        assertTrue(printed.endsWith("[alice] §8[§fLightMeUp§8] §7> §eConfig files reloaded!\n[alice] §aEdited list\n"));
        // The console may reload, but asking for the list gets the usage line instead.
        assertEquals("§8[§fLightMeUp§8] §7> §eConfig files reloaded!\n/lightmeup [glowstone|pumpkin|lantern|beacon|vision|off|list|help|reload]\n",
                run("/lmu reload", "/lightmeup list"));
    }

    @Test
    void changingWorldEndsTheTrail() throws Exception {
        // The world line respawns alice in the world she is already in and fires the changed-world
        // event; that alone ends the trail.
        String printed = run("join alice", "op alice", "alice /lmu glowstone", "world alice world", "move alice 3.5 64 0.5");
        assertTrue(printed.contains("[alice] §8[§fLightMeUp§8] §7> §eYour light went out as you changed world."));
        assertFalse(printed.contains("block"));
    }

    @Test
    void tabOffersTheLightTypes() throws Exception {
        // Every type is offered after 'g', not only glowstone, in this order.
        assertTrue(run("join alice", "tab alice /lmu g").endsWith("[alice] tab glowstone, vision, beacon, lantern, pumpkin\n"));
    }
}
