/*
 * Drives the SRTP random-teleport plug-in with console lines, with the world blacklist under
 * Teleportation.worlds. config puts a config.yml in the plug-in folder before the server starts,
 * and run builds one Server on first use, loads the compiled plug-in and feeds it a batch of
 * lines. Besides the printed text, one test reads blocks straight from the server's nether to
 * check where the player lands. Cooldown, delay and cancelling on move are read in seconds and
 * counted in ticks.
 */
package me.tortetec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs this SRTP in the stand-in server from target/classes and reads what the console prints. */
class SRTPTest {
    private static final String PREFIX = "§8[§fSimpleRTP§8] §7> ";

    @TempDir
    File folder;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    /** A config.yml of the test's own, read before the plug-in's defaults; the radii 10 and 12 keep x and z at 10 or 11. */
    private void config(String yaml) throws Exception {
        // Only read if written before the first run or before a reload.
        Path file = folder.toPath().resolve("plugins/SRTP/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "MinRadius: 10\nMaxRadius: 12\n" + yaml);
    }

    private String run(String... lines) throws Exception {
        // Each call returns only its own batch's output.
        out.reset();
        if (server == null) {
            server = new Server(folder, new PrintStream(out, true, StandardCharsets.UTF_8));
            server.load(new File("target/classes"));
        }
        server.run(new BufferedReader(new StringReader(String.join("\n", lines))));
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void startSavesDefaultConfigAndSetsThePlugin() throws Exception {
        assertEquals("", run());
        assertTrue(Files.readString(folder.toPath().resolve("plugins/SRTP/config.yml")).contains("MaxRadius: 5000"));
        assertEquals(SRTP.getPlugin(), server.getPluginManager().getPlugin("SRTP"));
    }

    @Test
    void rtpTeleportsAfterTheDelayOntoSolidGroundSkippingLiquidsAndPowderSnow() throws Exception {
        config("");
        // Water, lava and powder snow leave 11 63 11 the only solid ground among the four spots.
        String before = run("join alice", "setblock world 10 63 10 WATER", "setblock world 10 63 11 LAVA", "setblock world 11 63 10 POWDER_SNOW", "alice /rtp", "tick 59");
        assertTrue(before.endsWith("[alice] " + PREFIX + "§eTeleporting in 3 seconds...\n"));
        // The player lands centred at 11.5 64.0 11.5; from spawn 0.5 64 0.5 that is sqrt(11² +
        // 11²) ≈ 15.56, shown as 15.
        assertEquals("[alice] teleported to world 11.5 64.0 11.5\n"
                + "[alice] " + PREFIX + "§eYou went §f15 §eblocks, to §f12§7, §f63§7, §f12§e.\n"
                + "[alice] particle PORTAL 50\n[alice] effect DAMAGE_RESISTANCE 40 255\n[alice] effect BLINDNESS 40 1\n", run("tick"));
    }

    @Test
    void worldWithNoSolidGroundInRangeIsRefusedInsteadOfSearchingForever() throws Exception {
        config("");
        // Ten seconds bound a search that never ends.
        String printed = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> run("join alice", "setblock world 10 63 10 WATER", "setblock world 10 63 11 WATER", "setblock world 11 63 10 WATER", "setblock world 11 63 11 WATER", "alice /rtp", "tick 60"));
        // The countdown message comes first, so the refusal only arrives when the delay ends.
        assertTrue(printed.endsWith("Teleporting in 3 seconds...\n[alice] " + PREFIX + "§cYou cannot teleport in this world!\n[alice] /rtp [reload]\n"));
    }

    @Test
    void cooldownOfZeroSecondsEndsAfterOneSecond() throws Exception {
        config("Cooldown-Time:\n  Seconds: 0\n");
        // A zero cooldown still lasts to the next second: the ended message shows after 20 ticks.
        assertTrue(run("join alice", "alice /rtp", "tick 20", "alice /rtp").endsWith("§eYou can teleport again.\n[alice] " + PREFIX + "§eTeleporting in 3 seconds...\n"));
    }

    @Test
    void blindnessAndParticlesOnlyWhenEnabled() throws Exception {
        config("Blindness-Effect: false\nParticles:\n  Enabled: false\n");
        String printed = run("join alice", "alice /rtp", "tick 60");
        assertTrue(printed.endsWith("§e.\n[alice] effect DAMAGE_RESISTANCE 40 255\n"));
    }

    @Test
    void cooldownRefusesWithSecondsLeftThenEnds() throws Exception {
        config("Cooldown-Time:\n  Seconds: 2\n");
        // Right after the first /rtp two seconds remain, twenty ticks later one.
        assertTrue(run("join alice", "alice /rtp", "alice /rtp").endsWith("[alice] " + PREFIX + "§cWait §f2 §cseconds before teleporting again.\n"));
        assertTrue(run("tick 20", "alice /rtp").endsWith("§f1 §cseconds before teleporting again.\n"));
        assertEquals("[alice] " + PREFIX + "§eYou can teleport again.\n[alice] " + PREFIX + "§eTeleporting in 3 seconds...\n", run("tick 20", "alice /rtp"));
    }

    @Test
    void delayComesFromTheConfigAndCooldownCanBeSwitchedOff() throws Exception {
        // Cancel-On-Move.Seconds sets the delay: 1 second is 20 ticks, though the message still
        // says 3 seconds.
        config("Cooldown-Time:\n  Enabled: false\nCancel-On-Move:\n  Seconds: 1\n");
        assertTrue(run("join alice", "alice /rtp", "tick 19").endsWith("Teleporting in 3 seconds...\n"));
        assertTrue(run("tick").startsWith("[alice] teleported to world"));
        // With the cooldown off, a second /rtp starts at once.
        assertTrue(run("alice /rtp", "tick 20").startsWith("[alice] " + PREFIX + "§eTeleporting in 3 seconds...\n[alice] teleported to world"));
    }

    @Test
    void secondMoveIntoAnotherBlockCancelsTheTeleport() throws Exception {
        // Block x goes 0, 0, 1, 1, 2: 1.5 is the first change, 2.5 the second, which cancels.
        String printed = run("join alice", "alice /rtp", "move alice 0.75 64 0.5", "move alice 1.5 64 0.5", "move alice 1.75 64 0.5", "move alice 2.5 64 0.5");
        assertTrue(printed.endsWith("Teleporting in 3 seconds...\n[alice] " + PREFIX + "§cTeleport cancelled, you moved!\n"));
        // The cancelled teleport never runs.
        assertEquals("", run("tick 60"));
    }

    @Test
    void movingDoesNotCancelWhenSwitchedOff() throws Exception {
        config("Cancel-On-Move:\n  Enabled: false\n");
        // Two block changes, which cancel by default, pass here.
        String printed = run("join alice", "alice /rtp", "move alice 1.5 64 0.5", "move alice 2.5 64 0.5", "tick 60");
        assertTrue(printed.contains("[alice] teleported to world 1") && !printed.contains("cancelled"));
    }

    @Test
    void netherTeleportKeepsTheLandingBlockAndClearsTheTwoAboveIt() throws Exception {
        config("");
        // Landing at y 32.0 means standing on block 31. The pattern takes x and z from the .5
        // centres and only matches non-negative whole parts, which the radii 10 and 12 give.
        Matcher landing = Pattern.compile("teleported to world_nether (\\d+)\\.5 32\\.0 (\\d+)\\.5\n").matcher(run("join carol world_nether", "carol /rtp", "tick 60"));
        assertTrue(landing.find());
        // Read after the run, so the blocks show what the teleport left.
        World nether = server.getWorld("world_nether");
        int x = Integer.parseInt(landing.group(1));
        int z = Integer.parseInt(landing.group(2));
        // 31 stays netherrack and 32 and 33, where the player stands, are air.
        assertEquals(List.of(Material.NETHERRACK, Material.AIR, Material.AIR),
                List.of(31, 32, 33).stream().map(y -> nether.getBlockAt(x, y, z).getType()).toList());
    }

    @Test
    void blacklistedWorldIsRefusedWithUsage() throws Exception {
        // The nether is only refused because this config names it.
        config("Teleportation:\n  worlds:\n    blacklist:\n      blocked-worlds: [world_nether]\n");
        assertEquals("[bob] joined world_nether 0.5 32.0 0.5\n[bob] " + PREFIX + "§cYou cannot teleport in this world!\n[bob] /rtp [reload]\n",
                run("join bob world_nether", "bob /rtp", "tick 60"));
    }

    @Test
    void reloadReadsTheEditedConfigForAdminsOnly() throws Exception {
        run("join alice", "join bob", "perm alice srtp.admin");
        // Blacklisting the overworld, where bob stands, makes his next /rtp show whether the
        // reload happened.
        config("Teleportation:\n  worlds:\n    blacklist:\n      blocked-worlds: [world]\n");
        // Without srtp.admin bob's reload prints nothing and leaves the old config in force.
        assertEquals("", run("bob /rtp reload"));
        // Alice's reload and the console's each print the message; only then is bob refused.
        assertEquals("[alice] " + PREFIX + "§eConfig files reloaded!\n" + PREFIX + "§eConfig files reloaded!\n[bob] " + PREFIX + "§cYou cannot teleport in this world!\n[bob] /rtp [reload]\n",
                run("alice /rtp reload", "/rtp reload", "bob /rtp"));
    }

    @Test
    void consoleCannotTeleport() throws Exception {
        // The console gets this message with no prefix.
        assertEquals("§cOnly players can randomly teleport.\n", run("/rtp"));
    }
}
