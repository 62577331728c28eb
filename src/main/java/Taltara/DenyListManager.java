/*
 * Decides whether a player name is on a deny list, and adds names to that list. The list is a JSON
 * array of strings in deny.json under the plugin data folder. The constructor seeds the file if it
 * is absent. isDenied and isDeniedName call reload, which re-parses the file only when its
 * fingerprint differs from the last load, then filters the entries into a lower-case pattern set
 * that every lookup shares. addDeny refreshes that set to skip duplicates, re-reads the raw array
 * so that filtered-out entries survive, and rewrites the whole file, which the next lookup picks
 * up through the new fingerprint.
 */
package Taltara;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class DenyListManager {
    private final JavaPlugin plugin;
    private final File denyJson;

    // 缓存与指纹
    private Set<String> cachedPatterns = new HashSet<>(); // lower-case names/patterns, exclude Chinese
    /**
     * Starting empty guarantees that the first reload sees a change, because fingerprint never
     * returns an empty string.
     */
    private String loadedFp = "";
    private boolean loadedOnce = false;

    public DenyListManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.denyJson = new File(plugin.getDataFolder(), "用户协议/deny.json");
        // Runs at construction, so the data folder and a seed file exist before the first lookup.
        ensureDenyJsonExists();
    }

    // 判断玩家是否在拒签名单（纯玩家名；支持 * 通配）
    public boolean isDenied(Player p) {
        if (p == null) return false;
        // Every lookup reads the whole file to fingerprint it, so edits to deny.json take effect
        // on the next check.
        reload();
        String name = p.getName().toLowerCase(Locale.ROOT);
        for (String pat : cachedPatterns) {
            if (matches(name, pat)) return true;
        }
        return false;
    }

    // 按名字判断（null 视为空名）
    public boolean isDeniedName(String playerName) {
        reload();
        // A null name becomes the empty string. Empty entries are filtered out, so only a pattern
        // made of wildcards, such as "*", can match it.
        String name = playerName == null ? "" : playerName.toLowerCase(Locale.ROOT);
        for (String pat : cachedPatterns) {
            if (matches(name, pat)) return true;
        }
        return false;
    }

    /** 懒重载：文件指纹变化或首次调用时重新读取 */
    private void reload() {
        String fp = fingerprint(denyJson);
        boolean changed = !fp.equals(loadedFp);
        if (!changed && loadedOnce) return;

        // A missing or unparsable file yields an empty set here, so a broken file denies nobody
        // until it is readable again.
        this.cachedPatterns = filterPatterns(loadStringPatterns(denyJson));

        loadedFp = fp;
        loadedOnce = true;

        plugin.getLogger().info("[拒签名单] 懒重载完成：用户协议/deny.json，生效模式 " +
                cachedPatterns.size() + " 条（" + joinAll() + "）");
    }

    private String joinAll() {
        return String.join(", ", cachedPatterns);
    }

    /** 仅保留纯用户名/通配，去中文、空白、空项 */
    private Set<String> filterPatterns(Set<String> raw) {
        Set<String> clean = new HashSet<>();
        for (String p : raw) {
            if (p == null) continue;
            p = p.trim().toLowerCase(Locale.ROOT);
            if (p.isEmpty()) continue;
            // This is checked after trimming, so only inner spaces exclude an entry: " Bob "
            // becomes "bob", but "bob smith" is dropped.
            if (p.contains(" ")) continue;
            // This also drops the explanatory entry that ensureDenyJsonExists writes, because that
            // entry contains CJK characters.
            if (containsChinese(p)) continue;
            clean.add(p);
        }
        return clean;
    }

    private static boolean containsChinese(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Covers only the CJK Unified Ideographs block, U+4E00 to U+9FFF; other scripts and
            // CJK punctuation pass through.
            if (c >= 0x4E00 && c <= 0x9FFF) return true;
        }
        return false;
    }

    /** 读取“纯用户名/通配”名单（拒签名单）。文件不存在或内容不合法，返回空集合 */
    private Set<String> loadStringPatterns(File f) {
        Set<String> out = new HashSet<>();
        try {
            String txt = new String(Files.readAllBytes(Paths.get(f.getAbsolutePath())),
                    StandardCharsets.UTF_8).trim();
            if (txt.isEmpty()) return out;
            // Only a top-level array is read; any other JSON root leaves the set empty without a
            // warning.
            JsonElement root = JsonParser.parseString(txt);
            if (root.isJsonArray()) {
                for (JsonElement el : root.getAsJsonArray()) {
                    // Numbers and booleans are kept in their string form; nested arrays, objects
                    // and JSON null are skipped.
                    if (el != null && el.isJsonPrimitive()) out.add(el.getAsString());
                }
            }
        } catch (Exception ex) {
            plugin.getLogger().warning("[拒签名单] 读取 " + f.getName() + " 失败: " + ex.getMessage());
        }
        return out;
    }

    /** 名单匹配：玩家名必须小写化；支持 * 通配符；无*则精确、完全相等 */
    private static boolean matches(String name, String pattern) {
        if (name == null || pattern == null) return false;
        name = name.toLowerCase(Locale.ROOT);
        pattern = pattern.toLowerCase(Locale.ROOT);
        if (!pattern.contains("*")) return name.equals(pattern);
        // The -1 limit keeps trailing empty parts: "steve*" splits into ["steve", ""] and gives
        // \Qsteve\E.*\Q\E, which matches "steve" and "steve2".
        String[] parts = pattern.split("\\*", -1);
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) regex.append(".*");
            // Quoting keeps characters such as "." or "+" literal, so only "*" acts as a wildcard.
            regex.append(Pattern.quote(parts[i]));
        }
        // matches() requires the whole name to fit, so "*bob" matches "mrbob" but not "bobby".
        return Pattern.compile(regex.toString()).matcher(name).matches();
    }

    private String fingerprint(File f) {
        try {
            if (f == null || !f.exists()) return "missing";
            byte[] bytes = Files.readAllBytes(Paths.get(f.getAbsolutePath()));
            return f.length() + "B/" + Arrays.hashCode(bytes);
        } catch (Exception ex) {
            return "err:" + ex.getMessage();
        }
    }

    /** 追加写入玩家名到 用户协议/deny.json（自动归一化小写、每行一项的数组格式）
     *  写入后记录日志 */
    public void addDeny(String playerName, String reason) {
        if (playerName == null || playerName.isEmpty()) return;
        String entry = playerName.trim().toLowerCase(Locale.ROOT);
        if (entry.isEmpty()) return;

        reload(); // 先刷新再判断是否存在
        // Tests exact membership only, so a name already covered by a wildcard pattern is still
        // appended.
        if (cachedPatterns.contains(entry)) {
            plugin.getLogger().info("[拒签名单] " + entry + " 已存在于 用户协议/deny.json，跳过写入");
            return;
        }

        // 读原始 JSON；读取失败（如手改出语法错误）时不写回，以免覆盖原有条目
        List<String> existing = loadStringPatternsRaw(denyJson);
        if (existing == null) return;
        // The raw list still holds entries that filterPatterns drops, such as the seeded note, so
        // the rewrite keeps them.
        existing.add(entry);

        // 写回
        writeDenyJson(existing, reason);

        plugin.getLogger().info("[拒签名单] 玩家 " + entry + " 已写入 用户协议/deny.json（" + reason + "）");
    }

    // ===== JSON 读/写 =====
    private List<String> loadStringPatternsRaw(File f) {
        List<String> out = new ArrayList<>();
        try {
            // Unlike loadStringPatterns, a missing file is not an error here: it returns an empty
            // list, so addDeny creates the file holding just the new name.
            if (!f.exists()) return out;
            String txt = new String(Files.readAllBytes(Paths.get(f.getAbsolutePath())),
                    StandardCharsets.UTF_8).trim();
            if (txt.isEmpty()) return out;
            JsonElement root = JsonParser.parseString(txt);
            if (root.isJsonArray()) {
                for (JsonElement el : root.getAsJsonArray()) {
                    if (el != null && el.isJsonPrimitive()) out.add(el.getAsString());
                }
            }
        } catch (Exception ex) {
            plugin.getLogger().warning("[拒签名单] 读取 用户协议/deny.json 原始内容失败: " + ex.getMessage());
            // Returning null rather than an empty list tells addDeny not to write.
            return null;
        }
        return out;
    }

    private void writeDenyJson(List<String> values, String reason) {
        try {
            File parent = denyJson.getParentFile();
            if (!parent.exists()) parent.mkdirs();
            // 以数组形式输出，每行一项，字符串由 Gson 转义
            StringBuilder sb = new StringBuilder();
            sb.append("[\n");
            Gson gson = new Gson();
            for (int i = 0; i < values.size(); i++) {
                // toJson on a String gives a quoted, escaped JSON literal, and commas go after
                // every item but the last. Two values "a" and "b" produce "[", then "a", and "b"
                // on separate lines, then "]".
                sb.append("  ").append(gson.toJson(values.get(i)));
                if (i < values.size() - 1) sb.append(",");
                sb.append("\n");
            }
            sb.append("]");
            // Overwrites the whole file; on success the changed fingerprint makes the next lookup
            // reload.
            Files.write(denyJson.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            plugin.getLogger().severe("[拒签名单] 写入 用户协议/deny.json 失败: " + ex.getMessage());
        }
    }

    private void ensureDenyJsonExists() {
        File parent = denyJson.getParentFile();
        if (!parent.exists()) parent.mkdirs();
        if (!denyJson.exists()) {
            try {
                Files.write(denyJson.toPath(),
                        "[\n  \"说明：本文件只列用户协议拒签名单（纯用户名或 * 通配模式，全小写）；含中文的条目会被忽略。\"\n]".getBytes(StandardCharsets.UTF_8));
                plugin.getLogger().info("[拒签名单] 已创建空的 用户协议/deny.json");
            } catch (IOException ex) {
                plugin.getLogger().warning("[拒签名单] 创建 用户协议/deny.json 失败: " + ex.getMessage());
            }
        }
    }
}
