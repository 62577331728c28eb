package Taltara;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public class AIChatManager {
    private final Main plugin;

    static class ModelEndpoint {
        String baseUrl;
        String apiKey;
        String maxToken;
        boolean isCustom;
        String providerName;          // 供应商名字
    }
    private final Map<String, ModelEndpoint> modelEndpoints = new HashMap<>();

    /**
     * Iteration over this list works on a snapshot, so matchBlacklistKeyword does not throw
     * ConcurrentModificationException while a reload adds or removes words.
     */
    private final List<String> blacklist = new CopyOnWriteArrayList<>();
    // 每个黑名单文件名对应其加载的关键词
    private final Map<String, List<String>> blacklistFileKeywords = new HashMap<>();
    // 记录每个黑名单文件的 CRC32，用于增量加载判断文件是否被修改
    private final Map<String, String> blacklistFileHashes = new HashMap<>();
    // 对话留档
    private JsonArray issueRecord = new JsonArray();
    private File issueFile = null;
    private String deepseekApiKey = "";
    private boolean hasDeepseekModel = false;

    public String matchBlacklistKeyword(String content) {
        // 空输入不触发黑名单，直接放行
        if (content == null || content.isEmpty()) return null;
        String lower = content.toLowerCase(Locale.ROOT);

        List<String> httpFileWords = blacklistFileKeywords.get("http.json");

        // Returns the first keyword that hits, in list order, so the returned word depends on load
        // order.
        for (String kw : blacklist) {
            if (kw == null || kw.isEmpty()) continue;

            // http.json 中的纯数字关键词单独处理，只在作为独立代码出现时命中
            if (httpFileWords != null && httpFileWords.contains(kw) && kw.matches("\\d+")) {
                if (isStandaloneCode(lower, kw)) return kw;
                continue;
            }

            // 白名单上下文：跳过此关键词
            if (isBlacklistWhitelistedContext(content, lower, kw)) continue;

            if (isAscii(kw)) {
                // 英文/ID 关键词：剥离空白/下划线/短横/点后再比对，防止用分隔符绕过过滤
                String normContent = lower.replaceAll("[\\s_\\-.]+", "");
                String normKw = kw.toLowerCase(Locale.ROOT).replaceAll("[\\s_\\-.]+", "");
                if (normContent.contains(normKw)) return kw;
            } else if (content.contains(kw)) {
                return kw;
            } else if (kw.length() >= 2 && content.contains(kw.substring(0, 2))) {
                // 非 ASCII 关键词：前两个字命中即视为命中
                return kw;
            }
        }
        return null;
    }

    /**
     * 判断当前命中的黑名单关键词是否应该放行。
     * 集中处理所有白名单规则，避免 matchBlacklistKeyword 逻辑膨胀。
     */
    private static boolean isBlacklistWhitelistedContext(String content, String lower, String kw) {
        // Patterns are built from the lowercased keyword because they are matched against the
        // lowercased text.
        String lk = kw.toLowerCase(Locale.ROOT);
        // 1. 游戏版本号上下文
        if (isGameVersionWhitelisted(lower, lk)) return true;
        // 2. 基岩版本上下文
        if ("基岩".equals(kw) && isBedrockGameVersion(lower)) return true;
        // 3. 出处描述（"从基岩网搜到的"等）
        if (isSourceMention(lower, lk)) return true;
        // 4. MC 原生实体/机制名称
        if (isMcNativeEntity(kw)) return true;
        return false;
    }

    /**
     * 判断黑名单关键词本身是否为 Minecraft 原生词汇，这类词不应被拦截。
     */
    private static boolean isMcNativeEntity(String kw) {
        if (kw == null) return false;
        // The keyword is trimmed and matched exactly, so these words pass whatever text surrounds
        // them.
        String k = kw.trim();
        return switch (k) {
            case "红石", "末影", "黑曜石", "烈焰", "潜影", "苦力怕", "末影龙",
                 "下界", "末地", "附魔", "药水", "刷怪箱", "林地府邸", "雪屋",
                 "僵尸", "骷髅", "蜘蛛", "蜜蜂", "海豚", "乌龟", "音符盒",
                 "袭击", "袭击事件" -> true;
            default -> false;
        };
    }

    /**
     * 检测"X网搜到""在X网上""X上的视频""X的教程"等出处描述。
     */
    private static boolean isSourceMention(String lower, String lk) {
        // The quoted keyword is taken literally, so "网?" makes only "网" optional. "从基岩搜到" and
        // "从基岩网搜到" both match.
        String escaped = Pattern.quote(lk);
        String[] sourcePatterns = {
            "从" + escaped + "网?搜到",   // 从基岩网搜到 / 从基岩搜到
            "在" + escaped + "网上",       // 在基岩网上
            "在" + escaped + "上",         // 在基岩上
            escaped + "上的视频",           // 基岩上的视频
            escaped + "上的教程",           // 基岩上的教程
            escaped + "的教程",             // 基岩的教程
            "查" + escaped + "的",          // 查基岩的
            "看" + escaped + "的",          // 看基岩的
        };
        for (String p : sourcePatterns) {
            try {
                if (Pattern.compile(p).matcher(lower).find()) return true;
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    public boolean isBlacklisted(String content) {
        return matchBlacklistKeyword(content) != null;
    }

    private boolean isAscii(String s) {
        for (int i = 0; i < s.length(); i++) {
            // Any char above 127 counts as non-ASCII, including accented Latin letters.
            if (s.charAt(i) > 127) return false;
        }
        return true;
    }

    private String crc32(String content) {
        CRC32 crc = new CRC32();
        crc.update(content.getBytes(StandardCharsets.UTF_8));
        // No zero padding. The result is only compared for equality with earlier hashes of the
        // same file.
        return Long.toHexString(crc.getValue());
    }

    /**
     * 从路径加载黑名单 JSON 文件（字符串数组格式）；路径为目录时加载其中所有 .json 文件。
     *
     * <p>日志说明：
     * <ul>
     *   <li>路径越界、路径不存在、读取/解析失败用 Warning 提示。</li>
     *   <li>首次加载、更新重载、内容清空写普通日志。</li>
     *   <li>内容未变(CRC32 一致)时不写日志。</li>
     * </ul>
     */
    private void loadBlacklistFromPath(String rawPath) {
        if (rawPath == null || rawPath.isEmpty()) return;
        String relPath = rawPath.replace('\\', '/');
        File baseDir;
        // A leading "/" resolves against the data folder, a leading "." or "./" against its openai
        // subfolder, and anything else against the data folder.
        if (relPath.startsWith("/")) {
            relPath = relPath.substring(1);
            baseDir = plugin.getDataFolder();
        } else if (relPath.startsWith("./") || relPath.startsWith(".")) {
            baseDir = new File(plugin.getDataFolder(), "openai");
            if (relPath.startsWith("./")) relPath = relPath.substring(2);
            else if (relPath.startsWith(".")) relPath = relPath.substring(1);
            if (relPath.startsWith("/")) relPath = relPath.substring(1);
        } else {
            baseDir = plugin.getDataFolder();
        }
        File pluginDir = plugin.getDataFolder();
        File resolved = new File(baseDir, relPath);
        String pluginAbs = pluginDir.getAbsoluteFile().toPath().normalize().toString();
        String resolvedAbs = resolved.getAbsoluteFile().toPath().normalize().toString();
        // The separator is appended so that a sibling such as "<data>2" is not taken as inside
        // "<data>".
        if (!resolvedAbs.equals(pluginAbs) && !resolvedAbs.startsWith(pluginAbs + File.separator)) {
            plugin.getLogger().warning("[AI聊天] 黑名单路径越界，拒绝加载: " + rawPath);
            return;
        }
        if (!resolved.exists()) {
            plugin.getLogger().warning("[AI聊天] 黑名单路径不存在，跳过: " + rawPath + " → 解析为: " + resolved.getAbsolutePath());
            return;
        }
        try {
            int totalCount = 0;
            List<File> targetFiles = new ArrayList<>();
            if (resolved.isDirectory()) {
                // Only the top level of the directory is scanned, and only names ending in
                // ".json".
                File[] jsonFiles = resolved.listFiles((dir, name) -> name.endsWith(".json"));
                if (jsonFiles != null) targetFiles.addAll(Arrays.asList(jsonFiles));
            } else {
                targetFiles.add(resolved);
            }
            for (File jsonFile : targetFiles) {
                // State is keyed by file name alone, so files with the same name in different
                // directories share one entry.
                String fileName = jsonFile.getName();
                String content = Files.readString(jsonFile.toPath(), StandardCharsets.UTF_8);
                // 内容为空(空白/仅空格/仅换行)：移除此文件之前加载的词
                if (content.strip().isEmpty()) {
                    if (blacklistFileKeywords.containsKey(fileName)) {
                        blacklist.removeAll(blacklistFileKeywords.get(fileName));
                        blacklistFileKeywords.remove(fileName);
                        blacklistFileHashes.remove(fileName);
                        plugin.getLogger().info("[AI聊天] 黑名单文件内容已清空(空白)，移除旧词: " + fileName);
                    }
                    continue;
                }
                // 计算 CRC32 用于判断文件内容是否变更
                String newHash = crc32(content);
                String oldHash = blacklistFileHashes.get(fileName);
                if (newHash.equals(oldHash)) {
                    // 内容未变：确保此文件的词始终在当前 blacklist 中
                    List<String> existing = blacklistFileKeywords.get(fileName);
                    // Skips reparsing, but puts back any of this file's words that are missing
                    // from blacklist.
                    if (existing != null && !existing.isEmpty()
                            && !blacklist.containsAll(existing)) {
                        blacklist.addAll(existing);
                    }
                    continue;
                }
                List<String> newKeywords = new ArrayList<>();
                // A parse error here jumps to the catch, and later files in the directory are not
                // loaded. Files handled before it keep their new words.
                JsonArray arr = JsonParser.parseString(content).getAsJsonArray();
                for (JsonElement el : arr) {
                    // Objects and arrays inside the array are skipped. Numbers and booleans are
                    // stored as their string form.
                    if (el.isJsonPrimitive()) {
                        newKeywords.add(el.getAsString());
                    }
                }
                // 如果已加载过该文件，先移除旧词再添加新词
                if (blacklistFileKeywords.containsKey(fileName)) {
                    blacklist.removeAll(blacklistFileKeywords.get(fileName));
                    plugin.getLogger().info("[AI聊天] 黑名单文件已更新: " + fileName + "（" + newKeywords.size() + " 个关键词）");
                } else {
                    plugin.getLogger().info("[AI聊天] 已加载黑名单文件: " + fileName + "（" + newKeywords.size() + " 个关键词）");
                }
                blacklist.addAll(newKeywords);
                blacklistFileKeywords.put(fileName, newKeywords);
                blacklistFileHashes.put(fileName, newHash);
                totalCount += newKeywords.size();
            }
            // Counts only files that were parsed in this call, so a reload with no changes writes
            // no summary.
            if (totalCount > 0) {
                plugin.getLogger().info("[AI聊天] 已从路径加载黑名单: " + rawPath + "（" + totalCount + " 个关键词）");
            }
        } catch (Exception e) {
            plugin.getLogger().warning("[AI聊天] 加载黑名单路径失败: " + rawPath + " - " + e.getMessage());
        }
    }

    /**
     * 记录一次对话到留档文件。
     *
     * @param question  用户问题
     * @param answer    模型回复
     * @param playerName 提问玩家名
     * @param modelFull  模型全名
     * @param statusCode 状态码
     * @param errorInfo  错误信息（可为空）
     */
    private void recordIssue(String question, String answer, String playerName,
                              String modelFull, int statusCode, String errorInfo) {
        // Recording is off until issueFile is set.
        if (issueFile == null) return;
        try {
            JsonObject block = new JsonObject();
            JsonObject inner = new JsonObject();
            inner.addProperty("1. 互动人", playerName);
            inner.addProperty("2. 内容", question);
            inner.addProperty("3. 输出", answer);
            inner.addProperty("4. 提问时间", LocalDateTime.now().toString());
            JsonObject modelInfo = new JsonObject();
            modelInfo.addProperty("模型名字", modelFull);
            ModelEndpoint ep = modelEndpoints.get(modelFull);
            modelInfo.addProperty("供应商名字", resolveProviderName(modelFull));
            if (ep != null && ep.baseUrl != null && !ep.baseUrl.isEmpty()) {
                modelInfo.addProperty("请求地址", ep.baseUrl);
            }
            modelInfo.addProperty("状态码", statusCode);
            if (errorInfo != null && !errorInfo.isEmpty()) {
                modelInfo.addProperty("错误信息", errorInfo);
            }
            inner.add("请求模型信息", modelInfo);
            block.add("提问", inner);
            // The block stays in memory even if the write below fails, so the next successful
            // write includes it.
            issueRecord.add(block);
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            // 先写临时文件，再替换目标文件
            File tmp = new File(issueFile.getParent(), "issue.tmp.json");
            Files.write(tmp.toPath(), gson.toJson(issueRecord).getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), issueFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            plugin.getLogger().warning("[AI聊天] 对话留档失败: " + e.getMessage());
        }
    }

    private String resolveProviderName(String modelFull) {
        if (modelFull == null) return "";
        ModelEndpoint ep = modelEndpoints.get(modelFull);
        return (ep != null && ep.providerName != null) ? ep.providerName : "";
    }

    private String 联网模式Type = "";

    /**
     * 获取用于联网搜索的 API Key。
     * 优先级：DeepSeek 模型 key > 联网模式配置值（独立 sk-key）> 空。
     */
    private String resolveSearchApiKey() {
        // 1. 已有 DeepSeek 模型，直接用它的 key
        if (hasDeepseekModel) return deepseekApiKey;
        // 2. 独立提供的 sk-key
        String type = 联网模式Type.trim();
        // A bare "sk-" is rejected because it is too short.
        if (type.startsWith("sk-") && type.length() > 3) return type;
        // 3. 无可用 key
        return "";
    }

    /** 读取字符串字段：精确匹配失败时忽略大小写再查找；缺失、null 或非基本类型时返回空串。 */
    private String getStr(JsonObject obj, String key) {
        if (obj == null) return "";
        JsonElement el = obj.get(key);
        // Falls back to the first case-insensitive match, in entry order, only when no key matches
        // exactly.
        if (el == null) {
            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(key)) {
                    el = entry.getValue();
                    break;
                }
            }
        }
        if (el == null || el.isJsonNull()) return "";
        return el.isJsonPrimitive() ? el.getAsString() : "";
    }

    public void onEnable() {
        // Loading quiz questions comes before starting its reload scheduler.
        startAutoChatScheduler();
        startHotReloadScheduler();
        loadQuizQuestions();
        startQuizReloadScheduler();
    }

    public void onDisable() {
        stopAutoChatScheduler();
        stopHotReloadScheduler();
        stopQuizReloadScheduler();
    }
}
