/*
 * Drives wildcard bans through console and player commands on the HostTest server. Each test
 * checks three things: the JSON entry file, the server's name ban list, and whether joining
 * players stay online. A pattern goes only into the file. The server list gets just a primary name
 * taken from the pattern's start, such as Bob for Bob_* or Ab for Ab.-*z. Joins that match a
 * stored pattern are kicked, and pardon clears both the file entries and the server bans.
 */
package Taltara;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.bukkit.BanList;
import org.junit.jupiter.api.Test;
import standin.FakePlayer;

class WildcardBanManagerTest extends HostTest {

    /**
     * Path relative to the plugin data folder, as used by read and write.
     */
    static final String FILE = "ban/通配封禁.json";

    JsonArray entries() throws Exception {
        return JsonParser.parseString(read(FILE)).getAsJsonArray();
    }

    String users() throws Exception {
        StringBuilder sb = new StringBuilder();
        // Joins the user fields with spaces, e.g. "Bob_* Carl_*". trim drops the trailing space,
        // and an empty array gives "".
        for (var e : entries()) sb.append(e.getAsJsonObject().get("user").getAsString()).append(' ');
        return sb.toString().trim();
    }

    boolean banned(String name) {
        // A missing ban entry means not banned.
        return host.getBanList(BanList.Type.NAME).getBanEntry(name) != null;
    }

    FakePlayer op(String name) {
        FakePlayer p = host.join(name);
        // Op is needed for the plugin to handle the command; the non-op Eve below shows the server
        // handling it instead.
        p.setOp(true);
        return p;
    }

    @Test
    void job19_consoleWildcardBanRecordsEntryAndBansPrimary() throws Exception {
        host.console("ban Bob_* 刷屏");
        JsonObject e = entries().get(0).getAsJsonObject();
        assertEquals("Bob_*", e.get("user").getAsString());
        assertEquals("刷屏", e.get("msg").getAsString());
        assertEquals("CONSOLE", e.get("source").getAsString());
        // The time is year, month, day, hour and minute in labelled Chinese fields.
        assertTrue(e.get("time").getAsString().matches("\\d{4}年\\d\\d月\\d\\d日 \\d\\d点\\d\\d分"));
        assertEquals(e.get("time"), e.get("starttime"));
        // 0 is the endtime of a ban with no end, which the last test also relies on.
        assertEquals(0, e.get("endtime").getAsInt());
        assertEquals("刷屏", host.getBanList(BanList.Type.NAME).getBanEntry("Bob").getReason());
        // The literal pattern never reaches the server list; only the primary name does.
        assertFalse(banned("Bob_*"));
    }

    @Test
    void playerWildcardBanAndPlainBanLeftToServer() throws Exception {
        FakePlayer s = op("Steve");
        host.command("Steve", "ban Carl_* 挂机");
        assertEquals("Steve", entries().get(0).getAsJsonObject().get("source").getAsString());
        assertTrue(banned("Carl"));
        assertFalse(banned("Carl_*"));
        assertTrue(s.messages().contains("[封禁] 已封禁 Carl 及其所有小号，封禁理由：挂机"));
        host.command("Steve", "ban Dave 挂机");
        // A ban without a wildcard is left to the server and is not added to the file.
        assertEquals("Carl_*", users());
        assertEquals("挂机", host.getBanList(BanList.Type.NAME).getBanEntry("Dave").getReason());
        // 无 ban 权限的玩家、IP 封禁：交由服务器，不记通配、不封名字
        host.join("Eve");
        host.command("Eve", "ban Fred_* x");
        host.console("ban-ip 10.0.* x");
        assertEquals("Carl_*", users());
        assertFalse(banned("Fred"));
        assertFalse(banned("10.0"));
    }

    @Test
    void job20_joiningMatchingPlayerIsKicked() {
        host.console("ban Bob_* 刷屏");
        FakePlayer alt = host.join("Bob_alt");
        assertFalse(alt.isOnline());
        assertEquals("您已被封禁，无法进入服务器", alt.kickReason());
        // Bobby lacks the underscore after Bob, so it does not match Bob_*.
        assertTrue(host.join("Bobby").isOnline());
    }

    @Test
    void patternAndPrimary() {
        host.console("ban Ab.-*z x");
        assertTrue(banned("Ab"));
        // Matching ignores case, and . and - are taken literally. AB.-QQZ and ab.-z (empty middle)
        // match, Ab.-QQ misses the final z, and Ab.z misses the hyphen.
        assertFalse(host.join("AB.-QQZ").isOnline());
        assertFalse(host.join("ab.-z").isOnline());
        assertTrue(host.join("Ab.-QQ").isOnline());
        assertTrue(host.join("Ab.z").isOnline());
    }

    @Test
    void job21_pardonRemovesEntriesAndStrayBan() throws Exception {
        host.console("ban Bob_* 刷屏");
        // A plain ban on Bob_, which the later pardon of Bob must also remove.
        host.console("ban Bob_ 刷屏");
        host.console("ban Carl_* 挂机");
        host.join("Eve");
        host.command("Eve", "pardon Bob");
        // Eve lacks the permission, so her pardon changes neither the server list nor the file.
        assertTrue(banned("Bob"));
        assertEquals("Bob_* Carl_*", users());
        op("Steve");
        host.command("Steve", "pardon Bob");
        assertEquals("Carl_*", users());
        assertFalse(banned("Bob"));
        assertFalse(banned("Bob_"));
        assertTrue(host.join("Bob_alt").isOnline());
        host.console("pardon Carl");
        assertEquals(0, entries().size());
        assertFalse(banned("Carl"));
        assertTrue(host.join("Carl_alt").isOnline());
        // 在插件之外从服务器封禁列表解除主号
        host.console("ban Dan_* x");
        assertFalse(host.join("Dan_alt").isOnline());
        // Pardoning through the ban list itself, not the command, is enough to let alts in,
        // because the join check depends on the primary still being banned.
        host.getBanList(BanList.Type.NAME).pardon("Dan");
        assertTrue(host.join("Dan_alt").isOnline());
    }

    @Test
    void expiredEntriesPruned() throws Exception {
        host.console("ban Old x");
        // Overwrites the file by hand. Old is on the ban list, but Gone never was.
        write(FILE, "[{\"user\":\"Old_*\",\"endtime\":1000},{\"user\":\"Gone_*\",\"endtime\":0}]");
        // 主号已不在服务器封禁中的条目随重载清掉
        assertTrue(host.join("Gone_1").isOnline());
        // Old_* survives this load because Old is still banned.
        assertEquals("Old_*", users());
        host.console("ban New_* y");
        // The new ban rewrites the file with New_* only, so Old_* drops out here.
        assertEquals("New_*", users());
        // 旧版理由随重载改写，永封仍是永封
        host.console("ban Leg 通配封禁：刷屏");
        write(FILE, "[{\"user\":\"Leg_*\",\"endtime\":0}]");
        // Another join makes the manager read the rewritten file, which is when the legacy reason
        // is converted.
        host.join("Someone");
        assertEquals("刷屏", host.getBanList(BanList.Type.NAME).getBanEntry("Leg").getReason());
        // A null expiration is a permanent server ban.
        assertNull(host.getBanList(BanList.Type.NAME).getBanEntry("Leg").getExpiration());
    }
}
