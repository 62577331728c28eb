// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemFactory {
    public ItemMeta getItemMeta(Material m) {
        if (m == Material.AIR) return null;
        return m == Material.WRITTEN_BOOK || m == Material.WRITABLE_BOOK ? new BookMeta() : new ItemMeta();
    }
}
