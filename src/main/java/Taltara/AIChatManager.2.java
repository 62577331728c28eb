package Taltara;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AIChatManager {

    private final Main plugin;

    static class ModelEndpoint {
        String baseUrl;
        String apiKey;
        String maxToken;
        String providerName;
        boolean isCustom;
    }

    private String defaultModelFull = "";
    private String defaultContextLength = "200000";

    /**
     * Clears every derived map and flag before rebuilding, so a reload never keeps entries from
     * suppliers that were removed. An entry with both baseurl and 供应商名字 is treated as custom, and
     * its own baseurl wins.
     */
    private void parseModelConfig(JsonObject modelConfig, boolean quiet) {
        modelEndpoints.clear();
        providerToModel.clear();
        defaultModelFull = "";
        hasDeepseekModel = false;
        deepseekApiKey = "";

        for (Map.Entry<String, JsonElement> entry : modelConfig.entrySet()) {
            String key = entry.getKey();
            if (!entry.getValue().isJsonObject()) {
                continue;
            }
            JsonObject supplierConfig = entry.getValue().getAsJsonObject();

            boolean isCustom = supplierConfig.has("baseurl");
            boolean isBuiltin = supplierConfig.has("供应商名字");

            if (!isCustom && !isBuiltin) {
                if (!quiet) plugin.getLogger().info("[AI聊天] 配置跳过[" + key + "]: 既无baseurl也无供应商名字");
                continue;
            }

            String apiKey = getStr(supplierConfig, "apikey");
            String maxToken = getStr(supplierConfig, "max_token");
            // max_token stays a string. A missing or empty value falls back to the default context
            // length.
            if (maxToken == null || maxToken.isEmpty()) maxToken = defaultContextLength;

            String baseUrl;
            if (isCustom) {
                baseUrl = getStr(supplierConfig, "baseurl");
            } else {
                String providerName = getStr(supplierConfig, "供应商名字");
                if (providerName == null || providerName.isEmpty()) {
                    if (!quiet) plugin.getLogger().info("[AI聊天] 配置跳过[" + key + "]: 内置供应商名字为空（模板占位，忽略）");
                    continue;
                }
                baseUrl = findProviderUrl(providerName);
                if (baseUrl == null || baseUrl.isEmpty()) {
                    if (!quiet) {
                        plugin.getLogger().warning("[AI聊天] 配置跳过[" + key + "]: 内置供应商 '" + providerName + "' 在 供应商.json 中找不到URL");
                        plugin.getLogger().warning("[AI聊天] 诊断: 请确认 供应商.json 中存在路径 '" + providerName + "'，且路径拼写完全正确");
                    }
                }
            }

            // A built-in whose URL lookup failed also lands here with an empty baseUrl and is
            // skipped.
            if (baseUrl == null || baseUrl.isEmpty() || apiKey == null || apiKey.isEmpty()) {
                // The key itself is masked so it never reaches the log
                if (!quiet) plugin.getLogger().warning("[AI聊天] 配置跳过[" + key + "]: baseUrl=" + baseUrl + ", apiKey="
                        + (apiKey == null || apiKey.isEmpty() ? apiKey : "***"));
                continue;
            }

            // Only the first DeepSeek endpoint's key is kept, so config order decides which key is
            // used for web search.
            if (deepseekApiKey.isEmpty() && baseUrl.contains("api.deepseek.com") && !apiKey.isEmpty()) {
                deepseekApiKey = apiKey;
                if (!quiet) plugin.getLogger().info("[AI聊天-Agent] 已提取 DeepSeek API key，联网搜索可用");
            }
            if (baseUrl.contains("api.deepseek.com")) {
                hasDeepseekModel = true;
            }

            ModelEndpoint endpoint = new ModelEndpoint();
            endpoint.baseUrl = baseUrl;
            endpoint.apiKey = apiKey;
            endpoint.maxToken = maxToken;
            endpoint.isCustom = isCustom;
            endpoint.providerName = isCustom ? "自定义" : getStr(supplierConfig, "供应商名字");

            if (supplierConfig.has("可用模型")) {
                JsonElement models = supplierConfig.get("可用模型");
                if (models.isJsonArray()) {
                    for (JsonElement modelEl : models.getAsJsonArray()) {
                        if (modelEl.isJsonPrimitive()) {
                            String modelName = modelEl.getAsString();
                            // A model listed by several suppliers ends up bound to the last one
                            // parsed.
                            modelEndpoints.put(modelName, endpoint);
                        }
                    }
                }
            }

            if (isBuiltin) {
                String providerName = getStr(supplierConfig, "供应商名字");
                if (providerName != null && !providerName.isEmpty()) {
                    String defaultUse = getStr(supplierConfig, "默认使用");
                    String firstModel = null;
                    if (defaultUse != null && !defaultUse.isEmpty()) {
                        firstModel = defaultUse;
                    } else if (supplierConfig.has("可用模型")) {
                        JsonElement models = supplierConfig.get("可用模型");
                        if (models.isJsonArray() && models.getAsJsonArray().size() > 0) {
                            firstModel = models.getAsJsonArray().get(0).getAsString();
                        }
                    }
                    if (firstModel != null) {
                        // A path such as "A/B" registers both "A" and "B" as aliases for the same
                        // first model. putIfAbsent lets the earliest supplier keep a shared name.
                        String[] segs = providerName.split("/");
                        for (int i = 0; i < segs.length; i++) {
                            String name = segs[i].trim();
                            if (!name.isEmpty()) {
                                providerToModel.putIfAbsent(name, firstModel);
                            }
                        }
                    }
                }
            }

            String defaultUse = getStr(supplierConfig, "默认使用");
            // The first non-empty 默认使用 across all suppliers, custom ones included, becomes the
            // target of the "ai" alias.
            if (defaultUse != null && !defaultUse.isEmpty() && defaultModelFull.isEmpty()) {
                defaultModelFull = defaultUse;
            }
        }
    }

    private String findProviderUrl(String providerPath) {
        if (providerPath == null || providerPath.isEmpty()) return null;
        String[] parts = providerPath.split("/");
        String first = parts[0].trim();

        if (providersConfig != null && providersConfig.has(first)) {
            // A single-segment path names the top-level entry itself
            if (parts.length == 1) return findUrlInObject(providersConfig, parts);
            String[] rest = Arrays.copyOfRange(parts, 1, parts.length);
            return findUrlInObject(providersConfig.getAsJsonObject(first), rest);
        }

        // If the first segment is not a top-level key, the whole path is tried under each
        // top-level object. The first URL found in iteration order is returned.
        if (providersConfig != null) {
            for (Map.Entry<String, JsonElement> entry : providersConfig.entrySet()) {
                if (entry.getValue().isJsonObject()) {
                    String url = findUrlInObject(entry.getValue().getAsJsonObject(), parts);
                    if (url != null) return url;
                }
            }
        }
        return null;
    }

    private static int indexOfWhitespace(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (Character.isWhitespace(s.charAt(i))) return i;
        }
        return -1;
    }

    /**
     * Lowercases the input and keeps runs of CJK ideographs or ASCII letters and digits.
     * Everything else separates tokens, so "GPT-4o 模型" yields gpt, 4o and 模型.
     */
    private List<String> extractTokens(String s) {
        List<String> tokens = new ArrayList<>();
        Matcher m = Pattern.compile("[\\u4e00-\\u9fa5]+|[a-zA-Z0-9]+").matcher(s.toLowerCase());
        while (m.find()) tokens.add(m.group());
        return tokens;
    }

    /**
     * Falls back through looser matches: exact, then case-insensitive, then token containment,
     * then separator-stripped substring. The first hit at the earliest tier wins.
     */
    private JsonElement getElementIgnoreCase(JsonObject obj, String key) {
        JsonElement el = obj.get(key);
        if (el != null) return el;
        String lower = key.toLowerCase();
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            if (entry.getKey().toLowerCase().equals(lower)) return entry.getValue();
        }
        // Every key token must appear inside some entry token. For example, "deep seek" matches
        // "DeepSeek-Chat", because "deep" and "seek" both occur in "deepseek".
        List<String> keyTokens = extractTokens(key);
        if (!keyTokens.isEmpty()) {
            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                List<String> entryTokens = extractTokens(entry.getKey());
                if (entryTokens.isEmpty()) continue;
                boolean allFound = true;
                for (String kt : keyTokens) {
                    boolean found = false;
                    for (String et : entryTokens) {
                        if (et.contains(kt)) { found = true; break; }
                    }
                    if (!found) { allFound = false; break; }
                }
                if (allFound) return entry.getValue();
            }
        }
        // Last resort: spaces, underscores and hyphens are stripped, and containment is tried in
        // both directions. An empty cleaned key matches whatever entry comes first.
        String keyClean = key.toLowerCase().replaceAll("[\\s_\\-]", "");
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            String entryClean = entry.getKey().toLowerCase().replaceAll("[\\s_\\-]", "");
            if (entryClean.contains(keyClean) || keyClean.contains(entryClean)) return entry.getValue();
        }
        return null;
    }

    /**
     * Depth-first search in entry order for the first string value that starts with "http".
     */
    private String findFirstUrlInObject(JsonObject obj) {
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            JsonElement el = entry.getValue();
            if (el.isJsonPrimitive()) {
                String val = el.getAsString();
                if (val != null && val.startsWith("http")) return val;
            } else if (el.isJsonObject()) {
                String url = findFirstUrlInObject(el.getAsJsonObject());
                if (url != null) return url;
            }
        }
        return null;
    }

    private String findUrlInObject(JsonObject obj, String[] parts) {
        JsonElement el = getElementIgnoreCase(obj, parts[0].trim());
        if (el == null) return null;
        // On the last segment a string value is returned as it stands, without the "http" check
        // applied to nested objects.
        if (parts.length == 1) {
            if (el.isJsonPrimitive()) return el.getAsString();
            else if (el.isJsonObject()) return findFirstUrlInObject(el.getAsJsonObject());
            return null;
        }
        if (el.isJsonObject()) {
            String[] rest = Arrays.copyOfRange(parts, 1, parts.length);
            return findUrlInObject(el.getAsJsonObject(), rest);
        }
        return null;
    }

    /**
     * Lookup order is exact model name, then alias, then provider name. "ai" returns itself when
     * no default model is set.
     */
    public String resolveModelAlias(String alias) {
        if (alias == null || alias.isEmpty()) return null;
        if ("ai".equalsIgnoreCase(alias) || "AI".equalsIgnoreCase(alias)) {
            return defaultModelFull.isEmpty() ? alias : defaultModelFull;
        }
        if (modelEndpoints.containsKey(alias)) return alias;
        if (aliasToFullModel.containsKey(alias)) return aliasToFullModel.get(alias);
        if (providerToModel.containsKey(alias)) return providerToModel.get(alias);
        return null;
    }

    public List<String> getAvailableModels() {
        // Insertion order puts "ai" first and drops duplicates shared between the three maps.
        LinkedHashSet<String> all = new LinkedHashSet<>();
        all.add("ai");
        all.addAll(aliasToFullModel.keySet());
        all.addAll(providerToModel.keySet());
        all.addAll(modelEndpoints.keySet());
        return new ArrayList<>(all);
    }

    private JsonObject providersConfig;

    private final Map<String, String> aliasToFullModel = new HashMap<>();

    private final Map<String, ModelEndpoint> modelEndpoints = new HashMap<>();

    private final Map<String, String> providerToModel = new HashMap<>();

    private String deepseekApiKey = "";
    private boolean hasDeepseekModel = false;
}
