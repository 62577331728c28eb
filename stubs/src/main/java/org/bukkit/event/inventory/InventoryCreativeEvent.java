// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** The cursor is the item the creative client puts into the slot. */
public class InventoryCreativeEvent extends InventoryClickEvent {
    private ItemStack item;

    public InventoryCreativeEvent(InventoryView view, int rawSlot, ItemStack newItem) { super(view, rawSlot, true, false); item = newItem; }

    @Override public ItemStack getCursor() { return item; }
    @Override public void setCursor(ItemStack item) { this.item = item; }
}
