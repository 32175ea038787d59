/*
 * Handles the /rtp command: it picks a random spot in the player's current world, waits a
 * configured delay, and then teleports the player there unless they walked away in the meantime.
 * onCommand checks the cooldown and the world blacklist, searches for a landing block, and
 * schedules a delayed teleport task plus an optional one-second countdown timer. The
 * pendingTeleports set is shared between onCommand, the delayed task and onMove; onMove removes a
 * player from it to cancel, and the task only teleports players still in it. Per-player cooldown
 * state lives in two maps that the countdown timer empties when it reaches zero.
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
import org.bukkit.World;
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
     * Path of config.yml under the plugin's data folder, filled in by configMain.
     */
    public String MainConfig;
    /**
     * Seconds between the command and the teleport; the scheduler gets 20 ticks per second, and a
     * missing key reads as 0, so the task runs on the next tick.
     */
    public int delay;
    private static SRTP instance;
    /**
     * Remaining cooldown seconds per player; a player counts as cooling down exactly while an
     * entry exists.
     */
    private HashMap<UUID, Integer> cooldownTime;
    /**
     * The repeating countdown task for each player in cooldownTime, removed together with that
     * player's cooldownTime entry.
     */
    private HashMap<UUID, BukkitRunnable> cooldownTask;
    /**
     * Reference point for the cancel-on-move check, recorded the first time a pending player
     * changes block.
     */
    private HashMap<UUID, Location> previousLocation = new HashMap<>();
    /**
     * Players whose delayed teleport has been scheduled and not yet fired or cancelled.
     */
    public static HashSet<UUID> pendingTeleports = new HashSet<>();
    private SRTP plugin;

    /**
     * Reads the delay before onEnable runs; the reload subcommand reads it again.
     */
    public SRTP() {
        this.delay = this.getConfig().getInt("Cancel-On-Move.Seconds");
    }

    public void onEnable() {
        this.saveDefaultConfig();
        this.configMain();
        this.getCommand("rtp").setExecutor(this);
        this.plugin = this;
        instance = this;
        this.cooldownTime = new HashMap<>();
        this.cooldownTask = new HashMap<>();
        this.getServer().getPluginManager().registerEvents(this, this);
    }

    /**
     * Records the config path and, when no config.yml exists yet, writes one from the defaults.
     */
    public void configMain() {
        File config = new File(getDataFolder(), "config.yml");
        MainConfig = config.getPath();
        if (!config.exists()) {
            getConfig().options().copyDefaults(true);
            saveConfig();
        }
    }

    /**
     * Holds null until onEnable has run.
     */
    public static SRTP getPlugin() {
        return instance;
    }

    /**
     * The reload subcommand is checked first, before the sender type, so the console can reload
     * too; every other use needs a player.
     */
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
        if (args.length > 0 && args[0].equalsIgnoreCase("reload" )) {
            if (sender.hasPermission("srtp.admin")) {
                plugin.reloadConfig();
                this.delay = this.getConfig().getInt("Cancel-On-Move.Seconds");
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&8[&fSimpleRTP&8] &7> &eConfig files reloaded!"));
                return true;
            } else {
                // Senders without srtp.admin get no reply at all.
                return true;
            }
        } else  if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "Only players can randomly teleport." );
            return true;
        } else {
            Player p = (Player)sender;
            if (!cmd.getName().equalsIgnoreCase("rtp")) {
                return false;
            } else {
                // The cooldown only blocks while the feature is enabled, so an entry left over
                // after it is switched off is ignored.
                if (this.getConfig().getBoolean("Cooldown-Time.Enabled") && this.cooldownTime.containsKey( p.getUniqueId() ) ) {
                    p.sendMessage( ChatColor.translateAlternateColorCodes( '&', getConfig().getString("Cooldown-Messages.Cooldown-Active.Message").replace( "$time$", String.valueOf( this.cooldownTime.get( p.getUniqueId() ) ) ) ) );
                    return true;
                }
                if (!plugin.checkWorld(p)) {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', this.getConfig().getString("Invalid-World") ));
                    // Returning false also makes Bukkit show the command's usage text.
                    return false;
                }
            }
            p.sendMessage(ChatColor.translateAlternateColorCodes('&', this.getConfig().getString("Teleport-Message.Before")));
            // The player is marked pending before the search, so each exit below must remove them
            // again.
            pendingTeleports.add(p.getUniqueId());
            Location originalLocation = p.getLocation();
            Location teleportLocation = null;
            // After 100 spots without a solid block, the world is refused.
            int tries = 0;
            loop:
            while (teleportLocation == null) {
                if (++tries > 100) {
                    pendingTeleports.remove(p.getUniqueId());
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', this.getConfig().getString("Invalid-World")));
                    return false;
                }
                int max = this.getConfig().getInt("MaxRadius");
                int min = this.getConfig().getInt("MinRadius");
                // The bound max - min must be positive or nextInt throws; with MinRadius 100 and
                // MaxRadius 1000, x and z each fall in 100..999.
                int x = new Random().nextInt(max - min) + min;
                int z = new Random().nextInt(max - min) + min;
                // The 0.5 offsets centre the spot on its block; X and Z keep them, while Y is
                // overwritten just below.
                Location targetLocation = new Location(p.getWorld(), x, 0, z).add(0.5, 0.5, 0.5);
                if (p.getWorld().getEnvironment() == World.Environment.NETHER) {
                    // nextInt(125) gives 0..124, so the nether search starts somewhere from y 32
                    // to y 156.
                    int y = new Random().nextInt(125) + 32;
                    targetLocation.setY(y);
                } else {
                    // Outside the nether, the search starts at the top non-air block of the
                    // column.
                    int y = targetLocation.getWorld().getHighestBlockYAt(targetLocation);
                    targetLocation.setY(y);
                }
                // Walk down to the first solid block; liquids and powder snow reject this spot and pick a new one
                while (targetLocation.getBlockY() > 0) {
                    Material type = targetLocation.getBlock().getType();
                    if (type.name().contains("WATER") || type.name().contains("LAVA") || type.name().contains("POWDER_SNOW")) {
                        break;
                    } else if (type != Material.AIR) {
                        teleportLocation = targetLocation;
                        if (p.getWorld().getEnvironment() == World.Environment.NETHER) {
                            // The landing block stays; the two blocks the player will stand in are
                            // cleared.
                            Location feetLocation = targetLocation.clone().add(0.0, 1.0, 0.0);
                            feetLocation.getBlock().setType(Material.AIR);
                            Location headLocation = targetLocation.clone().add(0.0, 2.0, 0.0);
                            headLocation.getBlock().setType(Material.AIR);
                            // Leaving only the inner loop is enough, because teleportLocation is
                            // now set and the outer loop ends.
                            break;
                        }
                        break loop;
                    } else {
                        // When the walk reaches y 0 without finding a solid block, the outer loop
                        // tries a new spot.
                        targetLocation.subtract(0.0, 1.0, 0.0);
                    }
                }
            }
            final Location finalTeleportLocation = teleportLocation.clone();
            // Loading with true generates the chunk if needed, so the block data is there when the
            // task fires.
            finalTeleportLocation.getChunk().load(true);

            BukkitRunnable teleportTask = new BukkitRunnable() {
                @Override
                public void run() {
                    // onMove removes the UUID from pendingTeleports to cancel, so the task still fires
                    // after the delay but does nothing for a player who moved.
                    if (SRTP.pendingTeleports.contains(p.getUniqueId())) {

                        // The target is one block above the landing block, so the player stands on
                        // top of it, in whatever world they are in when the task runs.
                        p.teleport(new Location(p.getWorld(), finalTeleportLocation.getX(), finalTeleportLocation.getY() + 1, finalTeleportLocation.getZ()));

                        FileConfiguration config = plugin.getConfig();

                        // $distance$ is replaced before colour codes are translated, and the
                        // coordinates after; the landing block at x 345 is stored as 345.5 and so
                        // is shown as 346.
                        p.sendMessage(ChatColor.translateAlternateColorCodes('&',
                                getConfig().getString("Teleport-Message.After").replace("$distance$", String.valueOf((int) (finalTeleportLocation.distance(originalLocation)))))
                                .replace("$x", "" + Math.round(finalTeleportLocation.getX()))
                                .replace("$y", "" + Math.round(finalTeleportLocation.getY()))
                                .replace("$z", "" + Math.round(finalTeleportLocation.getZ())));

                        // Clearing both entries stops onMove from cancelling a teleport that has
                        // already happened.
                        SRTP.pendingTeleports.remove(p.getUniqueId());
                        previousLocation.remove(p.getUniqueId());

                        if (config.getBoolean("Particles.Enabled")) {
                            p.spawnParticle(Particle.valueOf(config.getString("Particles.Effect")), p.getLocation().add(0,1,0), 50);
                        }

                        // 40 ticks is two seconds of damage resistance at amplifier 255, which
                        // covers the landing.
                        p.addPotionEffect(new PotionEffect(PotionEffectType.DAMAGE_RESISTANCE, 40, 255, true, false));

                        if (config.getBoolean("Blindness-Effect")) {
                            p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 40, 1, false, false));
                        }

                    }
                }
            };

            teleportTask.runTaskLater(this, 20L * delay);

            FileConfiguration config = plugin.getConfig();
            // The cooldown starts as soon as the teleport is scheduled, whether or not it later
            // fires or is cancelled by movement.
            if (config.getBoolean("Cooldown-Time.Enabled")) {
                // Seconds must be a whole number, or Integer.valueOf throws. The countdown ends
                // once it is zero or less.
                this.cooldownTime.put(p.getUniqueId(), Integer.valueOf(config.getString("Cooldown-Time.Seconds")));
                this.cooldownTask.put(p.getUniqueId(), new BukkitRunnable() {
                    public void run() {
                        // With Seconds set to 5, the value goes 4, 3, 2, 1, 0, and the fifth run
                        // removes both entries and stops the timer.
                        cooldownTime.put(p.getUniqueId(), cooldownTime.get(p.getUniqueId()) - 1);
                        if (cooldownTime.get(p.getUniqueId()) <= 0) {
                            cooldownTime.remove(p.getUniqueId());
                            cooldownTask.remove(p.getUniqueId());
                            this.cancel();

                            FileConfiguration config = plugin.getConfig();

                            if (config.getBoolean("Cooldown-Messages.Cooldown-Ended.Enabled")) {
                                p.sendMessage(ChatColor.translateAlternateColorCodes( '&', getConfig().getString("Cooldown-Messages.Cooldown-Ended.Message"))); }
                        }
                    }
                });
                // The first decrement comes 20 ticks after scheduling, and then every 20 ticks, so
                // each step is one second.
                this.cooldownTask.get( p.getUniqueId() ).runTaskTimer(this, 20L, 20L);
            }
            return true;
        }
    }

    /**
     * Returns false only when the blacklist is enabled and lists the name of the player's current
     * world; otherwise any world is allowed.
     */
    public boolean checkWorld(Player player) {
        if (this.getConfig().getBoolean("Teleportation.worlds.blacklist.enabled")) {
            List<String> worlds = this.getConfig().getStringList("Teleportation.worlds.blacklist.blocked-worlds");
            return !worlds.contains(player.getLocation().getWorld().getName());
        } else {
            return true;
        }
    }

    /**
     * Cancels a pending teleport when the player walks off, but only if Cancel-On-Move.Enabled is
     * set; otherwise the task always fires.
     */
    @EventHandler
    public void onMove(PlayerMoveEvent e) {
        if (this.getConfig().getBoolean("Cancel-On-Move.Enabled")) {
            Player player = e.getPlayer();
            // Moves that stay inside the same block, such as turning the head, are ignored.
            if (pendingTeleports.contains(player.getUniqueId()) && !e.getFrom().getBlock().equals(e.getTo().getBlock())) {
                if (previousLocation.containsKey(player.getUniqueId())) {
                    // The first block change only records a reference point; the teleport is
                    // cancelled on a later block change once the player is at least one block from
                    // that point.
                    if (previousLocation.get(player.getUniqueId()).distance(player.getLocation()) >= 1) {
                        player.sendMessage(ChatColor.translateAlternateColorCodes('&', this.getConfig().getString("Cancel-On-Move.Message")));
                        pendingTeleports.remove(player.getUniqueId());
                        previousLocation.remove(e.getPlayer().getUniqueId());
                    }
                } else {
                    previousLocation.put(player.getUniqueId(), player.getLocation());
                }
            }
        }
    }
}
