/*
 * A Bukkit plugin that moves a player to a random surface spot after a configurable wait, with an
 * optional per-player cooldown and optional cancellation when the player walks away. The rtp
 * command searches for a landing column, puts the player's UUID in pendingTeleports and schedules
 * a delayed task that teleports only if that UUID is still there. onMove removes the UUID to
 * cancel, using previousLocation as its reference point, which the delayed task also clears.
 * Cooldowns live in two maps keyed by UUID: a seconds counter and the repeating task that counts
 * it down.
 */
package me.tortetec;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

public class SRTP extends JavaPlugin implements Listener {

    /**
     * Assigned in onEnable; onCommand dereferences it, so commands depend on onEnable having run.
     */
    private SRTP plugin;
    /**
     * Remaining cooldown seconds; while a player's key is present, further rtp use is refused.
     */
    private HashMap<UUID, Integer> cooldownTime;
    private HashMap<UUID, BukkitRunnable> cooldownTask;

    /**
     * Set on the first block change while a teleport is pending; a later block change at least one
     * block away from it cancels.
     */
    private HashMap<UUID, Location> previousLocation = new HashMap<>();
    /**
     * Membership is the only signal the delayed task checks, so removing a UUID cancels that
     * player's teleport.
     */
    public static HashSet<UUID> pendingTeleports = new HashSet<>();


    /**
     * Holds the path of config.yml in the data folder, set by configMain.
     */
    public String MainConfig;
    /** Read when the plugin object is created, and again by the reload subcommand. */
    public int delay = getConfig().getInt("Cancel-On-Move.Seconds");

    @Override
    public void onEnable() {
        this.saveDefaultConfig();
        configMain();
        this.getCommand("rtp").setExecutor(this);
        this.plugin = this;
        // Backs the static getPlugin accessor, which returns null until this line has run.
        instance = this;
        cooldownTime = new HashMap<>();
        cooldownTask = new HashMap<>();
        getServer().getPluginManager().registerEvents(this, this);
    }

    public void configMain() {
        File configFile = new File(this.getDataFolder(), "config.yml");
        this.MainConfig = configFile.getPath();
        if (!configFile.exists()) {

            getConfig().options().copyDefaults(true);
            saveConfig();
        }
    }

    private static SRTP instance;

    public static SRTP getPlugin() {
        return instance;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
        // Reload is handled before the player check, so the console can use it; a sender without
        // srtp.admin gets no reply.
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            if (sender.hasPermission("srtp.admin")) {
                plugin.reloadConfig();
                // Teleports already scheduled keep the tick delay computed when they were queued;
                // only later ones use the new value.
                delay = getConfig().getInt("Cancel-On-Move.Seconds");
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&8[&fSimpleRTP&8] &7> &eConfig files reloaded!"));
                return true;
            }
            return true;
        }
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "Only players can randomly teleport.");
            return true;
        }
        Player p = (Player) sender;

        if (!cmd.getName().equalsIgnoreCase("rtp")) {
            return false;
        }

        if (getConfig().getBoolean("Cooldown-Time.Enabled")) {
            if (cooldownTime.containsKey(p.getUniqueId())) {
                // The $time$ placeholder becomes the seconds still left in the counter.
                p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("Cooldown-Messages.Cooldown-Active.Message").replace("$time$", String.valueOf(cooldownTime.get(p.getUniqueId())))));
                return true;
            }
        }
        if (!plugin.checkWorld(p)) {
            p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("Invalid-World")));
            // Returning false makes Bukkit show the command's usage text as well.
            return false;
        }
        p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("Teleport-Message.Before")));

        // Added before the search, so the failed-search exit below must remove it again.
        pendingTeleports.add(p.getUniqueId());

        // Kept for the distance reported in the After message.
        Location originalLocation = p.getLocation();

        // Try random columns until one has a solid surface that is not water, lava or powder snow.
        // After 100 columns without one, the world is refused.
        Location teleportLocation = null;
        int tries = 0;
        while (teleportLocation == null) {
            if (++tries > 100) {
                pendingTeleports.remove(p.getUniqueId());
                p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("Invalid-World")));
                return false;
            }
            int max = getConfig().getInt("MaxRadius");
            int min = getConfig().getInt("MinRadius");
            // Coordinates fall in [min, max): with MinRadius 100 and MaxRadius 1000 each axis is
            // 100 to 999, never negative. nextInt throws if MaxRadius is not greater than
            // MinRadius.
            int rndX = new Random().nextInt(max - min) + min;
            int rndZ = new Random().nextInt(max - min) + min;

            Location targetLocation = new Location(p.getWorld(), rndX, 0, rndZ);

            int highestBlockY = targetLocation.getWorld().getHighestBlockYAt(targetLocation);
            targetLocation.setY(highestBlockY);

            // Scans down from the top block and stops above y 0: the first non-air block is the
            // landing spot, while a liquid or powder snow block rejects the whole column.
            for (; targetLocation.getBlockY() > 0; targetLocation.subtract(0, 1, 0)) {
                Material material = targetLocation.getBlock().getType();

                if (material.name().contains("WATER") || material.name().contains("LAVA") || material.name().contains("POWDER_SNOW")) {
                    break;
                }
                if (material != Material.AIR) {
                    teleportLocation = targetLocation;
                    break;
                }
            }
        }
        // The delayed task uses this copy.
        Location finalLocation = teleportLocation.clone();

        new BukkitRunnable() {
            @Override
            public void run() {
                // Runs 20 ticks per configured second later, e.g. delay 3 gives 60 ticks; nothing
                // happens if the move handler removed the UUID meanwhile.
                if (pendingTeleports.contains(p.getUniqueId())) {
                    // One block up so the player stands on the solid block instead of inside it.
                    p.teleport(new Location(p.getWorld(), finalLocation.getX(), finalLocation.getY() + 1, finalLocation.getZ()));

                    FileConfiguration config = plugin.getConfig();

                    // $distance$ is the straight-line distance truncated to an integer; $y reports
                    // the solid block's height, one below where the player lands.
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("Teleport-Message.After")
                                    .replace("$distance$", String.valueOf((int) finalLocation.distance(originalLocation))))
                            .replace("$x", String.valueOf(Math.round(finalLocation.getX())))
                            .replace("$y", String.valueOf(Math.round(finalLocation.getY())))
                            .replace("$z", String.valueOf(Math.round(finalLocation.getZ()))));

                    pendingTeleports.remove(p.getUniqueId());
                    previousLocation.remove(p.getUniqueId());

                    if (config.getBoolean("Particles.Enabled")) {
                        // Particle.valueOf throws if the configured name matches no Particle
                        // constant.
                        p.spawnParticle(Particle.valueOf(config.getString("Particles.Effect")), p.getLocation().add(0, 1, 0), 50);
                    }
                    // 40 ticks is two seconds; amplifier 255 with ambient set and no particles.
                    p.addPotionEffect(new PotionEffect(PotionEffectType.DAMAGE_RESISTANCE, 40, 255, true, false));
                    if (config.getBoolean("Blindness-Effect")) {
                        p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 40, 1, false, false));
                    }
                }
            }
        }.runTaskLater(this, 20L * delay);
        FileConfiguration config = plugin.getConfig();
        if (config.getBoolean("Cooldown-Time.Enabled")) {
            // The cooldown starts when the command runs, so it counts down while the teleport
            // delay is still pending; a non-numeric value throws NumberFormatException.
            cooldownTime.put(p.getUniqueId(), Integer.valueOf(config.getString("Cooldown-Time.Seconds")));
            cooldownTask.put(p.getUniqueId(), new BukkitRunnable() {
                @Override
                public void run() {
                    // This runs once per second. The entry clears once the counter is zero or
                    // less, so a count of zero ends after one second.
                    cooldownTime.put(p.getUniqueId(), cooldownTime.get(p.getUniqueId()) - 1);
                    if (cooldownTime.get(p.getUniqueId()) <= 0) {
                        cooldownTime.remove(p.getUniqueId());
                        cooldownTask.remove(p.getUniqueId());
                        this.cancel();
                        FileConfiguration config = plugin.getConfig();
                        if (config.getBoolean("Cooldown-Messages.Cooldown-Ended.Enabled")) {
                            p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("Cooldown-Messages.Cooldown-Ended.Message")));
                        }
                    }
                }
            });
            // First tick after one second, then every second.
            cooldownTask.get(p.getUniqueId()).runTaskTimer(this, 20L, 20L);
        }
        return true;
    }

    /**
     * Returns false only when the blacklist is enabled and lists the player's current world name
     * exactly.
     */
    public boolean checkWorld(Player player) {
        if (getConfig().getBoolean("Teleportation.worlds.blacklist.enabled")) {
            List<String> worlds = getConfig().getStringList("Teleportation.worlds.blacklist.blocked-worlds");
            if (worlds.contains(player.getLocation().getWorld().getName())) {
                return false;
            }
        }
        return true;
    }


    @EventHandler
    public void onMove(PlayerMoveEvent e) {
        if (getConfig().getBoolean("Cancel-On-Move.Enabled")) {
            final Player player = e.getPlayer();
            if (pendingTeleports.contains(player.getUniqueId())) {
                // Movement inside the same block, including turning the head, is ignored.
                if (!e.getFrom().getBlock().equals(e.getTo().getBlock())) {
                    if (previousLocation.containsKey(player.getUniqueId())) {
                        // Compared with the spot recorded at the first block change, so crossing
                        // one block edge never cancels; moving a full block beyond that point
                        // does.
                        if (previousLocation.get(player.getUniqueId()).distance(player.getLocation()) >= 1) {
                            player.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("Cancel-On-Move.Message")));
                            pendingTeleports.remove(player.getUniqueId());
                            previousLocation.remove(e.getPlayer().getUniqueId());
                        }
                    } else {
                        // The first block change only records the reference point.
                        previousLocation.put(player.getUniqueId(), player.getLocation());
                    }
                }
            }
        }
    }
}
