/* Stand-in for the Bukkit server API: the potion effects the plug-ins give. */
package org.bukkit.potion;

public enum PotionEffectType {
    NIGHT_VISION, DAMAGE_RESISTANCE, BLINDNESS
}
