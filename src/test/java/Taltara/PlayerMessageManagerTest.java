/*
 * Tests chat logging into playermsg/msg.json under the key 消息记录, the backups made at startup,
 * restoring from a backup, and the manager's search, remove and clear. Saves run asynchronously,
 * so tests wait on awaitAsync before reading the file. restart shuts the Host down, writes the
 * given files and starts again over the same directory.
 */
package Taltara;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

class PlayerMessageManagerTest extends HostTest {

    PlayerMessageManager pm() throws Exception { return field("playerMessageManager"); }

    JsonArray saved() throws Exception {
        return JsonParser.parseString(read("playermsg/msg.json")).getAsJsonObject().getAsJsonArray("消息记录");
    }

    static String json(List<String> msgs) {
        JsonArray a = new JsonArray();
        msgs.forEach(a::add);
        return "{\"消息记录\": " + a + "}";
    }

    // 停服，放文件，再按服务器方式启动
    void restart(String... pathText) throws Exception {
        host.awaitAsync();
        host.shutdown();
        // Arguments are read as path, text pairs.
        for (int i = 0; i < pathText.length; i += 2) write(pathText[i], pathText[i + 1]);
        start();
    }

    List<String> backups() {
        List<String> r = new ArrayList<>();
        // Backups are named msg.json plus a 12-digit stamp, with a further numeric suffix when a
        // stamp is reused, as the second init in the same minute shows.
        for (String n : data("playermsg").list()) if (n.matches("msg\\.json\\.\\d{12}(\\.\\d+)?")) r.add(n);
        return r;
    }

    @Test
    void chatLineSavedToMsgJson() throws Exception {
        host.join("Steve");
        host.chat("Steve", "你好 world");
        host.awaitAsync();
        JsonArray a = saved();
        assertEquals(1, a.size());
        assertTrue(a.get(0).getAsString().matches("\\[Steve\\]:你好 world    \\[\\d{4}年\\d{1,2}月\\d{1,2}日 \\d{1,2}点\\d{1,2}分\\]"), a.toString());
    }

    @Test
    void startupBackupOnlyOfRealRecords() throws Exception {
        assertTrue(backups().isEmpty()); // 首次启动：模板刚提取，不备份
        host.join("Steve");
        host.chat("Steve", "hello");
        restart();
        List<String> b = backups();
        assertEquals(1, b.size());
        assertTrue(read("playermsg/" + b.get(0)).contains("[Steve]:hello"));
        assertTrue(pm().getMessages().get(0).startsWith("[Steve]:hello    ["));
        pm().init(); // 同一分钟再备份不得覆盖
        assertEquals(2, backups().size());
    }

    @Test
    void templateRestoredFromNewestRealBackup() throws Exception {
        // The newest backup by name is the empty 202403010000, which is passed over.
        // 202402010000.1 ranks above 202402010000, so it supplies the restored list, which is also
        // written back to msg.json.
        restart("playermsg/msg.json.202401010000", json(List.of("[A]:old")),
                "playermsg/msg.json.202402010000", json(List.of("[B]:mid")),
                "playermsg/msg.json.202402010000.1", json(List.of("[C]:new")),
                "playermsg/msg.json.202403010000", json(List.of()));
        assertEquals(List.of("[C]:new"), pm().getMessages());
        assertEquals("[C]:new", saved().get(0).getAsString());
    }

    @Test
    void keepsNewest5000() throws Exception {
        List<String> old = new ArrayList<>();
        for (int i = 0; i < 5000; i++) old.add("[P]:m" + i);
        // 5000 stored lines plus one new chat line make 5001, so the oldest, [P]:m0, is dropped
        // from both memory and the file.
        restart("playermsg/msg.json", json(old));
        host.join("Steve");
        host.chat("Steve", "last");
        host.awaitAsync();
        List<String> m = pm().getMessages();
        assertEquals(5000, m.size());
        assertEquals("[P]:m1", m.get(0));
        assertTrue(m.get(4999).startsWith("[Steve]:last    ["));
        JsonArray a = saved();
        assertEquals(5000, a.size());
        assertEquals("[P]:m1", a.get(0).getAsString());
    }

    @Test
    void searchRemoveClear() throws Exception {
        List<String> all = List.of("[steve]:lower", "[Steve]:a x", "[Steve2]:b", "[Steve]:a y");
        restart("playermsg/msg.json", json(all));
        PlayerMessageManager pm = pm();
        // Matching uses the exact bracketed name: Steve matches neither [steve] nor [Steve2].
        assertEquals(List.of("[Steve]:a x", "[Steve]:a y"), pm.searchByPlayer("Steve"));
        assertEquals(List.of("[steve]:lower"), pm.searchByPlayer("steve"));
        // Both [Steve]:a lines contain a, yet only the later one is removed.
        pm.removeMessage("Steve", "a");
        assertEquals(List.of("[steve]:lower", "[Steve]:a x", "[Steve2]:b"), pm.getMessages());
        pm.clearMessages();
        assertTrue(pm.getMessages().isEmpty());
        host.awaitAsync();
        assertEquals(0, saved().size());
        restart(); // 清空后的主文件像模板：从启动备份恢复
        assertEquals(all, pm().getMessages());
    }
}
