/* Stand-in for the Bukkit server API: something that holds an inventory, such as a chest. */
package org.bukkit.inventory;

public interface InventoryHolder {
}
