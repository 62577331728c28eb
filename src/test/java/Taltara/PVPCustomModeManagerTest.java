/*
 * Drives the custom PVP mode through commands and chat, and reads results from the player's
 * message log and current world. A menu session opened by /pvp join custom or /pvp password takes
 * option changes from commands and also from plain chat, which is not echoed as chat. Starting
 * places the player in a world chosen by the final option set, and cancelling ends the session
 * without entering PVP.
 */
package Taltara;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.FakePlayer;

class PVPCustomModeManagerTest extends HostTest {

    FakePlayer menu(String name, String... sets) {
        FakePlayer p = host.join(name);
        host.command(name, "pvp join custom");
        for (String s : sets) host.command(name, "pvp custom set " + s);
        return p;
    }

    // 菜单中该项最近显示的值
    String opt(FakePlayer p, String option) {
        List<String> m = p.messages();
        // Scans newest first so the value after the latest change wins; a menu line reads like
        // 击杀换装: 64 [+1] [-1], and splitting on spaces gives 64 as the second token.
        for (int i = m.size() - 1; i >= 0; i--) if (m.get(i).startsWith(option + ": ")) return m.get(i).split(" ")[1];
        return null;
    }

    String last(FakePlayer p) {
        return p.messages().get(p.messages().size() - 1);
    }

    String world(FakePlayer p) {
        return p.getLocation().getWorld().getName();
    }

    @Test
    void menuOptionsAndChat() {
        FakePlayer s = menu("Steve");
        for (String line : List.of("强制装备: 是 [是] [否] ", "道具开启: 是 [是] [否] ", "击杀换装: 5 [+1] [-1] ",
                "破坏放置方块: 是 [是] [否] ", "盾牌模式: 关 [关] [自由] [开] ", "徒手模式: 否 [是] [否] ", "房间类型: 公开 [公开] [私人] "))
            assertTrue(s.messages().contains(line), line);
        host.command("Steve", "pvp custom set foo 1");
        assertEquals("未知选项: foo", last(s));
        host.command("Steve", "pvp custom set kills 64");
        assertEquals("64", opt(s, "击杀换装"));
        // Both 65 and 1 fall outside 2 to 64 and get the range message, and the stored 64 is kept.
        for (String bad : List.of("65", "1")) {
            host.command("Steve", "pvp custom set kills " + bad);
            assertEquals("击杀换装需在 2~64 之间", last(s));
        }
        host.command("Steve", "pvp custom set kills x");
        assertEquals("击杀换装需为数字（2~64）", last(s));
        assertEquals("64", opt(s, "击杀换装"));
        host.command("Steve", "pvp custom set shield 自由");
        assertEquals("自由", opt(s, "盾牌模式"));
        // Plain chat during the menu is taken as input: the bare number here sets the kill count
        // to 2, and the line is not broadcast.
        host.chat("Steve", "2");
        assertEquals("2", opt(s, "击杀换装"));
        host.command("Steve", "pvp custom reset");
        assertTrue(s.messages().contains("已恢复默认搭配"));
        assertEquals("5", opt(s, "击杀换装"));
        assertEquals("关", opt(s, "盾牌模式"));
        host.chat("Steve", "取消");
        assertEquals("已取消自定义模式配置，未进入PVP", last(s));
        // After cancelling, chat passes through again, so 7 appears as an ordinary chat line.
        host.chat("Steve", "7");
        assertEquals("<Steve> 7", last(s));
        assertFalse(s.messages().contains("<Steve> 2") || s.messages().contains("<Steve> 取消"));
        host.command("Steve", "pvp custom start");
        assertEquals("当前没有进行中的自定义配置（先 /pvp join custom）", last(s));
        assertEquals("world", world(s));
    }

    @Test
    void startPutsPlayerInRoom() {
        // Bare mode on with forced equipment off is corrected at start by switching forced
        // equipment back on, and the summary line shows the corrected value.
        FakePlayer s = menu("Steve", "bare on", "force off");
        host.command("Steve", "pvp custom start");
        assertTrue(s.messages().contains("徒手模式开启时强制装备必须同时开启，已自动补开"));
        assertTrue(s.messages().contains("配置完成: 强制装备=是 道具开启=是 击杀换装=5 破坏放置方块=是 盾牌模式=关 徒手模式=是 房间类型=公开"));
        assertEquals("pvp_arena_1", world(s));
        // 同配置共用房间，不同配置另开
        FakePlayer a = menu("Alex", "bare on");
        host.command("Alex", "pvp custom start");
        assertEquals("pvp_arena_1", world(a));
        FakePlayer b = menu("Bob");
        host.command("Bob", "pvp custom start");
        assertEquals("pvp_arena_2", world(b));
        FakePlayer e = menu("Eve", "room 私人");
        host.command("Eve", "pvp custom start");
        assertEquals("pvp_private_Eve", world(e));
        assertTrue(last(e).startsWith("已进入私人房间 pvp_private_Eve"));
    }

    @Test
    void passwordRoom() {
        FakePlayer s = host.join("Steve");
        host.command("Steve", "pvp password");
        // With no password argument, only the usage line is sent.
        assertEquals("用法: /pvp join custom | password <密码> | custom set <项> <值> | custom reset | custom start", last(s));
        host.command("Steve", "pvp password abc");
        assertEquals("私人", opt(s, "房间类型"));
        host.command("Steve", "pvp custom start");
        assertEquals("pvp_private_Steve", world(s));
        assertTrue(last(s).startsWith("已创建密码房间 pvp_private_Steve，密码: abc"));
        // 取消后密码作废，再开普通菜单进公开房间
        FakePlayer a = host.join("Alex");
        host.command("Alex", "pvp password xyz");
        host.chat("Alex", "取消");
        host.command("Alex", "pvp join custom");
        host.command("Alex", "pvp custom start");
        assertEquals("pvp_arena_1", world(a));
        // 未取消就开普通菜单：密码作废
        FakePlayer b = host.join("Bob");
        host.command("Bob", "pvp password pw");
        host.command("Bob", "pvp join custom");
        host.command("Bob", "pvp custom start");
        assertEquals("pvp_arena_1", world(b));
        // 密码菜单里 set room 公开 与 reset 都保持私人
        for (String change : List.of("pvp custom set room 公开", "pvp custom reset")) {
            FakePlayer e = host.join("Eve");
            host.command("Eve", "pvp password pw");
            host.command("Eve", change);
            assertEquals("私人", opt(e, "房间类型"));
            host.command("Eve", "pvp custom start");
            // The summary line comes just before the room-entry line, so the second-to-last
            // message shows the room type actually used; Eve quits each round so the next join
            // starts with no open session.
            assertTrue(e.messages().get(e.messages().size() - 2).endsWith("房间类型=私人"));
            assertEquals("pvp_private_Eve", world(e));
            host.quit("Eve");
        }
    }
}
