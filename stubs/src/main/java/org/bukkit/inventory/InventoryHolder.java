// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
