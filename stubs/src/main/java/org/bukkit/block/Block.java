/* Stand-in for the Bukkit server API: one block of a world; two are equal when world and x, y, z are. */
package org.bukkit.block;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getY() {
        return y;
    }

    public Material getType() {
        return world.getType(this);
    }

    public void setType(Material type) {
        world.setType(this, type);
    }

    /**
     * Always 0 here, unlike Bukkit's legacy data value.
     */
    public byte getData() {
        return 0;
    }

    public BlockState getState() {
        // Only chests give a container state here; in Bukkit, barrels and furnaces do too.
        return getType() == Material.CHEST ? new BlockState.Container() : new BlockState();
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Block block && block.world == world && block.x == x && block.y == y && block.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, y, z);
    }
}
