/*
 * A Bukkit plugin handling the rtp command: admins can reload the config, and players are sent to
 * a random surface spot in their current world after a delay and then held back by a per-player
 * cooldown. onCommand reads radius, message, cooldown, particle and effect settings from the
 * config and uses checkWorld to apply a world blacklist. The two cooldown maps are shared between
 * the command handler and one repeating task per player, which clears that player's entries when
 * the count reaches zero.
 */
package me.tortetec;

import java.io.File;
import java.util.HashMap;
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
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

public class SRTP extends JavaPlugin implements Listener {
   public String MainConfig;
	private static SRTP instance;
	/**
	 * Seconds left per player; a present key is what blocks another rtp.
	 */
	private HashMap<UUID, Integer> cooldownTime;
	/**
	 * The repeating task that counts down the matching cooldownTime entry; removed together with
	 * it.
	 */
	private HashMap<UUID, BukkitRunnable> cooldownTask;
	private SRTP plugin;

	public void onEnable() {
		saveDefaultConfig();
      this.configMain();

		this.getCommand("rtp").setExecutor(this);
		plugin = this;
		instance = this;

		cooldownTime = new HashMap<>();
		cooldownTask = new HashMap<>();
	}
	public void configMain() {
        File config = new File(this.getDataFolder(),"config.yml");
        this.MainConfig = config.getPath();
        // When config.yml is absent, the bundled defaults are copied in and written to disk.
        if (!config.exists()) {
            this.getConfig().options().copyDefaults(true);
            this.saveConfig();
        }
    }

	public static SRTP getPlugin() {
		return instance;
	}

	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
		if (args.length > 0) {
			// The reload check runs before the player check, so the console can reload too; a
			// sender without srtp.admin gets true and no message, so no usage text is shown.
			if (args[0].equalsIgnoreCase("reload")) {
				if (sender.hasPermission("srtp.admin")) {
					plugin.reloadConfig();
					sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&8[&fSimpleRTP&8] &7> &eConfig files reloaded!"));
					return true;
				} else {
					return true;
				}
			}
		}
		if (!(sender instanceof Player)) {
			sender.sendMessage(ChatColor.RED + "Only players can randomly teleport.");
			return true;
		}
		Player p = (Player) sender;
		if (cmd.getName().equalsIgnoreCase("rtp")) {
			// $time$ in the message is replaced with the remaining seconds.
			if (cooldownTime.containsKey(p.getUniqueId())) {
				p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("Cooldown-Messages.Cooldown-Active.Message").replace("$time$", String.valueOf(cooldownTime.get(p.getUniqueId())))));
				
				return true;
			} else {
				if (!plugin.checkWorld(p)) {
					p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("Invalid-World")));
					// Returning false makes Bukkit show the command's usage text after this
					// message.
					return false;
				}
         Location originalLocation = p.getLocation();
            
         
            Location targetLocation = null;
             
            
         // Pick random coordinates until a solid surface block that is not water or lava is found.
         // After 100 columns without one, the world is refused.
         int tries = 0;
         while (targetLocation == null) {
             if (++tries > 100) {
                p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("Invalid-World")));
                return false;
             }
             int max = this.getConfig().getInt("MaxRadius");
             int min = this.getConfig().getInt("MinRadius");
            // nextInt(max - min) + min yields min to max - 1, e.g. MinRadius 100 and MaxRadius
            // 1000 give 100 to 999. Both axes are therefore positive absolute coordinates, not
            // offsets from the player. nextInt throws IllegalArgumentException unless max is
            // greater than min.
            int x = (new Random().nextInt(max - min) + min);
             int z = (new Random().nextInt(max - min) + min);
            targetLocation = new Location(p.getWorld(), x, 0.0D, z);
            int y = targetLocation.getWorld().getHighestBlockYAt(targetLocation);
            targetLocation.setY(y);
            
            // Walks down from the highest block through air to the first non-air block. Water or
            // lava met on the way nulls the location so the outer loop rerolls.
            while (targetLocation.getBlockY() > 0) {
               Material type = targetLocation.getBlock().getType();
               if (!type.name().contains("WATER") && !type.name().contains("LAVA")) {
                     if (type != Material.AIR) {
                        break;
                     }

                     targetLocation.subtract(0.0D, 1.0D, 0.0D);
                  } else {
                     targetLocation = null;
                  break;
               }
            }
            // No solid block above the bottom of the world, try again
            if (targetLocation != null && targetLocation.getBlockY() <= 0) {
               targetLocation = null;
            }
         }
            
            Location finalTeleportLocation = targetLocation.clone();
         
         p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("Teleport-Message.Before")));
         (new BukkitRunnable() {
            public void run() {
            // One block above the found block so the player stands on it.
            p.teleport(new Location(p.getWorld(), finalTeleportLocation.getX(), finalTeleportLocation.getY() + 1.0D, finalTeleportLocation.getZ()));
            FileConfiguration config = SRTP.this.plugin.getConfig();
            // $distance$ is the straight-line distance from where the command was issued, cast to
            // int; $x, $y and $z are rounded coordinates of the found block.
            p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("Teleport-Message.After")
                  .replace("$distance$", String.valueOf((int)finalTeleportLocation.distance(originalLocation))))
                  .replace("$x", String.valueOf(Math.round(finalTeleportLocation.getX())))
                  .replace("$y", String.valueOf(Math.round(finalTeleportLocation.getY())))
                  .replace("$z",String.valueOf(Math.round(finalTeleportLocation.getZ()))));
            
            
            // Particle.valueOf needs the exact enum name and throws IllegalArgumentException
            // otherwise.
            if(config.getBoolean("Particles.Enabled"))p.spawnParticle(Particle.valueOf(config.getString("Particles.Effect")), p.getLocation().add(0.0D, 1.0D, 0.0D), 50);
            // Damage resistance for 40 ticks (two seconds) at amplifier 255 right after arrival.
            p.addPotionEffect(new PotionEffect(PotionEffectType.DAMAGE_RESISTANCE, 40, 255, true, false));
            if(config.getBoolean("Blindness-Effect"))p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 40, 1, false, false));
         }
      }).runTaskLater(this, 60L);
            FileConfiguration config = plugin.getConfig();
			// The cooldown starts when the command runs, so it overlaps the teleport delay. A
			// non-numeric Cooldown-Time throws NumberFormatException.
			cooldownTime.put(p.getUniqueId(), Integer.valueOf(config.getString("Cooldown-Time")));
			cooldownTask.put(p.getUniqueId(), new BukkitRunnable() {
				@Override
				public void run() {
					// Runs once a second, after a first delay of 20 ticks. For example, a
					// Cooldown-Time of 10 clears the entry after ten runs.
					cooldownTime.put(p.getUniqueId(), cooldownTime.get(p.getUniqueId()) - 1);
					if (cooldownTime.get(p.getUniqueId()) <= 0) {
						// Removing both entries lets the next rtp pass the check above.
						cooldownTime.remove(p.getUniqueId());
						cooldownTask.remove(p.getUniqueId());
						cancel();
						FileConfiguration config = plugin.getConfig();
						if (config.getBoolean("Cooldown-Messages.Cooldown-Ended.Enabled")) {
							p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("Cooldown-Messages.Cooldown-Ended.Message")));
						}
					}
				}
			});
			cooldownTask.get(p.getUniqueId()).runTaskTimer(this, 20L, 20L);

			return true;
		}
      }

		// Reached only when the command name is not rtp.
		return false;
	}

	/**
	 * Returns true when the player's current world is allowed; every world is allowed while the
	 * blacklist is disabled.
	 */
	public boolean checkWorld(Player player) {
		if (getConfig().getBoolean("Teleportation.worlds.blacklist.enabled")) {
			List<String> worlds = getConfig().getStringList("Teleportation.worlds.blacklist.blocked-worlds");
			return !worlds.contains(player.getLocation().getWorld().getName());
		}

		return true;
	}
}
