/* Stand-in for the Bukkit server API: the state of a block; that of a container holds an inventory. */
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

public class BlockState {
    public static class Container extends BlockState implements InventoryHolder {
    }
}
