/* Stand-in for the Bukkit server API: a flat world of blocks. NORMAL: bedrock at y 0, stone 1-62, grass at 63;
 * NETHER: bedrock at y 0, netherrack 1-31; air above. Changed blocks are kept. */
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.block.Block;

public class World {
    public enum Environment { NORMAL, NETHER }

    private final String name;
    private final Environment environment;
    private final Map<Block, Material> changed = new HashMap<>();

    public World(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
    }

    public String getName() {
        return name;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public int getHighestBlockYAt(Location location) {
        int y = 255;
        while (y > 0 && getBlockAt(location.getBlockX(), y, location.getBlockZ()).getType() == Material.AIR) {
            y--;
        }
        return y;
    }

    public Material getType(Block block) {
        int y = block.getY();
        int top = environment == Environment.NETHER ? 31 : 63;
        if (changed.containsKey(block)) {
            return changed.get(block);
        } else if (y < 0 || y > top) {
            return Material.AIR;
        } else if (y == 0) {
            return Material.BEDROCK;
        } else if (environment == Environment.NETHER) {
            return Material.NETHERRACK;
        }
        return y == top ? Material.GRASS_BLOCK : Material.STONE;
    }

    /**
     * Only this map changes, unlike Bukkit's Block.setType, where physics and neighbour updates
     * follow the change.
     */
    public void setType(Block block, Material type) {
        changed.put(block, type);
    }
}
