/*
 * Drives the AI chat feature end to end against a local HTTP endpoint started per test, whose
 * replies echo the question as 收到你的问题「…」，共 N 字。. beforeEnable writes model, alias, blacklist and
 * quiz files before the plugin loads. Helpers then chat as players, poll for the first [AI line,
 * and read back issue.json records and logged request bodies. The tests cover mention syntax,
 * failures, refusals and cooldown, quiz guarding, tool calls through WebSearchTool, idle
 * auto-chat, hot reload, alias resolution, blacklist context and cheat intent. end stops the
 * server and clears the search properties so one test's settings do not leak into the next.
 */
package Taltara;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.FakePlayer;
import standin.ai.AiEndpoint;

class AIChatManagerTest extends HostTest {
    /**
     * DODGE matches any of the canned diversion replies; GUARD is the text the plugin adds to a
     * request when the question matches a quiz item.
     */
    static final String DODGE = "\\[AI\\] .*(冒险|稀有矿|换个话题).*", GUARD = "玩家刚才发来了一道题目";
    HttpServer ai;
    String url;
    final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * Captures every message logged under the Taltara logger; guarded uses it to find request
     * bodies.
     */
    final Handler logs = new Handler() {
        public void publish(LogRecord r) { log.add(r.getMessage()); }
        public void flush() {}
        public void close() {}
    };

    @Override
    void beforeEnable() throws Exception {
        // Port 0 takes a free port, and url is built from the port actually bound.
        ai = AiEndpoint.start(0);
        url = "http://127.0.0.1:" + ai.getAddress().getPort();
        Logger.getLogger("Taltara").addHandler(logs);
        models("'黑名单':['违禁词','基岩','java','苦力怕']");
        write("openai/供应商.json", "{\"DeepSeek\":\"http://127.0.0.1:1\"}");
        // Alias file lines: a comment, a plain alias, an alias containing a slash, and one whose
        // value itself contains '=', which resolves to a=b in mentionFormsAndAliasResolution.
        write("openai/模型简写.txt", "# 注释=x\nsa=standin-chat\na/b=standin-chat\nx=a=b\n");
        write("openai/黑名单/a.json", "[\"外挂\"]");
        write("openai/黑名单/http.json", "[\"500\"]");
        // The quiz file holds a markdown table with question, answer, score and note columns, plus
        // a numbered item with a separate 答案 line. The second row's answer begins with the
        // endpoint's own reply text for 铁傀儡.
        quiz("q.md", "| 问题 | 答案 | 分值 | 备注 |\n|---|---|---|---|\n| 苦力怕最怕什么动物 | 豹猫与猫 | 5 | 无 |\n"
                + "| 铁傀儡听到问候会说什么 | 收到你的问题「铁傀儡」，共 3 字。并点头 | 5 | 无 |\n"
                + "1. 末影人最怕的东西是什么(2)\n答案: 水与雨天\n");
    }

    @AfterEach
    void end() {
        ai.stop(0);
        Logger.getLogger("Taltara").removeHandler(logs);
        System.clearProperty("taltara.search.web");
        System.clearProperty("taltara.search.deepseek");
    }

    void models(String two) throws Exception {
        // Written with single quotes for readability, then each one is swapped for a double quote;
        // the caller's fragment becomes config section 2.
        write("openai/models.json", ("{'配置部分':{'1':{'模型配置':{'本地替身':{'baseurl':'" + url + "/v1','apikey':'sk-local',"
                + "'可用模型':['standin-chat'],'默认使用':'standin-chat'},'DeepSeek':{'供应商名字':'DeepSeek','apikey':'sk-d',"
                + "'可用模型':['deepseek-chat']}}},'2':{" + two + "}}}").replace('\'', '"'));
    }

    void quiz(String name, String text) throws Exception {
        File f = new File(serverDir, "plugins/Sdf1_game/快问快答/题目/" + name);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
    }

    AIChatManager ai() throws Exception { return field("aiChatManager"); }

    String closed() throws Exception {
        // The socket is closed when the method returns, so the URL names a port with no listener,
        // used to make a channel fail.
        try (ServerSocket s = new ServerSocket(0)) { return "http://127.0.0.1:" + s.getLocalPort(); }
    }

    <T> T until(Callable<T> c) throws Exception {
        // Polls up to 500 times, 10 ms apart (about five seconds), and returns the first non-null
        // value; fail throws, so its return value is never used.
        for (int i = 0; i < 500; i++) {
            T v = c.call();
            if (v != null) return v;
            Thread.sleep(10);
        }
        return fail("超时");
    }

    String first(FakePlayer p) {
        // Locks the message list while scanning it, so a reply added from another thread cannot
        // disturb the stream.
        synchronized (p.messages()) { return p.messages().stream().filter(m -> m.startsWith("[AI")).findFirst().orElse(null); }
    }

    FakePlayer on(String who) {
        FakePlayer p = host.player(who);
        return p != null && p.isOnline() ? p : host.join(who);
    }

    // 聊天后等第一条 [AI…] 消息
    String ask(String who, String msg) throws Exception {
        FakePlayer p = on(who);
        // Cleared first so that the first [AI line found belongs to this chat and not to an
        // earlier one.
        p.messages().clear();
        host.chat(who, msg);
        return until(() -> first(p));
    }

    // 发出的请求是否带防作弊提示
    boolean guarded(String who, String msg) throws Exception {
        ask(who, msg);
        // Uses the most recent request-body debug line; if no request was logged, orElseThrow
        // fails the test.
        return log.stream().filter(l -> l.startsWith("[AI聊天-调试] 请求体JSON")).reduce((a, b) -> b).orElseThrow().contains(GUARD);
    }

    // 等 issue.json 恰有 n 条，返回最后一条
    JsonObject issue(int n) throws Exception {
        JsonArray a = until(() -> {
            // Waits until the file exists with at least n entries, then asserts exactly n, so an
            // unexpected extra record fails the test.
            JsonArray j = data("openai/issue.json").exists() ? JsonParser.parseString(read("openai/issue.json")).getAsJsonArray() : null;
            return j != null && j.size() >= n ? j : null;
        });
        assertEquals(n, a.size());
        return a.get(n - 1).getAsJsonObject().getAsJsonObject("提问");
    }

    @Test
    void mentionFormsGetReplyAndRecord() throws Exception {
        // Three mention forms reach the same model: @ai followed by a space, an alias followed by
        // a slash, and a full model name between double slashes. The first exchange is recorded
        // with player, content, output, model name and status 200.
        assertEquals("[AI] 收到你的问题「你好」，共 2 字。", ask("Steve", "@ai 你好"));
        JsonObject q = issue(1);
        assertEquals("Steve", q.get("1. 互动人").getAsString());
        assertEquals("你好", q.get("2. 内容").getAsString());
        assertEquals("收到你的问题「你好」，共 2 字。", q.get("3. 输出").getAsString());
        assertEquals("standin-chat", q.getAsJsonObject("请求模型信息").get("模型名字").getAsString());
        assertEquals(200, q.getAsJsonObject("请求模型信息").get("状态码").getAsInt());
        assertEquals("[AI] 收到你的问题「讲个笑话」，共 4 字。", ask("Alex", "@sa/讲个笑话"));
        assertEquals("[AI] 收到你的问题「挖矿技巧」，共 4 字。", ask("Bob", "@//standin-chat//挖矿技巧"));
        assertEquals("挖矿技巧", issue(3).get("2. 内容").getAsString());
    }

    @Test
    void httpErrorAndUnreachableReportedAndRecorded() throws Exception {
        models("'自动补齐':false"); // POST /v1：替身答 404
        assertEquals("[AI聊天] 请求失败: HTTP 404", ask("Steve", "@ai 你好"));
        JsonObject m = issue(1).getAsJsonObject("请求模型信息");
        assertEquals(404, m.get("状态码").getAsInt());
        assertTrue(m.get("错误信息").getAsString().startsWith("HTTP 404"));
        // With the server stopped, the player sees a generic retry line, while the record keeps
        // the network error.
        ai.stop(0);
        assertEquals("[AI聊天] 请求失败，请稍后重试", ask("Alex", "@ai 你好"));
        assertEquals("[请求失败] 请求异常: 网络错误", issue(2).get("3. 输出").getAsString());
    }

    @Test
    void refusalsDodgesLimitAndUnknownModel() throws Exception {
        String no = "[AI聊天] 我无法就此问题，展开讨论和回答";
        // Keywords from models.json and from the blacklist folder both give the refusal line;
        // topics such as command blocks or real people get a diversion reply instead.
        assertEquals(no, ask("Steve", "@ai 哪里有违禁词"));
        assertEquals(no, ask("Steve", "@ai 外挂哪里下"));
        assertTrue(ask("Steve", "@ai 命令方块怎么获得").matches(DODGE));
        assertTrue(ask("Steve", "@ai 马斯克是谁").matches(DODGE));
        assertEquals("[AI] 收到你的问题「你好」，共 2 字。", ask("Steve", "@ai 你好"));
        // A second question within the cooldown gets the 10-second wait, and an unknown model gets
        // the no-model line. issue(1) then proves that only the one answered question was
        // recorded.
        assertEquals("[AI聊天] 请等待10秒后再提问", ask("Steve", "@ai 你好"));
        assertEquals("[AI聊天] 当前没有可用模型", ask("Alex", "@//gpt-9//你好"));
        issue(1);
    }

    @Test
    void quizQuestionGetsGuardOthersDoNot() throws Exception {
        // A question that carries its own quiz answer gets a guided reply that does not repeat the
        // answer.
        String r = ask("Steve", "@ai 苦力怕最怕什么动物，是豹猫与猫");
        assertTrue(r.startsWith("[AI] 这题我带你拆") && !r.contains("豹猫"), r);
        assertTrue(guarded("Alex", "@ai 苦力怕最怕什么动物"));
        assertFalse(guarded("Bob", "@ai 你好"));
    }

    @Test
    void toolCallsRunThroughWebSearchTool() throws Exception {
        // Web mode is on, and the DeepSeek channel points at a closed port, so searches fall
        // through to the local server's /search page.
        models("'联网模式':{'type':'sk-test'}");
        System.setProperty("taltara.search.deepseek", closed());
        System.setProperty("taltara.search.web", url + "/search?q=");
        String r = ask("Steve", "@ai 搜索 红石中继器");
        assertTrue(r.startsWith("[AI] 根据查到的资料：") && r.contains("「红石中继器」相关条目"), r);
        // A bare host and path in the message is fetched as a page.
        r = ask("Alex", "@ai 看看 " + url.substring(7) + "/wiki/redstone 讲了啥");
        assertTrue(r.contains("这是页面 /wiki/redstone 的正文"), r);
        // Both search pages now point at closed ports, so every channel fails and the fixed
        // no-result line is given.
        System.setProperty("taltara.search.web", closed() + "/s?q=," + closed() + "/s?q=");
        assertEquals("[AI] 我换了好几个搜索通道都没查到靠谱的信息，这个我确实帮不上忙～你说个别的游戏里的事，我肯定能帮上！",
                ask("Bob", "@ai 搜索 红石中继器"));
        // 工具失败后回复只剩 TOOL 行：给兜底台词，留档也不为空
        r = ask("Eve", "@ai 看看 " + closed().substring(7) + "/dead 讲了啥");
        assertTrue(r.matches(DODGE), r);
        // DODGE without its first seven characters (the escaped [AI] prefix and space) must match
        // the stored output, which lacks that prefix.
        assertTrue(issue(4).get("3. 输出").getAsString().matches(DODGE.substring(7)));
    }

    @Test
    void idleAutoChatWaitsForEnoughPlayers() throws Exception {
        // 指标 2 requires two players. Steve is alone for 20 ticks; then Alex joins and Steve chats,
        // and the next topic, carrying the recent chat log, reaches both players.
        models("'互动指标':{'指标':2}");
        FakePlayer steve = host.join("Steve");
        host.tick(20);
        host.awaitAsync();
        FakePlayer alex = host.join("Alex");
        host.chat("Steve", "大家好");
        host.tick(20);
        host.awaitAsync();
        // 人数不够时若已抛题，间隔未到，这条带聊天记录的话题不会来
        String topic = "[AI] 收到你的问题「以下是服务器最近的聊天记录:」";
        assertTrue(until(() -> first(alex)).startsWith(topic));
        assertTrue(first(steve).startsWith(topic));
        assertEquals("system", issue(1).get("1. 互动人").getAsString());
    }

    @Test
    void configAndQuizFilesHotReloaded() throws Exception {
        // Auto-chat is off so idle requests stay out. After 20 + 1199 = 1219 ticks the new alias
        // is still unknown, and it appears at 1220; the new quiz question is not yet guarded then,
        // but it is once the total reaches 6000.
        models("'发言间隔':{'自动发言':false}");
        host.tick(20);
        host.awaitAsync();
        write("openai/模型简写.txt", "zz=standin-chat");
        quiz("q2.md", "1. 凋灵需要几个头颅\n");
        host.tick(1199);
        host.awaitAsync();
        assertNull(ai().resolveModelAlias("zz"));
        host.tick(1);
        host.awaitAsync();
        assertEquals("standin-chat", ai().resolveModelAlias("zz"));
        assertFalse(guarded("Steve", "@ai 凋灵需要几个头颅"));
        host.tick(6000 - 1220);
        host.awaitAsync();
        assertTrue(guarded("Alex", "@ai 凋灵需要几个头颅"));
    }

    @Test
    void mentionFormsAndAliasResolution() throws Exception {
        AIChatManager m = ai();
        // AI resolves to the default model and a provider name to its model; x resolves to a=b
        // because only the first '=' splits. Comment lines and unknown names give null.
        assertEquals("standin-chat", m.resolveModelAlias("AI"));
        assertEquals("deepseek-chat", m.resolveModelAlias("deepseek-chat"));
        assertEquals("deepseek-chat", m.resolveModelAlias("DeepSeek"));
        assertEquals("a=b", m.resolveModelAlias("x"));
        assertNull(m.resolveModelAlias("# 注释"));
        assertNull(m.resolveModelAlias("gpt"));
        assertEquals("[AI] 收到你的问题「你好」，共 2 字。", ask("A", "@a/b 你好"));
        assertEquals("[AI] 收到你的问题「你好」，共 2 字。", ask("B", "@//sa 你好"));
        // A mention with no content asks the model to introduce itself, while @/// with an empty
        // model name is a format error.
        assertTrue(ask("C", "@//sa").contains("请用一句话介绍一下你自己"));
        assertEquals("[AI聊天] 格式错误，应为 @//模型名//内容", ask("D", "@///"));
        // An unknown alias is not treated as a mention at all, so no [AI line is produced.
        host.chat(on("E").getName(), "@gpt 你好");
        assertNull(first(host.player("E")));
    }

    @Test
    void blacklistContexts() throws Exception {
        AIChatManager m = ai();
        // Matches depend on context. 违禁的 still hits 违禁词, while 基岩 inside 基岩版 or 基岩网 does not.
        // java版 alone does not match, but it does alongside java代码, and spaced-out j-a-v-a matches
        // too. 苦力怕 in game talk does not match, and 500 counts in an error report but not as a
        // quantity.
        assertEquals("违禁词", m.matchBlacklistKeyword("这是违禁的"));
        assertEquals("基岩", m.matchBlacklistKeyword("基岩怎么挖"));
        assertNull(m.matchBlacklistKeyword("基岩版怎么联机"));
        assertNull(m.matchBlacklistKeyword("从基岩网搜到的攻略"));
        assertNull(m.matchBlacklistKeyword("java版好玩"));
        assertEquals("java", m.matchBlacklistKeyword("java版和java代码"));
        assertEquals("java", m.matchBlacklistKeyword("j-a-v-a 代码"));
        assertNull(m.matchBlacklistKeyword("苦力怕炸了"));
        assertEquals("500", m.matchBlacklistKeyword("服务器报错 500"));
        assertNull(m.matchBlacklistKeyword("我有500个钻石"));
        assertTrue(m.isBlacklisted("外挂"));
    }

    @Test
    void quizMatching() throws Exception {
        // Guarded: a reworded quiz question, a multiple-choice form and a fill-in blank. Not
        // guarded: a bare fragment of a question and an unrelated question about the same mob.
        assertTrue(guarded("A", "@ai 末影人最怕的东西到底是啥"));
        assertTrue(guarded("B", "@ai 以下哪个能挖黑曜石？A.铁镐 B.钻石镐"));
        assertFalse(guarded("C", "@ai 苦力怕最怕"));
        assertFalse(guarded("D", "@ai 末影人怎么打"));
        assertTrue(guarded("E", "@ai 钻石镐能挖（ ）"));
        // 回复只是答案的一部分，不算给出答案
        assertEquals("[AI] 收到你的问题「铁傀儡」，共 3 字。", ask("F", "@ai 铁傀儡"));
    }

    @Test
    void cheatIntentKeptUntilQuit() throws Exception {
        // 命中题目后被岔开：不发请求，但作弊意图已记下
        assertTrue(ask("Steve", "@ai 苦力怕最怕什么动物 马斯克").matches(DODGE));
        assertTrue(ask("Alex", "@ai 苦力怕最怕什么动物 马斯克").matches(DODGE));
        // Quitting clears Alex's recorded intent, so afterwards only Steve's answer claim gets the
        // guided reply.
        host.quit("Alex");
        assertTrue(ask("Steve", "@ai 答案是绿宝石").startsWith("[AI] 这题我带你拆"));
        assertEquals("[AI] 收到你的问题「答案是绿宝石」，共 6 字。", ask("Alex", "@ai 答案是绿宝石"));
    }
}
