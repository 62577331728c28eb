// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package org.bukkit.inventory;

import java.util.HashMap;

/** Slots hold the stacks themselves, so changing a stack got from a slot changes the slot. */
public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    final String title;

    public Inventory(InventoryHolder holder, int size, String title) { this.holder = holder; this.items = new ItemStack[size]; this.title = title; }

    public InventoryHolder getHolder() { return holder; }
    public int getSize() { return items.length; }
    public ItemStack getItem(int slot) { return items[slot]; }
    public ItemStack[] getContents() { return items.clone(); }
    public void clear() { java.util.Arrays.fill(items, null); }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null || item.getType() == org.bukkit.Material.AIR || item.getAmount() <= 0 ? null : item;
    }

    /** Fills similar stacks up to their max stack size, then empty slots; returns what did not fit. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int a = 0; a < add.length; a++) {
            ItemStack it = add[a].clone();
            for (int i = 0; i < items.length && it.getAmount() > 0; i++) {
                if (items[i] == null || !items[i].isSimilar(it)) continue;
                int n = Math.min(it.getAmount(), items[i].getMaxStackSize() - items[i].getAmount());
                if (n > 0) { items[i].setAmount(items[i].getAmount() + n); it.setAmount(it.getAmount() - n); }
            }
            for (int i = 0; i < items.length && it.getAmount() > 0; i++) {
                if (items[i] != null) continue;
                ItemStack part = it.clone();
                part.setAmount(Math.min(it.getAmount(), it.getMaxStackSize()));
                items[i] = part;
                it.setAmount(it.getAmount() - part.getAmount());
            }
            if (it.getAmount() > 0) left.put(a, it);
        }
        return left;
    }
}
