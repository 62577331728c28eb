/*
 * Tests the item stack sizes read from 物品堆叠修改/item.md, taken from a json block or, when there is
 * none, from a table. The file is extracted on the first event, edits apply on the next event, and
 * pickup, click, creative, drag, craft, open and join events all apply the sizes. Switching the
 * feature off or breaking the json brings back vanilla sizes: PVP equipment is collected first,
 * then oversized stacks are split, and whatever does not fit drops at the player's feet.
 */
package Taltara;

import static org.bukkit.Material.*;
import static org.junit.jupiter.api.Assertions.*;

import io.papermc.paper.datacomponent.DataComponentTypes;
import java.util.List;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import standin.FakePlayer;

class StackConfigManagerTest extends HostTest {

    static final String CFG = "物品堆叠修改/item.md";

    /** 拾取一个该物品后的堆叠上限 */
    int size(Material m) {
        PlayerInventory inv = host.player("Steve").getInventory();
        // Clearing first makes the picked-up item land in slot 0.
        inv.clear();
        host.pickup("Steve", new ItemStack(m));
        return inv.getItem(0).getMaxStackSize();
    }

    void json(String body) throws Exception {
        write(CFG, "# 物品堆叠修改\n\n```json\n" + body + "\n```\n");
    }

    @Test
    void job16_firstEventExtractsFileAndClickAppliesSize() throws Exception {
        FakePlayer p = host.join("Steve");
        assertTrue(read(CFG).contains("\"所有羊毛\": 99"));
        p.getInventory().setItem(3, new ItemStack(ENDER_PEARL, 5));
        host.click("Steve", 3);
        assertEquals(64, p.getItemOnCursor().getMaxStackSize());
        // 开着 27 格箱子点自己背包第 4 格（原始槽 31）：写回第 4 格，不复制到第 31 格
        p.openInventory(new Inventory(null, 27, "箱子"));
        p.getInventory().setItem(4, new ItemStack(ENDER_PEARL, 5));
        host.click("Steve", 31);
        // The five pearls from the earlier click, still on the cursor, stack onto the five placed
        // here, giving 10.
        assertEquals(10, p.getInventory().getItem(4).getAmount());
        assertNull(p.getInventory().getItem(31));
    }

    @Test
    void job17_editPickedUpOnNextEvent() throws Exception {
        host.join("Steve");
        assertEquals(64, size(ENDER_PEARL));
        json("{\"ENDER_PEARL\": 10}");
        assertEquals(10, size(ENDER_PEARL));
        assertEquals(64, size(RED_WOOL));
        // 配置文件被删：只清空一次，之后的事件不再收回 PVP 装备
        data(CFG).delete();
        // With the file gone, the pearl falls back to its vanilla limit of 16.
        assertEquals(16, size(ENDER_PEARL));
        PlayerInventory inv = host.player("Steve").getInventory();
        inv.setItem(5, pvpSword());
        host.pickup("Steve", new ItemStack(STONE));
        assertNotNull(inv.getItem(5));
    }

    ItemStack pvpSword() {
        ItemStack sword = new ItemStack(IRON_SWORD);
        ItemMeta m = sword.getItemMeta();
        // This lore line marks the sword as PVP equipment, which is collected when vanilla sizes
        // are restored.
        m.setLore(List.of(PVPTestManager.SPECIAL_EQUIP_LORE));
        sword.setItemMeta(m);
        return sword;
    }

    @Test
    void everyInventoryEventAppliesSize() {
        FakePlayer p = host.join("Steve");
        var view = p.getOpenInventory();
        ItemStack c = host.fire(new InventoryCreativeEvent(view, 36, new ItemStack(ENDER_PEARL))).getCursor();
        assertEquals(64, c.getMaxStackSize());
        ItemStack d = new ItemStack(ENDER_PEARL);
        host.fire(new InventoryDragEvent(view, Map.of(0, d)));
        assertEquals(64, d.getMaxStackSize());
        host.craft("Steve", new ItemStack(WHITE_WOOL));
        // White wool gets 99 from the extracted default for all wool.
        assertEquals(99, p.getInventory().getItem(0).getMaxStackSize());
        p.getInventory().setItem(5, new ItemStack(ENDER_PEARL));
        p.openInventory(p.getInventory());
        assertEquals(64, p.getInventory().getItem(5).getMaxStackSize());
        p.getInventory().setItem(6, new ItemStack(ENDER_PEARL));
        host.quit("Steve");
        assertEquals(64, host.join("Steve").getInventory().getItem(6).getMaxStackSize());
    }

    @Test
    void keysResolveAndValuesClamp() throws Exception {
        // Lowercase ids and the *_wool pattern both resolve, the white wool entry takes precedence
        // over the pattern, 128 clamps to 99 and 0 to 1, and the quoted "-5" is not applied, so
        // BOOK stays at 64.
        json("{\"ender_pearl\": 20, \"*_wool\": 30, \"白色羊毛\": 40, \"SNOWBALL\": 128, \"EGG\": 0, \"BOOK\": \"-5\"}");
        host.join("Steve");
        assertEquals(20, size(ENDER_PEARL));
        assertEquals(30, size(RED_WOOL));
        assertEquals(40, size(WHITE_WOOL));
        assertEquals(99, size(SNOWBALL));
        assertEquals(1, size(EGG));
        assertEquals(64, size(BOOK));
    }

    @Test
    void tableUsedWhenNoJsonBlock() throws Exception {
        // The table cell ３２ uses full-width digits and still reads as 32.
        write(CFG, "| 物品 | 堆叠上限 |\n| --- | --- |\n| 所有羊毛 | ３２ |\n| 末影珍珠 | 48 |\n");
        host.join("Steve");
        assertEquals(32, size(BLACK_WOOL));
        assertEquals(48, size(ENDER_PEARL));
    }

    @Test
    void switchOffRestoresVanillaStacks() throws Exception {
        burst("```json\n{\"玩法开关\": false, \"ENDER_PEARL\": 64}\n```");
    }

    @Test
    void brokenJsonRestoresVanillaStacks() throws Exception {
        // 坏 json 块不回退表格
        burst("```json\n{\"ENDER_PEARL\": 64\n```\n| ENDER_PEARL | 64 |");
    }

    /** 64 颗珍珠（上限 64）+ PVP 装备 + 仅一个空格：先收回装备，再拆成原版 16 一组，多出的掉在脚下；开着的 27 格箱子同样拆分 */
    void burst(String md) throws Exception {
        FakePlayer p = host.join("Steve");
        PlayerInventory inv = p.getInventory();
        ItemStack pearls = new ItemStack(ENDER_PEARL, 64);
        pearls.setData(DataComponentTypes.MAX_STACK_SIZE, 64);
        inv.setItem(0, pearls);
        inv.setItem(1, pvpSword());
        // Stone fills slots 2 to 34, which leaves slot 35 as the only empty slot, and slot 1 is
        // freed once the sword is collected.
        for (int i = 2; i < 35; i++) inv.setItem(i, new ItemStack(STONE, 64));
        Inventory chest = new Inventory(null, 27, "箱子");
        chest.setItem(0, pearls.clone());
        for (int i = 1; i < 26; i++) chest.setItem(i, new ItemStack(STONE, 64));
        p.openInventory(chest);
        write(CFG, md);
        // Alex joining is the event that applies the newly written file.
        host.join("Alex");
        int kept = 0;
        for (ItemStack it : inv.getContents()) {
            assertNotEquals(IRON_SWORD, it.getType());
            if (it.getType() != ENDER_PEARL) continue;
            assertEquals(16, it.getAmount());
            assertEquals(16, it.getMaxStackSize());
            kept += it.getAmount();
        }
        // 64 pearls at 16 a stack need four slots: slots 0, 1 and 35 take 48 and 16 drop. The
        // chest has slot 0 and its empty slot 26, so 32 of its 64 drop, making 48 dropped in all.
        assertEquals(48, kept);
        int dropped = 0;
        for (var e : p.getWorld().getEntities()) {
            ItemStack s = ((Item) e).getItemStack();
            assertEquals(p.getLocation().toString(), e.getLocation().toString());
            assertEquals(16, s.getMaxStackSize());
            dropped += s.getAmount();
        }
        assertEquals(16, chest.getItem(0).getAmount());
        assertEquals(16, chest.getItem(26).getMaxStackSize());
        assertEquals(16 + 32, dropped);
        // Afterwards a fresh pickup also shows the vanilla limit of 16.
        assertEquals(16, size(ENDER_PEARL));
    }
}
