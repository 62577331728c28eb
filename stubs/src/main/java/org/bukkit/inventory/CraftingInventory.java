// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package org.bukkit.inventory;

/** Slot 0 is the result, 1-9 the matrix. */
public class CraftingInventory extends Inventory {
    public CraftingInventory(InventoryHolder holder, ItemStack result) { super(holder, 10, "Crafting"); setItem(0, result); }

    public ItemStack getResult() { return getItem(0); }
    public void setResult(ItemStack item) { setItem(0, item); }
}
