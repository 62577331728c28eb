/*
 * Checks the agreement and notice signing flow through the server host: dialogs, chat drafts,
 * commands, Bedrock chest menus and custom click payloads, plus deny actions, deny.json name
 * patterns and the book builder. Helpers join a player and wait 60 ticks for the screen, inspect
 * receipt files, and query login.db over a separate SQLite connection. Refusing runs the
 * configured action (delete the account, kick, ban or IP ban), and an unknown action falls back to
 * a kick. Agreements are shown before per-player notices, and a non-empty receipt marks a file as
 * signed.
 */
package Taltara;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.inventory.meta.BookMeta;
import org.junit.jupiter.api.Test;

import standin.FakePlayer;

class CustomScreenManagerTest extends HostTest {
    static final String AGR = "用户协议/rules.md", ACK = "用户协议/签收回执/", ACTION = "用户协议/action.json";
    static final String KICKED = "您已拒签用户协议，已被踢出服务器。如有疑问请联系管理员。";

    FakePlayer shown(String name, boolean bedrock) {
        // The first screen appears sixty ticks after joining.
        FakePlayer p = host.join(name, bedrock);
        host.tick(60);
        return p;
    }

    FakePlayer shown(String name) { return shown(name, false); }

    /**
     * A receipt counts as signed only if it is non-empty; a missing file has length 0.
     */
    boolean signed(String name) { return data(ACK + name + ".md").length() > 0; }

    String sql(String q, String name) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + data("login.db"));
             PreparedStatement ps = c.prepareStatement(q)) {
            ps.setString(1, name);
            // execute returns true only for statements with a result set, so inserts and deletes
            // give null.
            if (ps.execute()) return ps.getResultSet().next() ? "row" : null;
            return null;
        }
    }

    void addUser(String name) throws Exception { sql("INSERT INTO users (name) VALUES (?)", name); }

    boolean hasUser(String name) throws Exception { return sql("SELECT name FROM users WHERE name = ?", name) != null; }

    /**
     * Reads the plugin's private deletedByDeny set directly.
     */
    boolean markedDeleted(String name) throws Exception { return this.<Set<?>>field("deletedByDeny").contains(name); }

    BanEntry<String> ban(BanList.Type t, String target) { return host.getBanList(t).getBanEntry(target); }

    // 作业 1
    @Test
    void joinShowsAgreementDialogAfter60Ticks() throws Exception {
        // The ```json block is cut from the shown body, leaving a single blank line between the
        // two clauses.
        write(AGR, "第一条：友善。\n\n```json\n{\"deny\":\"kick\"}\n```\n\n第二条：守法。");
        FakePlayer p = host.join("Steve");
        host.tick(59);
        assertNull(p.dialog());
        host.tick(1);
        assertEquals("【待签收】rules.md", p.dialogTitle());
        assertEquals("第一条：友善。\n\n第二条：守法。", p.dialogBody());
        assertEquals(List.of("signature"), p.dialogInputs());
        assertEquals(List.of("✔ 签收", "✘ 拒签"), p.dialogButtons());
    }

    // 作业 2：协议先于公告；公告只给 <玩家名>.x.md
    @Test
    void signingWritesReceiptThenShowsNextNotice() throws Exception {
        write(AGR, "规则");
        write("公告/自定义屏幕/Steve.news.md", "新闻");
        write("公告/自定义屏幕/Steven.other.md", "别人的");
        FakePlayer p = shown("Steve");
        assertEquals("【待签收】rules.md", p.dialogTitle());
        // Signature matching ignores case, so sTEVE signs for Steve; the receipt records the time,
        // the signature and the source file.
        host.button("Steve", 0, "sTEVE");
        String r = read(ACK + "Steve.md");
        assertTrue(r.matches("accept \\d{4}年\\d\\d月\\d\\d日 \\d\\d点\\d\\d分\n签名：sTEVE\n来源：rules.md\n"), r);
        assertTrue(p.messages().contains("已签收：rules.md"));
        // The next screen waits 20 ticks. Only files whose name starts with the exact player name
        // followed by a dot are shown, so Steven.other.md is not.
        host.tick(19);
        assertNull(p.dialog());
        host.tick(1);
        assertEquals("【待签收】Steve.news.md", p.dialogTitle());
        host.button("Steve", 0, "Steve");
        assertTrue(read("公告/自定义屏幕/签收回执/Steve.news.md").endsWith("签名：Steve\n来源：Steve.news.md\n"));
        host.tick(20);
        assertNull(p.dialog());
    }

    // 作业 3：错签立即执行拒签动作；空签名重新要求签名
    @Test
    void wrongSignatureDeniesEmptyAsksAgain() throws Exception {
        write(AGR, "规则");
        FakePlayer p = shown("Steve");
        // A blank signature does not deny: the dialog reopens as 【请签收】 with a prompt. A non-empty
        // name belonging to another player runs the deny action at once.
        host.button("Steve", 0, "  ");
        assertEquals("【请签收】rules.md", p.dialogTitle());
        host.button("Steve", 0, "");
        assertTrue(p.messages().contains("签名不能为空，请重新填写您的游戏ID"));
        assertEquals("【请签收】rules.md", p.dialogTitle());
        host.button("Steve", 0, "steve");
        assertTrue(signed("Steve"));

        FakePlayer b = shown("Bob");
        host.button("Bob", 0, "");
        host.button("Bob", 0, "Steve");
        assertFalse(b.isOnline());
        assertEquals(KICKED, b.kickReason());
        assertFalse(signed("Bob"));
        FakePlayer c = shown("Cat");
        host.button("Cat", 0, "Steve");
        assertEquals(KICKED, c.kickReason());
    }

    // 拒签动作名与别名（action.json 在拒签时读取）
    @Test
    void denyActionNamesAndAliases() throws Exception {
        write(AGR, "规则");
        // Each case uses a fresh player and rewrites action.json before the join, so the file is
        // read at deny time. The value may be a plain string or an object with an action field, in
        // Chinese or English, in any case, with padding.
        String[][] cases = {
            {"\"rm\"", "del"}, {"\"Delete\"", "del"}, {"\"remove\"", "del"}, {"\"delaccount\"", "del"},
            {"{\"action\":\"删号\"}", "del"}, {"\"删除\"", "del"},
            {"\"踢出\"", "kick"}, {"\"踢掉\"", "kick"}, {"{\"action\":\"踢\"}", "kick"}, {"\" KICK \"", "kick"},
            {"\"BAN\"", "ban"}, {"\"banip\"", "banip"}, {"\"nuke\"", "unknown"}};
        for (int i = 0; i < cases.length; i++) {
            String n = "P" + i, want = cases[i][1];
            write(ACTION, "{\"deny\":" + cases[i][0] + "}");
            addUser(n);
            FakePlayer p = shown(n);
            host.button(n, 0, "wrong");
            String why = cases[i][0];
            // Only del removes the account and marks the name; both ban forms add a name ban, and
            // only banip adds an IP ban.
            assertEquals(want.equals("del"), !hasUser(n), why);
            assertEquals(want.equals("del"), markedDeleted(n), why);
            assertEquals(want.startsWith("ban"), ban(BanList.Type.NAME, n) != null, why);
            assertEquals(want.equals("banip"), ban(BanList.Type.IP, p.getAddress().getAddress().getHostAddress()) != null, why);
            switch (want) {
                case "del" -> assertEquals("您已拒签用户协议，账号已被删除并被踢出服务器，需重新注册后方可再次进入。如有疑问请联系管理员。", p.kickReason(), why);
                case "kick" -> assertEquals(KICKED, p.kickReason(), why);
                case "unknown" -> assertEquals("您已拒签用户协议，已被踢出服务器（拒签动作未识别，已执行保底踢出）。如有疑问请联系管理员。", p.kickReason(), why);
                default -> {
                    // 封禁立即踢出，IP 封禁的理由与封禁文字相同
                    assertEquals(ban(BanList.Type.NAME, n).getReason(), p.kickReason(), why);
                    if (want.equals("banip")) assertEquals(p.kickReason(), ban(BanList.Type.IP, p.getAddress().getAddress().getHostAddress()).getReason(), why);
                    Instant end = ban(BanList.Type.NAME, n).getExpiration().toInstant();
                    // The ban's end must fall within five minutes of one year from now.
                    assertTrue(Math.abs(Duration.between(Instant.now().plus(Duration.ofDays(365)), end).toMinutes()) < 5, why);
                }
            }
        }
    }

    // ```json 块与 action.json：协议自己的块优先于 action.json；无块读 action.json，确认框写明该动作；公告只认自己的块，默认 kick
    @Test
    void jsonBlockVersusActionJson() throws Exception {
        // The agreement's own ban block wins over action.json's kick.
        write(AGR, "规则\n```json\n{\"deny\":{\"action\":\"ban\"}}\n```");
        write(ACTION, "{\"deny\":\"kick\"}");
        FakePlayer a = shown("Ann");
        host.button("Ann", 0, "x");
        assertNotNull(ban(BanList.Type.NAME, "Ann"));
        assertEquals("您已拒签用户协议，已被封禁 1 年。如有疑问请联系管理员。", a.kickReason());

        write(AGR, "规则");
        write(ACTION, "{\"deny\":\"del\"}");
        addUser("Ben");
        FakePlayer b = shown("Ben");
        // Button 1 opens the confirmation, whose body names the consequence taken from
        // action.json; button 0 there confirms it.
        host.button("Ben", 1, "");
        assertTrue(b.dialogBody().startsWith("拒签后果：账号将从登录数据库删除"), b.dialogBody());
        host.button("Ben", 0, "");
        assertFalse(hasUser("Ben"));

        // Pre-written receipts mark the agreement as signed, so each player's notice is shown
        // instead.
        write(ACK + "Cid.md", "accept");
        write(ACK + "Dee.md", "accept");
        write("公告/自定义屏幕/Cid.n.md", "通知\n```json\n{\"deny\":\"banip\"}\n```");
        write("公告/自定义屏幕/Dee.n.md", "通知");
        addUser("Cid");
        addUser("Dee");
        FakePlayer c = shown("Cid");
        assertEquals("通知", c.dialogBody());
        // A notice uses only its own block. Cid gets an IP ban yet keeps the account, and Dee,
        // whose notice has no block, is kicked with the notice message even though action.json
        // says del.
        host.button("Cid", 0, "x");
        assertNotNull(ban(BanList.Type.IP, c.getAddress().getAddress().getHostAddress()));
        assertTrue(hasUser("Cid"));
        FakePlayer d = shown("Dee");
        host.button("Dee", 0, "x");
        assertEquals("您已拒签该通知，已被踢出服务器。如有疑问请联系管理员。", d.kickReason());
        assertTrue(hasUser("Dee"));
    }

    // 作业 4
    @Test
    void denyButtonConfirmsRegretReopens() throws Exception {
        write(AGR, "规则");
        FakePlayer p = shown("Steve");
        // Button 1 twice means deny, then regret; the sign dialog returns two ticks later, not
        // one.
        host.button("Steve", 1, "");
        assertEquals("【拒签确认】rules.md", p.dialogTitle());
        assertEquals(List.of("✘ 确认拒签", "↩ 后悔，继续签署"), p.dialogButtons());
        host.button("Steve", 1, "");
        assertTrue(p.messages().contains("已退回，请重新签署用户协议"));
        host.tick(1);
        assertEquals("【拒签确认】rules.md", p.dialogTitle());
        host.tick(1);
        assertEquals("【待签收】rules.md", p.dialogTitle());
        host.button("Steve", 1, "");
        host.button("Steve", 0, "");
        assertEquals(KICKED, p.kickReason());
        assertFalse(signed("Steve"));
    }

    // 作业 5：聊天草稿与关键词
    @Test
    void chatDraftSignsAndDenies() throws Exception {
        write(AGR, "规则");
        FakePlayer p = shown("Steve");
        // In chat, plain text becomes the trimmed signature draft and is hidden from chat, sign or
        // 签收 signs with that draft, and ordinary messages still show.
        host.chat("Steve", "sign");
        assertTrue(p.messages().contains("请先输入您的游戏ID作为签名，再回复 sign 签收"));
        host.chat("Steve", " steve ");
        assertTrue(p.messages().contains("已记录签名：steve"));
        host.chat("Steve", "hello");
        assertTrue(p.messages().contains("<Steve> hello"));
        assertFalse(p.messages().contains("<Steve>  steve "));
        host.chat("Steve", "签收");
        assertTrue(signed("Steve"));
        assertFalse(p.messages().contains("<Steve> 签收"));

        FakePlayer b = shown("Bob");
        host.chat("Bob", "Steve");
        // S signs with a wrong draft and D denies outright; both end in a kick, as does 拒签 after a
        // correct draft.
        host.chat("Bob", "S");
        assertEquals(KICKED, b.kickReason());
        FakePlayer c = shown("Cat");
        host.chat("Cat", "Cat");
        host.chat("Cat", "拒签");
        assertEquals(KICKED, c.kickReason());
        FakePlayer d = shown("Dan");
        host.chat("Dan", "D");
        assertEquals(KICKED, d.kickReason());
    }

    // 作业 5：指令
    @Test
    void signAndDenyCommands() throws Exception {
        write(AGR, "规则");
        shown("Ann");
        // The signature can be given inline or taken from an earlier chat draft.
        host.command("Ann", "sign ann");
        assertTrue(signed("Ann"));
        FakePlayer b = shown("Bob");
        host.chat("Bob", "Bob");
        host.command("Bob", "sign");
        assertTrue(signed("Bob"));
        shown("Cat");
        host.command("Cat", "taltara sign Cat");
        assertTrue(signed("Cat"));
        FakePlayer d = shown("Dan");
        host.command("Dan", "deny");
        assertEquals(KICKED, d.kickReason());
        FakePlayer e = shown("Eve");
        host.command("Eve", "taltara deny");
        assertEquals(KICKED, e.kickReason());

        FakePlayer f = shown("Fay");
        // confirm deny takes the title without its extension. A mismatched title is reported and
        // nothing else happens, and cancel leaves the player online.
        host.command("Fay", "taltara confirm deny other");
        assertTrue(f.messages().contains("标题不匹配，当前待签收：rules.md"));
        host.command("Fay", "taltara cancel");
        assertTrue(f.messages().contains("已取消拒签。请重新点绿色按钮签收或红色按钮拒签"));
        assertTrue(f.isOnline());
        host.command("Fay", "taltara confirm deny rules");
        assertEquals(KICKED, f.kickReason());

        FakePlayer g = shown("Gus");
        // accept with no title prints the usage line, and the given title must match the pending
        // file.
        host.command("Gus", "taltara accept");
        assertTrue(g.messages().contains("用法: /taltara sign <签名> | deny | confirm deny <标题> | cancel | accept <标题> [签名]"));
        host.command("Gus", "taltara accept news Gus");
        assertTrue(g.messages().contains("标题不匹配"));
        host.command("Gus", "taltara accept rules Gus");
        assertTrue(signed("Gus"));
    }

    // 作业 6
    @Test
    void bedrockChestSignsOnlyAfterReading() throws Exception {
        write(AGR, "规则正文");
        FakePlayer p = shown("Alex", true);
        assertNull(p.dialog());
        assertEquals("AGREEMENT_SIGN", p.getOpenInventory().getTitle());
        // Chest slots: 3 opens the book, 4 signs and 5 denies. Signing is refused until the book
        // has been opened, and the chest signature is the player's own name.
        host.click("Alex", 4);
        assertTrue(p.messages().contains("请先点 📖查看协议原文 阅读全文，再签收。"));
        assertFalse(signed("Alex"));
        host.click("Alex", 3);
        assertEquals(List.of("规则正文"), p.bookPages());
        host.click("Alex", 4);
        assertTrue(read(ACK + "Alex.md").contains("签名：Alex\n"));

        FakePlayer b = shown("Bea", true);
        // In the deny confirmation chest, slot 5 cancels back to the sign chest and slot 4
        // confirms.
        host.click("Bea", 5);
        assertEquals("AGREEMENT_DENY", b.getOpenInventory().getTitle());
        host.click("Bea", 5);
        assertTrue(b.messages().contains("已取消拒签。请重新点绿色按钮签收或红色按钮拒签"));
        assertEquals("AGREEMENT_SIGN", b.getOpenInventory().getTitle());
        host.click("Bea", 5);
        host.click("Bea", 4);
        assertEquals(KICKED, b.kickReason());
    }

    // 作业 7
    @Test
    void customClickSignsOrDenies() throws Exception {
        write(AGR, "规则");
        shown("Steve");
        host.customClick("Steve", "taltara:sign", Map.of("signature", "STEVE"));
        assertTrue(signed("Steve"));
        FakePlayer b = shown("Bob");
        host.customClick("Bob", "taltara:sign", Map.of("signature", "Steve"));
        assertEquals(KICKED, b.kickReason());
        FakePlayer c = shown("Cat");
        // Unlike the dialog button, an empty signature from a custom click is treated as a deny,
        // not a re-prompt.
        host.customClick("Cat", "taltara:sign", Map.of("signature", ""));
        assertEquals(KICKED, c.kickReason());
    }

    // 作业 8
    @Test
    void listedPlayerHandledOnJoin() throws Exception {
        // A name matching deny.json is kicked on join with no dialog, and the action.json action
        // is still applied.
        write("用户协议/deny.json", "[\"grief*\"]");
        write(ACTION, "{\"deny\":\"删号\"}");
        addUser("Griefer1");
        FakePlayer p = shown("Griefer1");
        assertNull(p.dialog());
        assertEquals("您已拒签用户协议，无法进入服务器。如有疑问请联系管理员。", p.kickReason());
        assertFalse(hasUser("Griefer1"));
        assertTrue(markedDeleted("Griefer1"));
    }

    // 名单匹配：* 通配、大小写、中文条目忽略、改动后重读、默认 kick
    @Test
    void denyListPatterns() throws Exception {
        write(AGR, "规则");
        write("用户协议/deny.json", "[\"Grief*\", \"*BOT\", \"a.b*\", \"EVIL\", \"坏*\", \"*坏人*\", 7]");
        // Patterns match case-insensitively, * is the only wildcard and '.' is literal, and an
        // entry without * must match the whole name. Numbers count as names, and entries with
        // Chinese characters are skipped. Listed players keep their accounts because, with no
        // action.json, the action is a kick.
        for (String n : List.of("gRIEFER", "Grief", "xbot", "a.b", "evil", "7")) {
            addUser(n);
            FakePlayer p = shown(n);
            assertEquals("您已拒签用户协议，无法进入服务器。如有疑问请联系管理员。", p.kickReason(), n);
            assertTrue(hasUser(n), n);
        }
        for (String n : List.of("axb", "evil2", "坏蛋", "x坏人x", "botx")) {
            FakePlayer p = shown(n);
            assertTrue(p.isOnline(), n);
            assertEquals("【待签收】rules.md", p.dialogTitle(), n);
        }
        host.quit("botx");
        // The file is re-read after each change, so the same player is first blocked and then
        // admitted.
        write("用户协议/deny.json", "[\"botx\"]");
        assertFalse(shown("botx").isOnline());
        write("用户协议/deny.json", "[]");
        assertTrue(shown("botx").isOnline());
    }

    // addDeny 追加小写名，不重复写；名单读不出时不覆盖
    @Test
    void addDenyAppendsLowerCase() throws Exception {
        write("用户协议/deny.json", "[\"keep\"]");
        DenyListManager d = new DenyListManager(main);
        // Names are trimmed, lowercased and written only once, and the file is pretty-printed with
        // a two-space indent.
        d.addDeny(" NewGuy ", "拒签");
        d.addDeny("newguy", "拒签");
        assertEquals("[\n  \"keep\",\n  \"newguy\"\n]", read("用户协议/deny.json"));
        assertNotNull(shown("NEWGUY").kickReason());
        // 手改出语法错误的名单读不出：不写回，原有条目不丢
        write("用户协议/deny.json", "[\"keep\", \"newguy\"");
        d.addDeny("other", "拒签");
        assertEquals("[\"keep\", \"newguy\"", read("用户协议/deny.json"));
    }

    // 作业 9
    @Test
    void publicCalls() throws Exception {
        CustomScreenManager m = main.getCustomScreenManager();
        FakePlayer p = host.join("Steve");
        assertFalse(m.hasUnsignedAgreement(p));
        write(AGR, "规则");
        // An empty receipt still counts as unsigned.
        write(ACK + "Steve.md", "");
        assertTrue(m.hasUnsignedAgreement(p));
        m.forceShowAgreement(p);
        assertEquals("【待签收】rules.md", p.dialogTitle());
        host.button("Steve", 0, "Steve");
        assertFalse(m.hasUnsignedAgreement(p));

        // The lines are 110, 29+1+99+1 = 130 and 101 characters long. Every page must stay within
        // 110 characters, and the pages joined with newlines removed must give back the original
        // text.
        String text = "甲".repeat(109) + "。\n" + "乙".repeat(29) + "。" + "丙".repeat(99) + "。\n" + "丁".repeat(100) + "。";
        BookMeta b = (BookMeta) m.buildBookItem(text, "rules.md").getItemMeta();
        for (String page : b.getPages()) assertTrue(page.length() <= 110, page.length() + ": " + page);
        assertEquals(text.replace("\n", ""), String.join("", b.getPages()).replace("\n", ""));
    }
}
