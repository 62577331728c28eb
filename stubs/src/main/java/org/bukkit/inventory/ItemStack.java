// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package org.bukkit.inventory;

import io.papermc.paper.datacomponent.DataComponentType;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/** The MAX_STACK_SIZE data component and the meta's max stack size are the same value, as on the server. */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public boolean hasItemMeta() { return meta != null && !meta.toString().equals(String.valueOf(new ItemFactory().getItemMeta(type))); }
    public ItemMeta getItemMeta() { return meta != null ? meta.clone() : new ItemFactory().getItemMeta(type); }
    public boolean setItemMeta(ItemMeta m) { meta = m == null ? null : m.clone(); return true; }

    public int getMaxStackSize() {
        Integer m = getData(io.papermc.paper.datacomponent.DataComponentTypes.MAX_STACK_SIZE);
        return m != null ? m : type.getMaxStackSize();
    }

    @SuppressWarnings("unchecked")
    public <T> T getData(DataComponentType.Valued<T> t) {
        // The component type is ignored and only the meta's max stack size is returned, unlike
        // Paper, which reads the named component.
        return meta == null || meta.getMaxStackSize() == 0 ? null : (T) Integer.valueOf(meta.getMaxStackSize());
    }

    public <T> void setData(DataComponentType.Valued<T> t, T value) {
        // The type is ignored here too: every value is cast to Integer and kept as the max stack
        // size.
        ItemMeta m = getItemMeta();
        m.setMaxStackSize((Integer) value);
        meta = m;
    }

    public void unsetData(DataComponentType t) {
        if (meta != null) meta.setMaxStackSize(null);
    }

    public boolean isSimilar(ItemStack o) {
        return o != null && o.type == type && String.valueOf(getItemMeta()).equals(String.valueOf(o.getItemMeta()));
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack c = (ItemStack) super.clone();
            c.meta = meta == null ? null : meta.clone();
            return c;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    @Override
    public String toString() { return type + " x" + amount + (meta == null ? "" : " " + meta); }
}
