/*
 * Tests the rules viewer over the agreements and notices a player has signed. beforeEnable stages
 * an agreement of three paragraphs of 70, 70 and 100 characters after a json header, plus a
 * receipt for Steve whose source names that agreement; notice adds a notice together with its
 * receipt. The chest menu titled RULES_MENU lists signed entries 45 to a page, with buttons in the
 * bottom row, and an entry opens as a book one tick after it is clicked. rules cli pages entries
 * in chat, taking prev, next, back and quit as chat input until the player has been idle for 15
 * seconds.
 */
package Taltara;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

import standin.FakePlayer;

class RulesCLIManagerTest extends HostTest {

    static final String A = "甲".repeat(70), B = "乙".repeat(70), C = "丙".repeat(100);

    @Override
    void beforeEnable() throws Exception {
        write("用户协议/用户协议.md", "```json\n{\"deny\":\"kick\"}\n```\n" + A + "\n\n" + B + "\n\n" + C + "\n");
        write("用户协议/签收回执/Steve.md", "签收时间：2024-01-01\n签名：Steve\n来源：用户协议.md\n");
    }

    void notice(String file, String text) throws Exception {
        write("公告/自定义屏幕/" + file, text);
        write("公告/自定义屏幕/签收回执/" + file, "签名：Steve\n");
    }

    Inventory top(FakePlayer p) {
        assertEquals("RULES_MENU", p.getOpenInventory().getTitle());
        return p.getOpenInventory().getTopInventory();
    }

    Material at(FakePlayer p, int slot) {
        var it = top(p).getItem(slot);
        return it == null ? null : it.getType();
    }

    boolean saw(FakePlayer p, String text) {
        return p.messages().stream().anyMatch(m -> m.contains(text));
    }

    @Test
    void menuListsSignedAgreementsAndOpensBook() {
        FakePlayer s = host.join("Steve");
        for (String cmd : List.of("rules", "rules gui", "rules 菜单")) {
            s.closeInventory();
            host.command("Steve", cmd);
            assertEquals(Material.NETHER_STAR, at(s, 48));
        }
        var meta = top(s).getItem(0).getItemMeta();
        assertTrue(meta.getDisplayName().endsWith("Steve.md"));
        // The preview is the first 100 characters of the paragraphs joined by spaces (A's 70, a
        // space and 29 of B), followed by an ellipsis.
        assertTrue(meta.getLore().contains("§f" + (A + " " + B).substring(0, 100) + "…"));
        assertNull(at(s, 45));
        assertNull(at(s, 53));
        host.click("Steve", 0);
        // The book opens only after a tick, once the click has been handled.
        host.tick(1);
        assertNull(s.getItemOnCursor());
        assertNotEquals("RULES_MENU", s.getOpenInventory().getTitle());
        assertTrue(s.bookPages().get(0).startsWith(A));
        host.join("Alex");
        host.command("Alex", "rules");
        // Alex has no receipt, so his menu shows a barrier at slot 22 instead of any entries.
        assertEquals(Material.BARRIER, at(host.player("Alex"), 22));
    }

    @Test
    void menuPagesBy45() throws Exception {
        // 45 notices plus the agreement make 46 entries: the first page fills slots 0 to 44 and
        // shows a next arrow at 53, and the second page holds one entry with a previous arrow at
        // 45.
        for (int i = 0; i < 45; i++) notice("Steve.n" + i + ".md", "公告" + i);
        FakePlayer s = host.join("Steve");
        host.command("Steve", "rules");
        assertEquals(Material.BOOK, at(s, 44));
        assertNull(at(s, 45));
        assertEquals(Material.ARROW, at(s, 53));
        host.click("Steve", 49);
        host.click("Steve", 53);
        host.tick(1);
        assertEquals(Material.BOOK, at(s, 0));
        assertNull(at(s, 1));
        assertEquals(Material.ARROW, at(s, 45));
        assertNull(at(s, 53));
        host.click("Steve", 45);
        host.tick(1);
        assertEquals(Material.BOOK, at(s, 44));
        // Slot 48 closes the menu without opening a book.
        host.click("Steve", 48);
        host.tick(1);
        assertNotEquals("RULES_MENU", s.getOpenInventory().getTitle());
        assertNull(s.bookPages());
    }

    @Test
    void rulesArgumentOpensBook() throws Exception {
        notice("Steve.rules.md", "服务器公告正文");
        FakePlayer s = host.join("Steve");
        host.command("Steve", "rules 1 2");
        assertTrue(s.bookPages().get(0).startsWith(A));
        host.command("Steve", "rules Steve.rules.md");
        assertEquals(List.of("服务器公告正文"), s.bookPages());
        host.command("Steve", "rules nope");
        // The reply for an unknown name lists the signed entries, with notices prefixed by 公告:.
        assertTrue(saw(s, "未找到协议「nope」。当前已签：[Steve.md, 公告:Steve.rules.md]"));
        // 无回执、回执来源文件不存在：都算未签
        write("用户协议/签收回执/Bob.md", "来源：旧协议.md\n");
        for (String n : List.of("Alex", "Bob")) {
            FakePlayer p = host.join(n);
            host.command(n, "rules 1");
            assertTrue(saw(p, "您尚未签收任何协议"));
            assertNull(p.bookPages());
        }
    }

    @Test
    void cliPagesInChat() {
        FakePlayer s = host.join("Steve");
        host.command("Steve", "rules cli");
        assertTrue(s.messages().contains("  1 Steve.md"));
        host.chat("Steve", "1");
        assertTrue(saw(s, "「Steve.md」 (1/2 页)"));
        // The two 70-character paragraphs share page 1, and the 100-character one has page 2 to
        // itself.
        assertTrue(s.messages().containsAll(List.of(A, B)));
        assertNull(s.bookPages());
        host.chat("Steve", "prev");
        assertTrue(saw(s, "已是第 1 页（共 2 页），无法往前翻页"));
        host.command("Steve", "rules next");
        assertTrue(saw(s, "(2/2 页)"));
        assertTrue(s.messages().contains(C));
        host.chat("Steve", "next");
        assertTrue(saw(s, "已是第 2 页（共 2 页），无法往后翻页"));
        host.chat("Steve", "back");
        host.chat("Steve", "next");
        assertTrue(saw(s, "当前未查看任何协议"));
        host.chat("Steve", "hello");
        assertTrue(s.messages().contains("<Steve> hello"));
        host.chat("Steve", "quit");
        assertTrue(saw(s, "已结束协议分页模式"));
        // Session inputs such as 1, prev, back and quit are consumed and never appear as chat.
        assertFalse(saw(s, "<Steve> 1") || saw(s, "<Steve> prev") || saw(s, "<Steve> back") || saw(s, "<Steve> quit"));
        host.chat("Steve", "next");
        assertTrue(s.messages().contains("<Steve> next"));
    }

    @Test
    void cliEndsAfter15sIdle() {
        FakePlayer s = host.join("Steve");
        host.command("Steve", "rules cli");
        host.chat("Steve", "Steve.md");
        // At 20 ticks a second, 290 ticks is 14.5 s. next and prev each restart the idle timer,
        // but hi is ordinary chat and does not, so after 290 + 10 ticks with no session input the
        // session has ended and next appears as chat.
        host.tick(290);
        host.chat("Steve", "next");
        host.tick(290);
        host.chat("Steve", "prev");
        host.tick(290);
        host.chat("Steve", "hi");
        host.tick(10);
        host.chat("Steve", "next");
        assertEquals(List.of("<Steve> hi", "<Steve> next"), s.messages().stream().filter(m -> m.startsWith("<")).toList());
        assertEquals(2, s.messages().stream().filter(m -> m.contains("(1/2 页)")).count());
    }
}
