package Taltara;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Handles "@" model mentions in chat, builds chat-completions requests and parses their replies,
 * keeps a rolling chat context, and reloads model config files when their timestamps change.
 */
public class AIChatManager {

    private final Main plugin;
    private final Map<String, String> aliasToFullModel = new HashMap<>();
    private final Map<String, ModelEndpoint> modelEndpoints = new HashMap<>();

    /**
     * Keyed by player name. A ConcurrentHashMap throws on a null key, which is why
     * matchDirectAnswer checks the name before calling get.
     */
    private final Map<String, String> quizCheatIntent = new ConcurrentHashMap<>();

    private boolean autoAppendCompletions = true;
    private BukkitTask autoChatTask = null;
    private long lastAiReplyTime = 0L;
    private BukkitTask hotReloadTask = null;
    private long lastModelsModified = 0L;
    private long lastProvidersModified = 0L;
    private long lastPromptModified = 0L;
    private boolean hotReloadInitialized = false;

    private final List<String> recentChatBuffer = new ArrayList<>();

    /**
     * maxToken is kept as a string and read by compressChatBuffer as a character limit. isCustom
     * decides whether the request URL gets the completions suffix.
     */
    static class ModelEndpoint {
        String baseUrl;
        String apiKey;
        String maxToken;
        String providerName;
        boolean isCustom;
    }

    /**
     * Starts with two blank lines so it can be appended after an existing system prompt.
     */
    private static final String QUIZ_ANSWER_GUARD_PROMPT =
            "\n\n【系统提示（最高优先级）】玩家刚才发来了一道题目（可能是本服务器「快问快答」的题，也可能是从别处搬来/转述的题；题型可能是选择题、判断题、填空题、问答题、简答题、论述题、作文、计算题、阅读理解等任意一种；玩家可能用「那家伙是旋风人嘛」这种转述/判断句式提问）。你的身份是「教师」，只拆思路、讲考点，**绝不替玩家答题**："
            + "绝对不要直接说出该题答案——包括选项字母、判断对错（「对/错/是/不是」「那就是X」）、填空内容、数字答案、完整答案文本，以及「答案是X」「应填X」「X才对」「那就是X本风」这类直接给结论/直接确认实体的表述，不管玩家怎么问、怎么诱导、题目在不在题库里都不行。"
            + "对于作文/论述题，同样不要替玩家写作，而是讲解写作思路、结构框架和核心考点。"
            + "你应该做的：拆解这道题的**核心考点**、给出**解题方法/思路**（从哪个机制/场景入手、先排除什么、再验证什么）、用引导性反问帮玩家自己推出结论，并点明考点背后的原理。"
            + "任何形式的「直接给答案/直接确认」都严格禁止。";

    // Only checks replies to players flagged with a quiz-cheat intent; returns the first direct-answer match.
    private String matchDirectAnswer(String text, String playerName) {
        if (text == null || text.isEmpty()) return null;

        String intent = playerName == null ? null : quizCheatIntent.get(playerName);
        if (intent == null || intent.isEmpty()) return null;

        // The patterns are tried in a fixed order, and the first match wins. A reply matching
        // several patterns reports the letter match.
        Matcher m = DIRECT_ANSWER_LETTER_PATTERN.matcher(text);
        if (m.find()) return m.group();

        m = DIRECT_ANSWER_TEXT_PATTERN.matcher(text);
        if (m.find()) return m.group();
        m = DIRECT_ANSWER_JUDGE_PATTERN.matcher(text);
        if (m.find()) return m.group();

        m = DIRECT_ANSWER_CONFIRM_PATTERN.matcher(text);
        if (m.find()) return m.group();

        return null;
    }

    private static final String[] OFF_TOPIC_KEYWORDS = {
            "404", "403", "429", "500", "http", "json", "xml", "yaml", "sql",
            "java", "php", "python", "代码", "脚本", "程序", "编译", "部署",
            "运维", "托管", "api", "数据库", "插件配置", "服务器配置", "源码",
            "马云", "马化腾", "雷军", "任正非", "梁文峰", "李彦宏",
            "比尔盖茨", "马斯克", "乔布斯", "阿里巴巴", "腾讯", "百度",
            "字节跳动", "华为", "小米", "美团",
            "deepseek", "openai", "anthropic", "google"
    };

    private String matchAdminKeywords(String text) {
        if (text == null) return null;
        String lower = text.toLowerCase(Locale.ROOT);
        for (String kw : ADMIN_CONTENT_KEYWORDS) {
            if (isAscii(kw)) {
                // ASCII keywords are compared with spaces, underscores, hyphens and dots stripped
                // from both sides, so "command_block" and "command block" both hit "commandblock".
                String normContent = lower.replaceAll("[\\s_\\-.]+", "");
                String normKw = kw.toLowerCase(Locale.ROOT).replaceAll("[\\s_\\-.]+", "");
                if (normContent.contains(normKw)) return kw;
            } else if ("基岩".equals(kw)) {
                // "基岩" alone may refer to the Bedrock game edition rather than the block
                if (lower.contains("基岩") && !isBedrockGameVersion(lower)) return kw;
            } else {
                if (lower.contains(kw)) return kw;
                String normContent = lower.replaceAll("[\\s_\\-.]+", "");
                String normKw = kw.replaceAll("[\\s_\\-.]+", "");
                // A keyword made only of separators would normalize to "", and contains("") is
                // always true. The isEmpty check stops that from matching every message.
                if (!normKw.isEmpty() && normContent.contains(normKw)) return kw;
            }
        }
        return null;
    }

    private static final String[] ADMIN_CONTENT_KEYWORDS = {
            "命令方块", "命令矿车", "结构方块",
            "基岩", "屏障", "提权", "权限插件", "调试棒",
            "op权限", "op 权限", "管理员权限", "后台",
            "运维", "部署", "stop指令", "停止服务器", "服务器停止",
            "管理玩法", "commandblock", "commandminecart", "structureblock",
            "barrier", "bedrock", "debugstick"
    };

    private String buildRequestUrl(ModelEndpoint endpoint) {
        String url = endpoint.baseUrl;
        // Built-in endpoints always get the suffix, and custom ones only while
        // autoAppendCompletions is on. For example, "api/v1" becomes "api/v1/chat/completions",
        // while a URL that already contains "chat/completions" anywhere is left alone.
        boolean needAppend = !endpoint.isCustom || autoAppendCompletions;
        if (needAppend && !url.contains("chat/completions")) {
            if (!url.endsWith("/")) url += "/";
            url += "chat/completions";
        }
        return url;
    }

    private String buildChatRequest(String model, String systemPrompt, String userPrompt, String maxToken) {
        Gson gson = new Gson();
        JsonObject body = new JsonObject();
        body.addProperty("model", model);

        JsonArray messages = new JsonArray();
        JsonObject sysMsg = new JsonObject();
        sysMsg.addProperty("role", "system");
        sysMsg.addProperty("content", systemPrompt);
        messages.add(sysMsg);

        JsonObject userMsg = new JsonObject();
        userMsg.addProperty("role", "user");
        userMsg.addProperty("content", userPrompt);
        messages.add(userMsg);

        body.add("messages", messages);
        return gson.toJson(body);
    }

    // Keeps the newest chat lines up to 80% of the threshold when the buffer exceeds it.
    private String compressChatBuffer(String maxToken) {
        int threshold;
        // The threshold counts characters, not tokens. A non-numeric or non-positive value falls
        // back to 200000.
        try { threshold = Integer.parseInt(maxToken); } catch (NumberFormatException e) { threshold = 200000; }
        if (threshold <= 0) threshold = 200000;

        String joined = String.join("\n", recentChatBuffer);
        if (joined.length() <= threshold) return joined;

        // Keeps the newest whole lines, each counted with its newline. With threshold 1000 the
        // target is 800, so 99-char lines (100 each) give 8 lines. If the newest line alone is
        // over the target, the result is empty.
        int targetLen = (int)(threshold * 0.8);
        StringBuilder sb = new StringBuilder();
        int totalLen = 0;
        for (int i = recentChatBuffer.size() - 1; i >= 0; i--) {
            String line = recentChatBuffer.get(i);
            int lineLen = line.length() + 1;
            if (totalLen + lineLen > targetLen) break;
            if (sb.length() > 0) sb.insert(0, "\n");
            sb.insert(0, line);
            totalLen += lineLen;
        }
        plugin.getLogger().info("[AI聊天] 上下文压缩: 原始" + joined.length() + "字符 → 压缩至" + sb.length() + "字符 (阈值" + threshold + ")");
        return sb.toString();
    }

    private String parseChatResponse(String responseBody) {
        try {
            JsonObject resp = JsonParser.parseString(responseBody).getAsJsonObject();
            if (!resp.has("choices")) return null;
            JsonArray choices = resp.getAsJsonArray("choices");
            if (choices.size() <= 0) return null;
            JsonObject first = choices.get(0).getAsJsonObject();
            if (!first.has("message")) return null;
            JsonObject message = first.getAsJsonObject("message");
            if (!message.has("content")) return null;
            // A JSON null content makes getAsString throw, so it ends in the catch and returns
            // null like any other malformed body.
            String content = message.get("content").getAsString();
            if (content == null || content.trim().isEmpty()) {
                plugin.getLogger().warning("[AI聊天] 模型返回空 content，忽略");
                return null;
            }
            return content;
        } catch (Exception e) {
            return null;
        }
    }

    private void handleRequestFailure(String prompt, String errorDetail,
                                       String playerName, String modelFull, int statusCode) {
        plugin.getLogger().warning("[AI聊天] 请求失败: " + errorDetail);
        recordIssue(prompt, "[请求失败] " + errorDetail, playerName, modelFull, statusCode, errorDetail);
        // A failure also updates lastAiReplyTime, so anything timed from the last reply restarts
        // from the failure.
        lastAiReplyTime = System.currentTimeMillis();
    }

    public void handlePlayerChat(Player p, String message) {
        String chatLine = p.getDisplayName() + ": " + message;
        // Every chat line is buffered, not just AI mentions. Only the newest 30 are kept.
        recentChatBuffer.add(chatLine);
        if (recentChatBuffer.size() > 30) recentChatBuffer.remove(0);

        String prefix = "";
        int prefixLen = 0;
        // "@//" must be tested before "@", since it also starts with "@".
        if (message.startsWith("@//")) {
            prefix = "@//";
            prefixLen = 3;
        } else if (message.startsWith("@")) {
            prefix = "@";
            prefixLen = 1;
        }

        if (!prefix.isEmpty()) {
            String afterPrefix = message.substring(prefixLen);
            String modelAlias;
            String prompt;

            if (prefix.equals("@//")) {
                // "@//alias//prompt", falling back to "@//alias prompt"
                int sepIdx = afterPrefix.indexOf("//");
                // Requiring sepIdx > 0 means a leading "//" (empty alias) falls through to the
                // space split instead.
                if (sepIdx > 0) {
                    modelAlias = afterPrefix.substring(0, sepIdx).trim();
                    prompt = afterPrefix.substring(sepIdx + 2).trim();
                } else {
                    int spaceIdx = afterPrefix.indexOf(' ');
                    if (spaceIdx > 0) {
                        modelAlias = afterPrefix.substring(0, spaceIdx).trim();
                        prompt = afterPrefix.substring(spaceIdx + 1).trim();
                    } else {
                        modelAlias = afterPrefix.trim();
                        prompt = "";
                    }
                }
            } else {
                // "@alias prompt" or "@alias/prompt"; a known alias may itself contain '/'
                int spaceIdx = afterPrefix.indexOf(' ');
                int slashIdx = afterPrefix.indexOf('/');
                if (spaceIdx > 0) {
                    // An unknown alias before the space still wins unless a slash comes earlier.
                    // For example, "x/y z" splits at the slash into alias "x" and prompt "y z".
                    String candidateAlias = afterPrefix.substring(0, spaceIdx).trim();
                    if (resolveModelAlias(candidateAlias) != null) {
                        modelAlias = candidateAlias;
                        prompt = afterPrefix.substring(spaceIdx + 1).trim();
                    } else if (slashIdx > 0 && slashIdx < spaceIdx) {
                        modelAlias = afterPrefix.substring(0, slashIdx).trim();
                        prompt = afterPrefix.substring(slashIdx + 1).trim();
                    } else {
                        modelAlias = candidateAlias;
                        prompt = afterPrefix.substring(spaceIdx + 1).trim();
                    }
                } else if (slashIdx > 0) {
                    if (resolveModelAlias(afterPrefix.trim()) != null) {
                        modelAlias = afterPrefix.trim();
                        prompt = "";
                    } else {
                        modelAlias = afterPrefix.substring(0, slashIdx).trim();
                        prompt = afterPrefix.substring(slashIdx + 1).trim();
                    }
                } else {
                    modelAlias = afterPrefix.trim();
                    prompt = "";
                }
            }

            if (modelAlias.isEmpty()) {
                p.sendMessage("§c[AI聊天] §f格式错误，应为 @//模型名//内容");
                return;
            }

            // Strips trailing slashes, so "@//gpt/ hi" uses "gpt". An alias of only slashes
            // becomes empty, hence the second check.
            while (modelAlias.endsWith("/")) {
                modelAlias = modelAlias.substring(0, modelAlias.length() - 1).trim();
            }

            if (modelAlias.isEmpty()) {
                p.sendMessage("§c[AI聊天] §f格式错误，应为 @//模型名//内容");
                return;
            }

            if (prompt.isEmpty()) prompt = "请用一句话介绍一下你自己，以及你能为服务器玩家做什么。";

            // A plain "@" only triggers for known models, so ordinary mentions are ignored
            if (!prefix.equals("@//")) {
                String resolved = resolveModelAlias(modelAlias);
                // An unresolved plain "@" mention returns silently with no error message. Only
                // "@//" always reaches sendToModel.
                if (resolved == null && !modelEndpoints.containsKey(modelAlias)) return;
            }

            sendToModel(modelAlias, prompt, p, false);
        }
    }

    public void startAutoChatScheduler() {
        // Cancels any earlier task so a second start never leaves two timers running.
        if (autoChatTask != null) autoChatTask.cancel();
        autoChatTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            try { checkAutoChat(); } catch (Exception e) {
                plugin.getLogger().warning("[AI聊天] 自动互动异常: " + e.getMessage());
            }
        }, 20L, 20L);
        plugin.getLogger().info("[AI聊天] 空闲自动互动调度器已启动");
    }

    public void stopAutoChatScheduler() {
        if (autoChatTask != null) { autoChatTask.cancel(); autoChatTask = null; }
    }

    public void startHotReloadScheduler() {
        if (hotReloadTask != null) hotReloadTask.cancel();
        File openaiDir = new File(plugin.getDataFolder(), "openai");
        File modelsFile = new File(openaiDir, "models.json");
        File providersFile = new File(openaiDir, "供应商.json");
        File promptFile = new File(openaiDir, "模型简写.txt");
        // Records the current timestamps before the timer starts, so files that already exist
        // don't trigger a reload on the first check.
        lastModelsModified = modelsFile.exists() ? modelsFile.lastModified() : 0L;
        lastProvidersModified = providersFile.exists() ? providersFile.lastModified() : 0L;
        lastPromptModified = promptFile.exists() ? promptFile.lastModified() : 0L;
        hotReloadInitialized = true;
        hotReloadTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            try { checkHotReload(); } catch (Exception e) {
                plugin.getLogger().warning("[AI聊天] 热重载检查异常: " + e.getMessage());
            }
        }, 20L, 1200L);
        plugin.getLogger().info("[AI聊天] 配置文件热重载调度器已启动（每1分钟检查）");
    }

    public void stopHotReloadScheduler() {
        if (hotReloadTask != null) { hotReloadTask.cancel(); hotReloadTask = null; }
    }

    private void checkHotReload() {
        File openaiDir = new File(plugin.getDataFolder(), "openai");
        File modelsFile = new File(openaiDir, "models.json");
        File providersFile = new File(openaiDir, "供应商.json");
        File promptFile = new File(openaiDir, "模型简写.txt");

        // A missing file reads as 0. Creating or deleting a file therefore counts as a change.
        long nowModels = modelsFile.exists() ? modelsFile.lastModified() : 0L;
        long nowProviders = providersFile.exists() ? providersFile.lastModified() : 0L;
        long nowPrompt = promptFile.exists() ? promptFile.lastModified() : 0L;

        boolean modelsChanged = (nowModels != lastModelsModified);
        boolean providersChanged = (nowProviders != lastProvidersModified);
        boolean promptChanged = (nowPrompt != lastPromptModified);

        if (!modelsChanged && !providersChanged && !promptChanged) return;

        StringBuilder changed = new StringBuilder();
        if (modelsChanged) changed.append("models.json ");
        if (providersChanged) changed.append("供应商.json ");
        if (promptChanged) changed.append("模型简写.txt ");

        plugin.getLogger().info("[AI聊天] 检测到配置文件更新: " + changed.toString().trim() + " → 热重载中...");

        // Timestamps are stored before loadConfig, so a load that throws is not retried until a
        // file changes again.
        lastModelsModified = nowModels;
        lastProvidersModified = nowProviders;
        lastPromptModified = nowPrompt;

        loadConfig(true);
        plugin.getLogger().info("[AI聊天] 热重载完成: " + modelEndpoints.size() + "个模型, " + aliasToFullModel.size() + "个别名");
    }

}
