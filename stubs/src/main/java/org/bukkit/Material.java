/* Stand-in for the Bukkit server API: the block types the plug-ins, their config.yml files, the worlds and the tests name. */
package org.bukkit;

public enum Material {
    AIR, BEDROCK, STONE, GRASS_BLOCK, NETHERRACK, WATER, LAVA, POWDER_SNOW, CHEST,
    GLOWSTONE, JACK_O_LANTERN, SEA_LANTERN, BEACON;

    public boolean isSolid() {
        return this != AIR && this != WATER && this != LAVA && this != POWDER_SNOW;
    }
}
