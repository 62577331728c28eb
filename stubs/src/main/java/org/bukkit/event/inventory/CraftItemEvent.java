// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package org.bukkit.event.inventory;

import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;

/** getResult() is the click's Event.Result; the crafted item is getInventory().getResult(). */
public class CraftItemEvent extends InventoryClickEvent {
    public CraftItemEvent(InventoryView view, int rawSlot, boolean leftClick, boolean shiftClick) { super(view, rawSlot, leftClick, shiftClick); }

    @Override
    public CraftingInventory getInventory() { return (CraftingInventory) view.getTopInventory(); }
}
