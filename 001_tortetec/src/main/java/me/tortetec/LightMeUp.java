/*
 * Lets players turn on a light trail in which the solid block under their feet is shown as a light
 * block for a short time, or turn on permanent night vision instead. onCommand records each
 * player's choice as a Trail in userTrails, keyed by UUID. onPlayerMove reads that map on every
 * move, filters by the block and world blacklists in config.yml, and sends a client-side block
 * change to nearby players. It then schedules a task that sends the original block back.
 * onWorldChange can clear a trail, and checkWorld is shared by the move handler.
 */
package me.tortetec;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

public class LightMeUp extends JavaPlugin implements Listener, CommandExecutor {

	/*
	 * Define plugin and configuration file path.
	 */
	public LightMeUp plugin;
	/**
	 * Set only at the end of onEnable, so getPlugin returns null before enabling finishes.
	 */
	private static LightMeUp instance;
	public String MainConfig;

	// Multiplier for the 15 tick delay before a block is reverted.
	private int delay = 1;
	/**
	 * Handed to runTaskLater inside the anonymous runnable, where this would refer to the runnable
	 * and not the plugin.
	 */
	LightMeUp me = this;
	/**
	 * Only the presence of a key turns a trail on, and removing the key turns it off; the map
	 * lives in memory only.
	 */
	private Map<UUID, Trail> userTrails;

	/**
	 * The map is created before events are registered so the handlers never see it as null.
	 */
	@Override
	public void onEnable() {
		//Enable Message
		Bukkit.getConsoleSender().sendMessage("§8[§fLightMeUp§8]§e Plugin Enabled!");
		//Trail data per player
		this.userTrails = new HashMap<UUID, Trail>();
		//Register events and command
		getServer().getPluginManager().registerEvents(this, this);
		// getCommand yields null when plugin.yml does not declare lightmeup.
		this.getCommand("lightmeup").setExecutor(this);
		this.getCommand("lightmeup").setTabCompleter(new TabCmd());
		//Save default config file
		this.saveDefaultConfig();
		// Runs after saveDefaultConfig, which normally creates the file, so the copy branch only
		// runs if that save left no file.
		ConfigRegister();

		instance = (LightMeUp) Bukkit.getServer().getPluginManager().getPlugin("LightMeUp");
	}

	// Initalize config files
	public void ConfigRegister() {
		File config = new File(getDataFolder(), "config.yml");
		MainConfig = config.getPath();
		if(!config.exists()) {
			this.getConfig().options().copyDefaults(true);
			this.saveConfig();
		}
	}
	
	public static LightMeUp getPlugin() {
	     return instance;
	}

	/**
	 * Console senders can only reload; any other console input returns false so Bukkit prints the
	 * command's usage.
	 */
	public boolean onCommand(CommandSender sender, Command command, String alias, String[] args) {

		FileConfiguration config = this.getPlugin().getConfig();

		if(!(sender instanceof Player)) {
			if(args.length > 0) {
				if(args[0].equalsIgnoreCase("reload")) {
					if(sender.hasPermission("light.admin")) {
						this.getPlugin().reloadConfig();
						sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&8[&fLightMeUp&8] &7> &eConfig files reloaded!"));
						return true;
				     }
				}
			}
			return false;
		}

		Player p = (Player) sender;

		if(command.getName().equalsIgnoreCase("lightmeup")){

			if(args == null || args.length == 0) {
				// General Light List
				p.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("General-Messages.Light-List")));
				return true;
			}

			// Lower-casing makes the subcommands case-insensitive.
			switch(args[0].toLowerCase()) {
		     case "off":
		    	 this.userTrails.remove(p.getUniqueId());
		    	 p.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("General-Messages.Light-Off")));
		    	 p.removePotionEffect(PotionEffectType.NIGHT_VISION);
		    	 return true;
		     case "glowstone":
		    	 // Glowstone Light
		    	 if(p.hasPermission("light.glowstone") | p.hasPermission("light.*")) {
		    		 // put replaces any earlier trail, so switching light types needs no off
		    		 // first; removing night vision keeps the light modes and vision mutually
		    		 // exclusive.
		    		 this.userTrails.put(p.getUniqueId(), new Trail(Material.GLOWSTONE));
		    		 p.removePotionEffect(PotionEffectType.NIGHT_VISION);
		    		 p.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("Glowstone.Enable-Message")));
		    	 }
		    	 else {
		    		 p.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("Glowstone.Error-Message")));
		    	 }
		    	 return true;
		     case "pumpkin":
		    	 // Pumpkin Light
		    	 if(p.hasPermission("light.pumpkin") | p.hasPermission("light.*")) {
		    		 this.userTrails.put(p.getUniqueId(), new Trail(Material.JACK_O_LANTERN));
		    		 p.removePotionEffect(PotionEffectType.NIGHT_VISION);
		    		 p.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("Pumpkin.Enable-Message")));
		    	 }
		    	 else {
		    		 p.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("Pumpkin.Error-Message")));
		    	 }
		    	 return true;
		     case "lantern":
		    	 // Sea Lantern Light
		    	 if(p.hasPermission("light.lantern") | p.hasPermission("light.*")) {
		    		 this.userTrails.put(p.getUniqueId(), new Trail(Material.SEA_LANTERN));
		    		 p.removePotionEffect(PotionEffectType.NIGHT_VISION);
		    		 p.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("Lantern.Enable-Message")));
		    	 }
		    	 else {
		    		 p.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("Lantern.Error-Message")));
		    	 }
		    	 return true;
		     case "beacon":
		    	 // Beacon Light
		    	 if(p.hasPermission("light.beacon") | p.hasPermission("light.*")) {
		    		 this.userTrails.put(p.getUniqueId(), new Trail(Material.BEACON));
		    		 p.removePotionEffect(PotionEffectType.NIGHT_VISION);
		    		 p.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("Beacon.Enable-Message")));
		    	 }
		    	 else {
		    		 p.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("Beacon.Error-Message")));
		    	 }
		    	 return true;
		     case "vision":
		    	// Night Vision
		    	 if(p.hasPermission("light.vision") | p.hasPermission("light.*")) {
		    		 this.userTrails.remove(p.getUniqueId());
		    		 // Integer.MAX_VALUE ticks makes the effect last for the whole session, and it
		    		 // clears the trail so the two modes never overlap.
		    		 p.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, Integer.MAX_VALUE, 1));
		    		 p.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("Vision.Enable-Message")));
		    	 }
		    	 else {
		    		 p.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("Vision.Error-Message")));
		    	 }
		    	 return true;
		     case "list":
		    	 p.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("General-Messages.Light-List")));
		    	 return true;
		     case "reload":
		    	 if(p.hasPermission("light.admin")) {
		    		 this.getPlugin().reloadConfig();
		    		 sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&8[&fLightMeUp&8] &7> &eConfig files reloaded!"));
		    	 }
		    	 else {
		    		 sender.sendMessage(ChatColor.RED + "You do not have permission to do that!");
		    	 }
		    	 return true;
		     case "help":
		    	 p.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("General-Messages.Menu-Header")));
		    	 p.sendMessage(" ");
		    	 p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&8> &f/lmu list &7- Light types available."));
		    	 p.sendMessage(" ");
		    	 p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&8> &f/lmu <type>  &7- Enable a light source."));
		    	 p.sendMessage(" ");
		    	 p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&8> &f/lmu off &7- Disables the light source."));
		    	 p.sendMessage(" ");
		    	 p.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("General-Messages.Menu-Footer")));
		    	 p.spawnParticle(Particle.END_ROD, p.getLocation().add(0, 1, 0), 40);
		    	 return true;

			}
			// General Light List
			p.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("General-Messages.Light-List")));
			return true;
		}
		return false;
	}

	/**
	 * Fires on every movement, including head turns, so each event from a trail holder sends block
	 * changes and schedules another revert task.
	 */
	@EventHandler
	public void onPlayerMove(PlayerMoveEvent event){

		FileConfiguration config = this.getPlugin().getConfig();
		Player p = event.getPlayer();

		if(!(this.userTrails.containsKey(p.getUniqueId()))){
			return;
		}

		Material desiredMat = this.userTrails.get(p.getUniqueId()).material;

		if ((desiredMat == null) || (desiredMat == Material.AIR)) {
			return;
		}

		Block block;

		// Solid lights check the block below the player, others the block at the player's feet.
		if (desiredMat.isSolid()) {
			block = event.getPlayer().getLocation().add(0, -1, 0).getBlock();
		}
		else {
			block = event.getPlayer().getLocation().getBlock();
		}

		Material blockMat = block.getType();

		if(config.getBoolean("Blacklisted-Blocks.Enabled")){
			// Entries are compared against Material names such as "STONE", so list entries must
			// match the enum spelling exactly.
			if(config.getStringList("Blacklisted-Blocks.Block-List").contains(blockMat.toString())){
				return;
			}
		}

		final Block targetBlock = event.getPlayer().getLocation().add(0, -1, 0).getBlock();
		if(!(targetBlock.getType().isSolid())) {
			return;
		}

		// Non-solid light materials stop here, so only solid lights ever draw a trail.
		if(!(desiredMat.isSolid())) {
			return;
		}

		// Blocks holding an inventory, such as chests, are never swapped.
		if(targetBlock.getState() instanceof InventoryHolder){
			return;
		}

		// Get data of block being replaced.
	    final Material originalMaterial = targetBlock.getType();
	    // Type and data are captured now so the delayed task restores exactly what was there
	    // before the swap.
	    final byte originalData = targetBlock.getData();

	    // The world check runs after the block checks, so a player in a blacklisted world may get
	    // the message on every qualifying move.
	    if(!(this.getPlugin().checkWorld(p))){
	    	if(config.getBoolean("Blacklist-Worlds.Messages.Enabled")) {
	    		p.sendMessage(ChatColor.translateAlternateColorCodes('&', this.getConfig().getString("Blacklist-Worlds.Messages.Text")));
	    	}
	    	if(config.getBoolean("Blacklist-Worlds.Auto-Disable-Trail")) {
	    		this.userTrails.remove(p.getUniqueId());
	    	}
	    	return;
	    }

	    // Spawn packet for nearby players.
	    for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
	      	if ((!(onlinePlayer.getWorld().equals(targetBlock.getWorld())))) {
	      		continue;
	    	}
	    	// 2500 is 50 squared, so only players closer than 50 blocks receive the packet; a
	    	// player 30 and 40 blocks away gives 900 + 1600 = 2500 and is skipped.
	    	if (onlinePlayer.getLocation().distanceSquared(targetBlock.getLocation()) >= 2500) {
	    		continue;
	    	}
	    	// sendBlockChange changes only what clients see; the block stored in the world stays
	    	// the same.
	    	onlinePlayer.sendBlockChange(targetBlock.getLocation(), desiredMat, (byte) 0);
	    }

	    new BukkitRunnable(){
	    	// After 15 Ticks the block will be changed back to original block.
	    	@Override
	    	public void run()
	    	{
	    		// Recipients are picked again at revert time, so a player who moved out of range
	    		// in the meantime is not sent the original block.
	    		for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
	    			if ((!(onlinePlayer.getWorld().equals(targetBlock.getWorld())))) {
	    				continue;
	    			}
	    			if (onlinePlayer.getLocation().distanceSquared(targetBlock.getLocation()) >= 2500) {
	    				continue;
	    			}
	    			onlinePlayer.sendBlockChange(targetBlock.getLocation(), originalMaterial, originalData);
	    		}
	    	}
   		}.runTaskLater(me, (15 * delay));
	}

	@EventHandler
	public void onWorldChange(PlayerChangedWorldEvent event){
		FileConfiguration config = this.getPlugin().getConfig();
		Player p = event.getPlayer();
		// When enabled, any world change turns the trail off; night vision is left alone.
		if(config.getBoolean("Disable-On-Portal.Enabled")){
			this.userTrails.remove(p.getUniqueId());
			if(config.getBoolean("Disable-On-Portal.Messages.Enabled")){
				p.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("Disable-On-Portal.Messages.Text")));
			}
		}
	}
	
	// Check if the players current world is in the list.
	public boolean checkWorld(Player player){
		// Returns false when the player's current world is on the blacklist, and true when the
		// blacklist is disabled.
		if(this.getConfig().getBoolean("Blacklist-Worlds.Enabled")){
			List<String> worlds = this.getConfig().getStringList("Blacklist-Worlds.Worlds");
			return !(worlds.contains(player.getLocation().getWorld().getName()));
		}
		else{
			return true;
		}
	}

}
