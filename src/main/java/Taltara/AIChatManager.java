package Taltara;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import org.bukkit.scheduler.BukkitTask;

public class AIChatManager {

    private final Main plugin;
    private JsonObject modelsConfig;
    private JsonObject providersConfig;
    private final Map<String, String> aliasToFullModel = new HashMap<>();
    private final Map<String, ModelEndpoint> modelEndpoints = new HashMap<>();
    private final Map<String, String> providerToModel = new HashMap<>();
    private final List<String> blacklist = new CopyOnWriteArrayList<>();
    private final List<String> quizQuestions = new CopyOnWriteArrayList<>();
    private final Map<String, String> quizAnswerMap = new ConcurrentHashMap<>();
    private final Map<String, String> quizContext = new ConcurrentHashMap<>();
    private final Map<String, String> quizCheatIntent = new ConcurrentHashMap<>();
    private BukkitTask quizReloadTask = null;
    private String lastQuizLoadSignature = null;
    private boolean prevOnlineSufficient = true;
    private boolean prevAutoChatFailed = false;
    private boolean prevDefaultModelEmpty = false;
    private boolean prevEndpointNull = false;
    private final Map<String, List<String>> blacklistFileKeywords = new HashMap<>();
    private final Map<String, String> blacklistFileHashes = new HashMap<>();
    // 联网模式 type 字段
    private String 联网模式Type = "";
    private JsonObject personaConfig = new JsonObject();
    private String defaultModelFull = "";
    private String serverName = "";
    private String assistantName = "";
    private String writingStyle = "";
    private String outputLanguage = "简体中文";
    private int minIntervalMin = 1;
    private int maxIntervalMin = 10;
    private boolean autoSpeakEnabled = true;
    private String defaultContextLength = "200000";
    private boolean autoAppendCompletions = true;
    private int interactionMetric = 1;
    private BukkitTask autoChatTask = null;
    private long lastAiReplyTime = 0;
    private final AtomicBoolean autoChatRunning = new AtomicBoolean(false);
    private BukkitTask hotReloadTask = null;
    private long lastModelsModified = 0;
    private long lastProvidersModified = 0;
    private long lastPromptModified = 0;
    private boolean hotReloadInitialized = false;
    private final java.util.List<String> recentChatBuffer = new java.util.ArrayList<>();
    private static final int MAX_BUFFER = 30;
    // 问题记录
    private JsonArray issueRecord = new JsonArray();
    private File issueFile = null;
    /**
     * At most 2 to 4 daemon threads and 32 queued tasks. Once all four threads are busy and the
     * queue is full, CallerRunsPolicy runs the task on the thread that submitted it, so that
     * caller blocks for the whole HTTP call instead of the task being dropped. The daemon threads
     * do not keep the JVM alive at shutdown.
     */
    private final ExecutorService aiHttpExecutor = new ThreadPoolExecutor(
            2, 4, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(32),
            r -> { Thread t = new Thread(r, "sdf1-ai-http"); t.setDaemon(true); return t; },
            new ThreadPoolExecutor.CallerRunsPolicy());
    private HttpClient httpClient;
    private final Map<String, Long> lastRequestTime = new ConcurrentHashMap<>();

    /**
     * Holds one model's connection settings. maxToken is kept as the raw string from the config.
     */
    static class ModelEndpoint {
        String baseUrl;
        String apiKey;
        String maxToken;
        String providerName;
        boolean isCustom;
    }

    private String deepseekApiKey = "";
    private boolean hasDeepseekModel = false;

    public AIChatManager(Main plugin) {
        this.plugin = plugin;
        // This timeout covers only establishing the connection, not waiting for the response.
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(30))
            .build();
        loadConfig();
    }

    private void loadConfig() { loadConfig(false); }

    /**
     * quiet suppresses the summary and language logs. Blacklist file changes are logged either
     * way.
     */
    private void loadConfig(boolean quiet) {
        try {
            File openaiDir = new File(plugin.getDataFolder(), "openai");
            // Default files are copied only when the whole openai folder is missing. Deleting a
            // single file later does not bring it back.
            if (!openaiDir.exists()) {
                openaiDir.mkdirs();
                copyResource("openai/models.json", new File(openaiDir, "models.json"));
                copyResource("openai/供应商.json", new File(openaiDir, "供应商.json"));
                copyResource("openai/模型简写.txt", new File(openaiDir, "模型简写.txt"));
                copyResource("openai/issue.json", new File(openaiDir, "issue.json"));
                plugin.getLogger().info("[AI聊天] 已复制默认配置文件到 " + openaiDir.getAbsolutePath());
            }
            // 兼容旧文件名：提示词.txt → 模型简写.txt
            File oldPromptFile = new File(openaiDir, "提示词.txt");
            File newAliasFile = new File(openaiDir, "模型简写.txt");
            // The rename happens only when 模型简写.txt does not exist yet, so an existing new-name
            // file is never overwritten by the old one.
            if (oldPromptFile.exists() && !newAliasFile.exists()) {
                Files.move(oldPromptFile.toPath(), newAliasFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                plugin.getLogger().info("[AI聊天] 已将「提示词.txt」重命名为「模型简写.txt」");
            }

            File modelsFile = new File(openaiDir, "models.json");
            File providersFile = new File(openaiDir, "供应商.json");
            issueFile = new File(openaiDir, "issue.json");

            // A missing models.json or 供应商.json leaves the previously loaded object in place. A
            // file that is not a JSON object throws and aborts the rest of this load.
            if (modelsFile.exists()) {
                modelsConfig = JsonParser.parseString(Files.readString(modelsFile.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
            if (providersFile.exists()) {
                providersConfig = JsonParser.parseString(Files.readString(providersFile.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
            }

            if (modelsConfig != null && modelsConfig.has("人设部分")) {
                JsonObject persona = modelsConfig.getAsJsonObject("人设部分");
                serverName = getStr(persona, "服务器名字");
                assistantName = getStr(persona, "助理名字");
                writingStyle = getStr(persona, "写法");
                // 输出语言：人设部分 > 根节点，归一化为标准名称
                String outLang = findOutputLanguage(persona);
                // The persona section takes precedence, and the root node is only consulted when
                // the persona gives nothing. A blank result keeps the previous language, which
                // defaults to 简体中文.
                if (outLang == null || outLang.isEmpty()) outLang = findOutputLanguage(modelsConfig);
                if (outLang != null && !outLang.trim().isEmpty()) {
                    outputLanguage = normalizeLanguage(outLang);
                    if (!quiet) plugin.getLogger().info("[AI聊天] 输出语言(归一化): " + outputLanguage + "（原值=" + outLang + "）");
                }
                this.personaConfig = persona;
            }

            if (modelsConfig != null && modelsConfig.has("配置部分")) {
                JsonObject config = modelsConfig.getAsJsonObject("配置部分");

                if (config.has("1")) {
                    JsonObject section1 = config.getAsJsonObject("1");
                    if (section1.has("模型配置")) {
                        JsonObject modelConfig = section1.getAsJsonObject("模型配置");
                        parseModelConfig(modelConfig, quiet);
                    }
                }



                if (config.has("2")) {
                    JsonObject section2 = config.getAsJsonObject("2");
                    // The blacklist is rebuilt on every load from three sources in order: the
                    // configured path or inline array, the 兼容模式 entries, then the 黑名单 folder. This
                    // only happens when section "2" exists; without it the old list stays.
                    blacklist.clear();
                    if (section2.has("自动补齐")) {
                        JsonElement autoEl = section2.get("自动补齐");
                        if (autoEl != null && autoEl.isJsonPrimitive()) {
                            String av = autoEl.getAsString();
                            // Only "true", in any case, enables auto-append. Any other primitive
                            // value, such as "1" or "yes", disables it.
                            autoAppendCompletions = "true".equalsIgnoreCase(av);
                        }
                    }
                    // A missing or empty value falls back to "200000". The value stays a string
                    // and is not checked as a number here.
                    defaultContextLength = getStr(section2, "默认上下文长度");
                    if (defaultContextLength == null || defaultContextLength.isEmpty()) {
                        defaultContextLength = "200000";
                    }
                    if (section2.has("发言间隔")) {
                        JsonObject interval = section2.getAsJsonObject("发言间隔");
                        String minStr = getStr(interval, "最短");
                        String maxStr = getStr(interval, "最长");
                        if (minStr != null && !minStr.isEmpty()) {
                            // A value that is not an integer is ignored and the previous interval
                            // is kept. The code does not check that 最短 is at most 最长.
                            try { minIntervalMin = Integer.parseInt(minStr); } catch (NumberFormatException ignored) {}
                        }
                        if (maxStr != null && !maxStr.isEmpty()) {
                            try { maxIntervalMin = Integer.parseInt(maxStr); } catch (NumberFormatException ignored) {}
                        }
                        // 自动发言开关
                        JsonElement autoSpeakEl = interval.get("自动发言");
                        if (autoSpeakEl != null && autoSpeakEl.isJsonPrimitive()) {
                            String av = autoSpeakEl.getAsString();
                            // Here the opposite rule holds: only "false", in any case, or "0"
                            // disables auto-speak, and any other value enables it.
                            autoSpeakEnabled = !"false".equalsIgnoreCase(av) && !"0".equals(av);
                        }
                    }
                    if (section2.has("黑名单")) {
                        JsonElement bl = section2.get("黑名单");
                        if (bl.isJsonObject()) {
                            JsonObject blObj = bl.getAsJsonObject();
                            if (blObj.has("路径")) {
                                String path = blObj.get("路径").getAsString().trim();
                                loadBlacklistFromPath(path);
                            }
                            if (blObj.has("兼容模式")) {
                                JsonElement compat = blObj.get("兼容模式");
                                if (compat.isJsonArray()) {
                                    for (JsonElement el : compat.getAsJsonArray()) {
                                        if (el.isJsonPrimitive()) blacklist.add(el.getAsString());
                                    }
                                }
                            }
                        } else if (bl.isJsonArray()) {
                            for (JsonElement el : bl.getAsJsonArray()) {
                                if (el.isJsonPrimitive()) blacklist.add(el.getAsString());
                            }
                        } else if (bl.isJsonPrimitive()) {
                            String path = bl.getAsString().trim();
                            loadBlacklistFromPath(path);
                        }
                    }
                    // 从 黑名单 文件夹自动扫描 .json 文件加载黑名单
                    File blacklistDir = new File(openaiDir, "黑名单");
                    if (blacklistDir.exists() && blacklistDir.isDirectory()) {
                        // Only names ending in ".json" are scanned. listFiles returns null on an
                        // I/O error, and in that case the whole folder step is skipped.
                        File[] blFiles = blacklistDir.listFiles((dir, name) -> name.endsWith(".json"));
                        if (blFiles != null) {
                            // 记录当前存在的文件名，用于检测删除
                            Set<String> currentFileNames = new HashSet<>();
                            for (File blFile : blFiles) {
                                currentFileNames.add(blFile.getName());
                                String fileName = blFile.getName();
                                try {
                                    // A file holding only whitespace is handled like a deleted
                                    // file. It has no hash recorded, so once it gets content again
                                    // it is loaded as new.
                                    String jsonContent = Files.readString(blFile.toPath(), StandardCharsets.UTF_8);
                                    // 文件内容为空（含空格/换行）→ 视为删除
                                    if (jsonContent.strip().isEmpty()) {
                                        if (blacklistFileKeywords.containsKey(fileName)) {
                                            blacklist.removeAll(blacklistFileKeywords.get(fileName));
                                            blacklistFileKeywords.remove(fileName);
                                            blacklistFileHashes.remove(fileName);
                                            plugin.getLogger().info("[AI聊天] 黑名单文件内容已清空(空白)，移除旧词: " + fileName);
                                        }
                                        continue;
                                    }
                                    // CRC32 校验：只有文件修改时才重新加载
                                    String newHash = crc32(jsonContent);
                                    String oldHash = blacklistFileHashes.get(fileName);
                                    // The blacklist was cleared above, so an unchanged file must
                                    // still put its words back. Skipping this branch would
                                    // silently drop every file-based keyword on each reload.
                                    if (newHash.equals(oldHash)) {
                                        // 文件未修改，只需把已加载的词维持在 blacklist 中
                                        List<String> existing = blacklistFileKeywords.get(fileName);
                                        if (existing != null && !existing.isEmpty()) {
                                            // blacklist 已清空，把文件中仍存在的旧词加回来
                                            List<String> currentFileWords = new ArrayList<>();
                                            // Only words that were recorded for this file and
                                            // still appear in it are re-added. A parse failure
                                            // here leaves currentFileWords empty, so nothing from
                                            // this file is restored on this pass.
                                            try {
                                                JsonArray arr = JsonParser.parseString(jsonContent).getAsJsonArray();
                                                for (JsonElement ae : arr) {
                                                    if (ae.isJsonPrimitive()) currentFileWords.add(ae.getAsString());
                                                }
                                            } catch (Exception ignored) {}
                                            for (String w : existing) {
                                                if (currentFileWords.contains(w)) blacklist.add(w);
                                            }
                                        }
                                    } else {
                                        // 文件已修改，重新加载
                                        List<String> newKeywords = new ArrayList<>();
                                        JsonArray blArray = JsonParser.parseString(jsonContent).getAsJsonArray();
                                        for (JsonElement el : blArray) {
                                            if (el.isJsonPrimitive()) newKeywords.add(el.getAsString());
                                        }
                                        // 先移除该文件旧词
                                        if (blacklistFileKeywords.containsKey(fileName)) {
                                            // The file's previous words come out before the new
                                            // list goes in. removeAll drops every occurrence of
                                            // each old word from the shared list.
                                            blacklist.removeAll(blacklistFileKeywords.get(fileName));
                                            plugin.getLogger().info("[AI聊天] 黑名单文件已更新: " + fileName + "（" + newKeywords.size() + " 个关键词）");
                                        } else {
                                            plugin.getLogger().info("[AI聊天] 已加载黑名单文件: " + fileName + "（" + newKeywords.size() + " 个关键词）");
                                        }
                                        // 再添加新词
                                        blacklist.addAll(newKeywords);
                                        // The keyword list and the hash are stored together so the
                                        // next reload can tell whether this file changed. They are
                                        // only updated after the new content parsed as a JSON
                                        // array.
                                        blacklistFileKeywords.put(fileName, newKeywords);
                                        blacklistFileHashes.put(fileName, newHash);
                                    }
                                } catch (Exception e) {
                                    plugin.getLogger().warning("[AI聊天] 加载黑名单文件失败: " + fileName + " - " + e.getMessage());
                                }
                            }
                            // 检测删除的文件：fileKeywords 中有但当前不存在的，移除其关键词
                            for (String oldFile : new HashSet<>(blacklistFileKeywords.keySet())) {
                                if (!currentFileNames.contains(oldFile)) {
                                    blacklist.removeAll(blacklistFileKeywords.get(oldFile));
                                    blacklistFileKeywords.remove(oldFile);
                                    blacklistFileHashes.remove(oldFile);
                                    plugin.getLogger().info("[AI聊天] 黑名单文件已移除: " + oldFile);
                                }
                            }
                        }
                    }
                    // 读取 互动指标
                    if (section2.has("互动指标")) {
                        JsonObject metricObj = section2.getAsJsonObject("互动指标");
                        if (metricObj.has("指标")) {
                            // A non-numeric 指标 is ignored and the previous metric is kept.
                            try { interactionMetric = metricObj.get("指标").getAsInt(); } catch (Exception ignored) {}
                        }
                    }
                    // 读取 联网模式
                    if (section2.has("联网模式")) {
                        JsonElement wlm = section2.get("联网模式");
                        if (wlm.isJsonObject()) {
                            JsonObject wlmObj = wlm.getAsJsonObject();
                            JsonElement typeEl = wlmObj.get("type");
                            if (typeEl != null && typeEl.isJsonPrimitive()) {
                                联网模式Type = typeEl.getAsString().trim();
                            }
                        }
                    }
                }
            }

            // Aliases are cleared even when no alias file exists, so removing the file removes all
            // aliases on the next load.
            aliasToFullModel.clear();
            // 优先读取「模型简写.txt」，兼容旧名「提示词.txt」
            File aliasFile2 = new File(openaiDir, "模型简写.txt");
            if (!aliasFile2.exists()) aliasFile2 = new File(openaiDir, "提示词.txt");
            if (aliasFile2.exists()) {
                List<String> lines = Files.readAllLines(aliasFile2.toPath(), StandardCharsets.UTF_8);
                for (String line : lines) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    if (line.contains("=")) {
                        // The limit of 2 splits only at the first "=", so "ds=a=b" gives alias
                        // "ds" and model "a=b". A later line with the same alias overwrites the
                        // earlier one.
                        String[] parts = line.split("=", 2);
                        String alias = parts[0].trim();
                        String fullModel = parts[1].trim();
                        if (!alias.isEmpty() && !fullModel.isEmpty()) {
                            aliasToFullModel.put(alias, fullModel);
                        }
                    }
                }
            }



            // 读取 issue.json
            if (issueFile.exists()) {
                try {
                    String issueText = Files.readString(issueFile.toPath(), StandardCharsets.UTF_8);
                    JsonElement el = JsonParser.parseString(issueText);
                    if (el.isJsonArray()) {
                        issueRecord = el.getAsJsonArray();
                    } else if (el.isJsonObject()) {
                        // 迁移旧格式 {内容:输出, ...} → 新格式 [{提问:{...}}]
                        issueRecord = new JsonArray();
                        // The object form maps question text to output. Each entry becomes one
                        // {"提问": {...}} block with empty person, time and model fields and status
                        // code 0.
                        for (Map.Entry<String, JsonElement> e : el.getAsJsonObject().entrySet()) {
                            JsonObject block = new JsonObject();
                            JsonObject inner = new JsonObject();
                            inner.addProperty("1. 互动人", "");
                            inner.addProperty("2. 内容", e.getKey());
                            inner.addProperty("3. 输出", e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : "");
                            inner.addProperty("4. 提问时间", "");
                            JsonObject modelInfo = new JsonObject();
                            modelInfo.addProperty("模型名字", "");
                            modelInfo.addProperty("供应商名字", "");
                            modelInfo.addProperty("状态码", 0);
                            inner.add("请求模型信息", modelInfo);
                            block.add("提问", inner);
                            issueRecord.add(block);
                        }
                        plugin.getLogger().info("[AI聊天] issue.json 已迁移为新数组格式");
                        // 写回新格式
                        Gson gson = new GsonBuilder().setPrettyPrinting().create();
                        // The migrated array is written to a temp file first and then moved over
                        // issue.json, so a failed write leaves the old file in place. The
                        // migration runs only once, because the result is an array.
                        File tmp = new File(issueFile.getParent(), "issue.tmp.json");
                        Files.write(tmp.toPath(), gson.toJson(issueRecord).getBytes(StandardCharsets.UTF_8));
                        Files.move(tmp.toPath(), issueFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("[AI聊天] 读取 issue.json 失败: " + e.getMessage());
                }
            }

            if (!quiet) plugin.getLogger().info("[AI聊天] 配置加载完成: " + modelEndpoints.size() + "个模型, " + aliasToFullModel.size() + "个别名, 黑名单" + blacklist.size() + "条");

        } catch (Exception e) {
            // Any exception ends the load part-way. Fields set before the failure keep their new
            // values, and the rest keep the values from the previous load.
            plugin.getLogger().warning("[AI聊天] 配置加载失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void copyResource(String resourcePath, File target) {
        try {
            InputStream is = plugin.getResource(resourcePath);
            // A resource missing from the plugin jar is skipped silently, and no file is created
            // for it.
            if (is == null) {
                return;
            }
            Files.copy(is, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            is.close();
        } catch (Exception e) {
            plugin.getLogger().warning("[AI聊天] 复制资源文件失败: " + resourcePath + " - " + e.getMessage());
        }
    }

}
