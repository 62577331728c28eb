// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;
import standin.Text;

/** getMaxStackSize() is 0 while no max stack size is set. */
public class ItemMeta implements Cloneable {
    private String displayName;
    private List<Component> lore;
    private Integer maxStackSize;

    public String getDisplayName() { return displayName; }
    public boolean hasDisplayName() { return displayName != null; }
    public void setDisplayName(String name) { displayName = name; }
    public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    public void lore(List<? extends Component> lines) { lore = lines == null ? null : new ArrayList<>(lines); }
    public boolean hasLore() { return lore != null && !lore.isEmpty(); }

    public List<String> getLore() {
        if (lore == null) return null;
        List<String> out = new ArrayList<>();
        for (Component c : lore) out.add(Text.flat(c));
        return out;
    }

    public void setLore(List<String> lines) {
        if (lines == null) { lore = null; return; }
        lore = new ArrayList<>();
        for (String s : lines) lore.add(Component.text(s));
    }

    public int getMaxStackSize() { return maxStackSize == null ? 0 : maxStackSize; }
    /**
     * Accepts any value, while the server rejects sizes outside 1 to 99.
     */
    public void setMaxStackSize(Integer max) { maxStackSize = max; }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta c = (ItemMeta) super.clone();
            c.lore = lore == null ? null : new ArrayList<>(lore);
            return c;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    @Override
    public String toString() { return "{name=" + displayName + ", lore=" + getLore() + ", maxStackSize=" + maxStackSize + "}"; }
}
