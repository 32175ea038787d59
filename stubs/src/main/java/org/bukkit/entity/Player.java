/* Stand-in for the Bukkit server API: an online player. What the server shows the player is printed as "[NAME] ...". */
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Player implements CommandSender {
    private final String name;
    private final UUID uniqueId = UUID.randomUUID();
    private final PrintStream out;
    private final Set<String> permissions = new HashSet<>();
    private final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);
    private boolean op;
    private Location location;

    public Player(String name, Location location, PrintStream out) {
        this.name = name;
        this.location = location;
        this.out = out;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Location getLocation() {
        return location.clone();
    }

    public void setLocation(Location location) {
        this.location = location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public void addPermission(String permission) {
        permissions.add(permission);
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Ops pass every check here; in Bukkit, ops do not get a registered permission whose
        // default is false unless it is granted.
        return op || permissions.contains(permission);
    }

    @Override
    public void sendMessage(String message) {
        out.println("[" + name + "] " + message);
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        sendMessage("effect " + effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        if (effects.remove(type) != null) {
            sendMessage("effect " + type + " removed");
        }
    }

    public void spawnParticle(Particle particle, Location location, int count) {
        sendMessage("particle " + particle + " " + count);
    }

    public void sendBlockChange(Location location, Material material, byte data) {
        sendMessage("block " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ() + " is " + material);
    }

    public boolean teleport(Location location) {
        // Always succeeds and fires no event here; Bukkit calls a PlayerTeleportEvent, and
        // cancelling it makes teleport return false.
        setLocation(location);
        sendMessage("teleported to " + location);
        return true;
    }
}
