/*
 * Removes every inventory item whose lore contains the PVP equipment marker line and reports how
 * many items were taken.
 */
package Taltara;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * PVP/练习专用装备：带 SPECIAL_EQUIP_LORE 这行 lore 的物品。
 */
public class PVPTestManager {
    public static final String SPECIAL_EQUIP_LORE = "§8[PVP专用装备]";

    public PVPTestManager(Main plugin) {
    }

    /** 收回玩家背包里残留的专用装备，返回回收件数 */
    public int reclaimAndStripPVPSpecialEquip(Player p) {
        PlayerInventory inv = p.getInventory();
        ItemStack[] items = inv.getContents();
        int n = 0;
        for (int i = 0; i < items.length; i++) {
            ItemStack it = items[i];
            // Items without meta or lore are skipped before getLore is read.
            if (it != null && it.hasItemMeta() && it.getItemMeta().hasLore()
                    && it.getItemMeta().getLore().contains(SPECIAL_EQUIP_LORE)) {
                n += it.getAmount(); // 按物品数量计，不按格数
                // Index i of getContents is the matching slot for setItem, so the item is cleared
                // in place.
                inv.setItem(i, null);
            }
        }
        return n;
    }
}
