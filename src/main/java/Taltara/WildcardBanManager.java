/*
 * Keeps a JSON list of wildcard name bans under the plugin data folder and ties it to the server's
 * name ban list. guardWildcardBan turns a ban command whose target contains * into a JSON record
 * plus a Minecraft ban on the primary name. The pardon listeners strip any namespace, find the
 * primary and hand it to pardonWildcardBan. isWildcardBanned and pruneExpired call reload, which
 * rebuilds two in-memory sets only when a fingerprint of this file and banned-players.json
 * changes. During that rebuild, records whose primary is no longer in the server ban list are
 * dropped, so the Minecraft list decides whether a record survives.
 */
package Taltara;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * 通配封禁管理器
 *
 * 职责：
 * 1. 解析 /ban 命令，对含 * 的通配用户名写入 ban/通配封禁.json，并把主号同步进 MC 封禁
 * 2. 每次查询前懒重载（比对文件大小+哈希）
 * 3. isWildcardBanned(Player) 判定玩家是否被通配封禁
 * 4. 监听 /pardon，清理对应主号的 MC 封禁与通配封禁记录
 *
 * 通配封禁 JSON 格式（对象数组）：
 * [
 *   {
 *     "time": "yyyy年MM月dd日 HH点mm分",
 *     "user": "Name_*",
 *     "msg": "封禁理由",
 *     "source": "console",
 *     "starttime": "yyyy年MM月dd日 HH点mm分",  // 与 time 相同
 *     "endtime": 0  // 0=永封
 *   },
 *   ...
 * ]
 *
 * 主号规则：通配 "Name_*" → 主号 "Name"
 */
public class WildcardBanManager implements Listener {

    /**
     * Resolved against the plugin data folder in the constructor, so the file sits in a ban
     * subfolder there, not in the server root.
     */
    private static final String WILDCARD_BAN_FILE = "ban/通配封禁.json";

    private final JavaPlugin plugin;
    private final File jsonFile;
    /**
     * Used only by writeRaw, to serialise each entry onto a single line.
     */
    private final Gson gson = new Gson();

    /** 缓存：小写通配模式（含 *） */
    private final Set<String> cachedPatterns = new HashSet<>();
    /** 缓存：主号精确名列表（小写） */
    private final Set<String> cachedExactNames = new HashSet<>();
    /** 上次读取的文件指纹（size+hash），用于懒重载 */
    private String cachedFingerprint = "";
    /**
     * Forces the first reload to run. After that, setting cachedFingerprint to the empty string
     * also forces one, because fingerprint() never returns an empty string (it gives "missing", an
     * "err:" text or a size/hash string).
     */
    private boolean loadedOnce = false;

    public WildcardBanManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.jsonFile = new File(plugin.getDataFolder(), WILDCARD_BAN_FILE);
        // Creating the "[]" template here means loadRaw and fingerprint find a file from the first
        // query on; an existing file is left untouched.
        ensureJsonExists();
    }

    // ─────────────────────────────────────────────
    //  /pardon 监听：解除主号时一并清理通配封禁
    // ─────────────────────────────────────────────

    /**
     * 监听 /pardon 命令（玩家 + 控制台）。
     *
     * 主号 unban 时一并清理：
     *  - MC 名字封禁中的主号与历史脏名「主号_」
     *  - 通配封禁.json 中该主号的记录
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPlayerPardon(PlayerCommandPreprocessEvent e) {
        if (e.isCancelled()) return;
        if (!e.getPlayer().hasPermission("minecraft.command.pardon")) return; // 无 pardon 权限：不清理，交由服务器拒绝
        String msg = e.getMessage().trim();
        // Only slash-prefixed messages count, so "/pardon Foo" reaches handlePardon as "pardon
        // Foo".
        if (msg.isEmpty() || msg.charAt(0) != '/') return;
        // This handler never cancels the event, so the command still goes on to the server after
        // the cleanup.
        handlePardon(msg.substring(1));
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onConsolePardon(ServerCommandEvent e) {
        if (e.isCancelled()) return;
        // Console commands arrive without a leading slash, so the trimmed text is passed as is.
        handlePardon(e.getCommand().trim());
    }

    /**
     * Shared by both listeners. It acts only on the pardon command and only on its first argument.
     */
    private void handlePardon(String raw) {
        if (raw == null) return;
        String lower = raw.toLowerCase(Locale.ROOT);
        // Strips the 10-character "minecraft:" namespace from both copies, so "minecraft:pardon
        // Foo" is treated like "pardon Foo". raw keeps its case for the target name.
        if (lower.startsWith("minecraft:")) {
            raw = raw.substring(10);
            lower = lower.substring(10);
        }
        // Requires the whole word, so "pardonx Foo" is rejected. A bare "pardon" passes here but
        // then stops at the length check.
        if (!(lower.equals("pardon") || lower.startsWith("pardon "))) return;

        String[] parts = raw.trim().split("\\s+");
        if (parts.length < 2) return;
        String target = parts[1];
        // Works for both forms: "Foo" gives "Foo" and "Foo_*" gives "Foo". A target such as "__*"
        // gives an empty primary and is ignored.
        String primary = primaryOf(target);
        if (primary.isEmpty()) return;

        plugin.getLogger().fine("[通配封禁] pardon 监听命中 /pardon " + target
                + " → 主号 " + primary + "，开始清理通配封禁");
        pardonWildcardBan(primary, "pardon 监听自动清理");
    }

    /**
     * 拦截 ban 命令中含 * 的目标（ban-ip / banip 走服务器自己的 IP 封禁列表，不拦截）。
     *
     * @param sender 命令执行者（玩家 / 控制台）
     * @param rawCommand 完整命令（不含前导 /）
     * @return true = 已处理（取消后续 Bukkit 默认行为），false = 非通配封禁命令
     */
    public boolean guardWildcardBan(CommandSender sender, String rawCommand) {
        if (rawCommand == null) return false;
        String lower = rawCommand.toLowerCase(Locale.ROOT);
        // Same namespace stripping as handlePardon: "minecraft:ban Foo_* x" becomes "ban Foo_* x",
        // and parts is split from the stripped text.
        if (lower.startsWith("minecraft:")) {
            rawCommand = rawCommand.substring(10);
            lower = lower.substring(10);
        }

        String[] parts = rawCommand.trim().split("\\s+");
        if (parts.length < 2) return false;
        // Only the word ban followed by a space or by nothing counts, so ban-ip and banip never
        // reach the wildcard path. Both flags test the lowercase copy.
        boolean isNameBan = "ban".equals(lower) || lower.startsWith("ban ");
        boolean isIpBan = "ban-ip".equals(lower) || lower.startsWith("ban-ip ") || "banip".equals(lower) || lower.startsWith("banip ");
        if (!isNameBan || isIpBan) return false; // IP 封禁交由服务器 IP 封禁列表处理

        String target = parts[1];
        // Returning false here leaves the command to the normal ban handling.
        if (!target.contains("*")) return false; // 非通配，放行走 Bukkit 默认
        if (!sender.hasPermission("minecraft.command.ban")) return false; // 无 ban 权限，交由服务器拒绝

        // 解析 reason
        String msg = parts.length > 2 ? String.join(" ", Arrays.copyOfRange(parts, 2, parts.length)) : "";

        // 写入 ban/通配封禁.json（每次追加一条，记录执行者）
        recordWildcardBan(target, msg, sender.getName());

        // The record is already written before the Minecraft ban is placed. reload only runs at
        // the next query, and it keeps a pattern record only while its primary is banned in
        // Minecraft. If banInMinecraft fails, that next rebuild drops the record.
        String primary = primaryOf(target);

        // 主号同步封进 MC
        if (!primary.isEmpty() && !primary.equals("*")) {
            // Skipped for an empty primary (target "__*") or a bare "*", so no Minecraft ban is
            // placed for those.
            banInMinecraft(primary, target, msg);
        }

        // A blank reason is shown as the same default text that banInMinecraft stores.
        String displayReason = (msg == null || msg.trim().isEmpty()) ? "违反服务器规则" : msg.trim();
        sender.sendMessage("§6§l[封禁] §f已封禁 §e" + primary + "§f 及其所有小号，封禁理由：§e" + displayReason);
        return true;
    }

    // ─────────────────────────────────────────────
    //  查询：判定 Player 是否被通配封禁
    // ─────────────────────────────────────────────

    public boolean isWildcardBanned(Player p) {
        if (p == null) return false;
        // Refreshes both caches first; reload returns at once when the fingerprint is unchanged.
        reload();

        // Lowercased because both caches store lowercase entries.
        String name = p.getName().toLowerCase(Locale.ROOT);

        // 1) 通配模式匹配（含 * 的条目）
        for (String pattern : cachedPatterns) {
            // Example: cached pattern "steve_*" matches "steve_2" but not "steve"; the plain name
            // is caught by the exact set below.
            if (matches(name, pattern)) {
                return true;
            }
        }
        // 2) 主号精确名匹配
        for (String exact : cachedExactNames) {
            // The exact set holds the primary of every live pattern plus any non-wildcard record
            // still banned in Minecraft.
            if (name.equals(exact)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 通配 target 的主号规则：取首个 * 之前的子串，去掉末尾的 _／.／-。
     * 不含 * 或 * 在首位时返回 trim 后的原串。
     *
     * 只去末尾，不动中间。
     */
    static String primaryOf(String target) {
        // Traced examples: "Name_*" has star 5 and prefix "Name_", whose trailing _ is removed to
        // give "Name". "a-_.*" gives "a". "__*" gives "" once every separator is stripped. "*abc"
        // has star 0 and comes back whole as "*abc".
        if (target == null) return "";
        int star = target.indexOf('*');
        if (star <= 0) return target.trim();
        String prefix = target.substring(0, star).trim();
        while (!prefix.isEmpty()) {
            char last = prefix.charAt(prefix.length() - 1);
            if (last == '_' || last == '.' || last == '-') {
                prefix = prefix.substring(0, prefix.length() - 1);
            } else {
                break;
            }
        }
        return prefix;
    }

    // ─────────────────────────────────────────────
    //  内部：懒重载 / JSON IO / MC 同步
    // ─────────────────────────────────────────────

    /**
     * 懒重载：
     *  - 指纹未变则跳过
     *  - 重建通配模式 / 主号精确名缓存
     *  - 主号在 MC 中已不在封禁的记录从 JSON 中清掉（不补 ban）
     *  - 仍在封禁的主号顺带修正旧版封禁理由
     */
    private void reload() {
        // The fingerprint is taken before any write below. When this pass removes records, the
        // file no longer matches it, so the next call rebuilds once more.
        String fp = fingerprint();
        if (loadedOnce && fp.equals(cachedFingerprint)) {
            return; // 文件没变，跳过重载
        }

        // Caches are cleared before reading, so a failed or empty read leaves both sets empty.
        cachedPatterns.clear();
        cachedExactNames.clear();

        List<JsonElement> entries = loadRaw();

        // 收集 JSON 中出现的主号
        Set<String> primariesInJson = new HashSet<>();
        for (JsonElement el : entries) {
            if (el == null || !el.isJsonObject()) continue;
            JsonObject obj = el.getAsJsonObject();
            String user = str(obj, "user");
            if (user.isEmpty()) continue;
            String p = primaryOf(user);
            if (!p.isEmpty()) primariesInJson.add(p.toLowerCase(Locale.ROOT));
        }

        List<JsonElement> kept = new ArrayList<>();
        int removed = 0;

        for (JsonElement el : entries) {
            // Null and non-object elements are carried over unchanged, so a rewrite keeps them.
            if (el == null || !el.isJsonObject()) {
                kept.add(el);
                continue;
            }
            JsonObject obj = el.getAsJsonObject();

            String user = str(obj, "user");
            if (user.isEmpty()) {
                kept.add(el); // 无 user 字段的条目原样保留
                continue;
            }

            String primary = primaryOf(user);
            boolean isPattern = user.contains("*");
            if (isPattern) {
                // 通配条目：MC 中主号已不在封禁（已被 unban）才清理
                if (!primary.isEmpty()) {
                    String pl = primary.toLowerCase(Locale.ROOT);
                    // A failed ban-list lookup also counts as not banned here, so the record is
                    // dropped along with the primary_ cleanup.
                    if (!mcHasBan(pl)) {
                        cleanUpOnUnban(primary);
                        removed++;
                        continue;
                    }
                    // Both the pattern and its primary are cached: the primary is matched exactly
                    // and the pattern catches alternate names.
                    cachedPatterns.add(user.toLowerCase(Locale.ROOT));
                    cachedExactNames.add(pl);
                    // Runs on every rebuild for each live pattern. It changes nothing unless the
                    // current ban reason carries one of the old markers.
                    fixLegacyReason(primary);
                } else {
                    // user 里有 * 但取不出主号（如全是 *）→ 仅作通配模式保留
                    cachedPatterns.add(user.toLowerCase(Locale.ROOT));
                }
            } else {
                // 主号精确名：MC 已 ban → 登记；无 MC 记录 → 已被 unban，清掉
                if (mcHasBan(user.toLowerCase(Locale.ROOT))) {
                    // Non-wildcard records survive only while Minecraft still bans that exact
                    // name.
                    cachedExactNames.add(user.toLowerCase(Locale.ROOT));
                } else {
                    removed++;
                    continue;
                }
            }
            kept.add(el);
        }

        // The file is rewritten only when something was dropped, so an unchanged rebuild never
        // writes to disk.
        if (removed > 0) {
            writeRaw(kept);
            plugin.getLogger().info("[通配封禁] 随 MC 同步清理 " + removed + " 条记录（主号已 unban，绝不补 ban）");
        }
        cachedFingerprint = fp;
        loadedOnce = true;
        plugin.getLogger().fine("[通配封禁] 懒重载完成：通配模式 " + cachedPatterns.size() + " 条，主号精确名单 " + cachedExactNames.size() + " 条");
    }

    /**
     * 主号已被 unban 时，顺带解除历史脏名「主号_」的 MC 封禁。
     */
    private void cleanUpOnUnban(String primary) {
        try {
            org.bukkit.BanList bl = Bukkit.getBanList(org.bukkit.BanList.Type.NAME);
            // For primary "Name" this checks "Name_". The primary itself is left alone because
            // reload calls this only after Minecraft has stopped banning it.
            String wrong = primary + "_";
            if (bl.getBanEntry(wrong) != null) {
                bl.pardon(wrong);
                plugin.getLogger().info("[通配封禁] pardon 同步清理：unban 历史脏名 " + wrong + "（主号 " + primary + " 已被 unban，不补 ban）");
            }
        } catch (Exception ex) {
            plugin.getLogger().warning("[通配封禁] pardon 清理脏名失败（主号 " + primary + "）: " + ex.getMessage());
        }
    }

    /**
     * 修正旧版封禁理由。
     *
     * 理由含「通配」「Taltara」或「*」时视为旧版残留：取冒号之后的文案作为新理由
     * （取不到则用默认文案），以新理由按原到期时间重新封禁主号（永封仍为永封）。
     */
    private void fixLegacyReason(String primary) {
        try {
            org.bukkit.BanList bl = Bukkit.getBanList(org.bukkit.BanList.Type.NAME);
            org.bukkit.BanEntry<?> entry = bl.getBanEntry(primary);
            if (entry == null) return;
            String reason = entry.getReason();
            if (reason == null) return;

            // A reason containing any of the three markers is treated as old; any other reason
            // returns without touching the ban.
            boolean dirty = reason.contains("通配") || reason.contains("Taltara") || reason.contains("*");
            if (!dirty) return;

            // 取全角或半角冒号之后的文案；取不到（无冒号 / 冒号后为空）就用默认文案兜底
            String newReason = "违反服务器规则";
            // The full-width colon is tried first, then the ASCII one. Example: "Taltara:
            // griefing" has its colon at 7 and yields "griefing". A colon at index 0 or at the
            // very end keeps the default text.
            int colon = reason.indexOf('：');
            if (colon < 0) colon = reason.indexOf(':');
            if (colon > 0 && colon + 1 < reason.length()) {
                String tail = reason.substring(colon + 1).trim();
                if (!tail.isEmpty()) newReason = tail;
            }

            // 先解除再以新理由重新封禁
            bl.pardon(primary);
            bl.addBan(primary, newReason, entry.getExpiration() == null ? null : entry.getExpiration().toInstant(), "Taltara");
            plugin.getLogger().info("[通配封禁] 重写历史脏 reason：主号 " + primary + "「" + reason + "」→「" + newReason + "」");
        } catch (Exception ex) {
            plugin.getLogger().warning("[通配封禁] 重写历史 reason 失败（主号 " + primary + "）: " + ex.getMessage());
        }
    }

    /**
     * 检测 MC 名字封禁列表中是否已有此名。
     * 用 BanList.getBanEntry 复用 Bukkit API，不直接读文件。
     */
    private boolean mcHasBan(String nameLower) {
        try {
            org.bukkit.BanList bl = Bukkit.getBanList(org.bukkit.BanList.Type.NAME);
            // Receives the lowercase name from reload. Any exception is logged and reported as not
            // banned.
            return bl.getBanEntry(nameLower) != null;
        } catch (Exception ex) {
            plugin.getLogger().warning("[通配封禁] 读 MC banned-players 异常: " + ex.getMessage());
            return false;
        }
    }

    /**
     * 把主号同步进 MC 名字封禁。
     *
     * 已有记录则跳过，避免覆盖旧 reason。
     * 优先以控制台执行 /ban；执行失败时直接 BanList.addBan 永久封禁（与 endtime=0 一致）。
     */
    private void banInMinecraft(String primary, String target, String reason) {
        try {
            org.bukkit.BanList bl = Bukkit.getBanList(org.bukkit.BanList.Type.NAME);
            org.bukkit.BanEntry<?> entry = bl.getBanEntry(primary);
            // An existing entry is kept as is, so its reason and expiration are not replaced.
            if (entry != null) {
                plugin.getLogger().fine("[通配封禁] 主号 " + primary + " 已在 MC 封禁中，跳过");
                return;
            }
            String safeReason = (reason != null && !reason.trim().isEmpty()) ? reason.trim() : "违反服务器规则";

            // 先走控制台 /ban；addBan 仅在 dispatchCommand 失败时兜底
            boolean dispatched = false;
            try {
                CommandSender console = Bukkit.getConsoleSender();
                // dispatchCommand returns false when no command handles the text. That case falls
                // through to addBan, as does an exception.
                dispatched = Bukkit.dispatchCommand(console, "ban " + primary + " " + safeReason);
                if (dispatched) {
                    plugin.getLogger().info("[通配封禁] 主号 " + primary + " 已同步进 MC 封禁（dispatchCommand /ban，" + target + "）");
                    return;
                }
            } catch (Exception ex) {
                plugin.getLogger().fine("[通配封禁] dispatchCommand /ban 失败（" + ex.getMessage() + "），降级 addBan");
            }
            // A null expiration gives a permanent ban, matching endtime 0 in the record.
            bl.addBan(primary, safeReason, null, "Taltara");
            plugin.getLogger().info("[通配封禁] 主号 " + primary + " 已同步进 MC 封禁（addBan 兜底，" + target + "）");
        } catch (Exception ex) {
            plugin.getLogger().warning("[通配封禁] 主号 " + primary + " 同步进 MC 封禁失败: " + ex.getMessage());
        }
    }

    /**
     * 追加一条通配封禁记录（记录执行者）。
     */
    private void recordWildcardBan(String target, String msg, String source) {
        // Expired records are cleared before appending. pruneExpired also runs reload, which can
        // drop records whose primaries Minecraft no longer bans.
        pruneExpired();
        List<JsonElement> entries = loadRaw();
        entries.add(buildEntry(target, msg, source));
        writeRaw(entries);
        // The empty fingerprint never equals a real one, so the next query rebuilds the caches
        // with the new pattern.
        cachedFingerprint = ""; // 强制下次重载
        plugin.getLogger().info("[通配封禁] 新增记录 user=" + target + " msg=" + msg + " source=" + source + "（共 " + entries.size() + " 条）");
    }

    private JsonObject buildEntry(String target, String msg, String source) {
        JsonObject obj = new JsonObject();
        // time and starttime share this one value, which is local time to the minute.
        String nowStr = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy年MM月dd日 HH点mm分"));
        obj.addProperty("time", nowStr);
        obj.addProperty("user", target);
        obj.addProperty("msg", msg == null ? "" : msg);
        obj.addProperty("source", source == null ? "console" : source);
        obj.addProperty("starttime", nowStr);
        // endtime 0 marks a permanent record, which pruneExpired never removes.
        obj.addProperty("endtime", 0);
        return obj;
    }

    /**
     * /pardon 时清理：解除主号及「主号_」的 MC 封禁，并删除通配封禁中以 primary 为主号的所有记录
     * （无论 user 是否含 *）。
     *
     * @param primary 主号（大小写不敏感）
     * @param msg 备注（仅用于日志，JSON 不存储）
     * @return 是否解除了封禁或删除了记录
     */
    public boolean pardonWildcardBan(String primary, String msg) {
        if (primary == null || primary.isEmpty()) return false;
        String pl = primary.toLowerCase(Locale.ROOT);

        // 1) MC unban：主号及历史脏名「主号_」
        org.bukkit.BanList bl = Bukkit.getBanList(org.bukkit.BanList.Type.NAME);
        int unbanCount = 0;
        // Both the lowercase primary and primary_ are pardoned when present; for "Foo" that means
        // "foo" and "foo_".
        for (String name : new String[]{pl, pl + "_"}) {
            if (bl.getBanEntry(name) != null) {
                bl.pardon(name);
                unbanCount++;
            }
        }

        // 2) JSON 通配封禁清理（删除该主号的所有条目）
        int removed = removeWildcardRecordsByPrimary(pl);

        // Records are removed before the reload, so the rebuilt caches no longer hold this
        // primary's patterns. The reload also drops any other record whose primary is now
        // unbanned.
        cachedFingerprint = ""; // 强制下次重载
        reload(); // 立即重载缓存

        if (unbanCount > 0 || removed > 0) {
            plugin.getLogger().info("[通配封禁] pardon 主号 " + primary + "：unban " + unbanCount + " 条（含脏名），清 json " + removed + " 条"
                    + (msg == null || msg.isEmpty() ? "" : "（备注: " + msg + "）"));
        }
        // True if either step changed anything; a primary with no ban and no record gives false.
        return unbanCount > 0 || removed > 0;
    }

    /**
     * 删除 JSON 中以 primary 为主号的记录。
     *
     * @return 实际移除的条数
     */
    private int removeWildcardRecordsByPrimary(String primaryLower) {
        List<JsonElement> entries = loadRaw();
        if (entries.isEmpty()) return 0;

        List<JsonElement> kept = new ArrayList<>();
        int removed = 0;
        for (JsonElement el : entries) {
            if (el == null || !el.isJsonObject()) {
                kept.add(el);
                continue;
            }
            JsonObject obj = el.getAsJsonObject();
            String user = str(obj, "user");
            if (user.isEmpty()) {
                kept.add(el);
                continue;
            }
            String p = primaryOf(user);
            // Compared by primary rather than by stored text, so "Foo_*", "Foo-*" and a plain
            // "Foo" record are all removed for primary "foo".
            if (p.toLowerCase(Locale.ROOT).equals(primaryLower)) {
                removed++;
                continue;
            }
            kept.add(el);
        }
        if (removed > 0) {
            writeRaw(kept);
        }
        return removed;
    }

    /**
     * 清理过期记录（新增记录前调用）。
     * endtime=0 永封，不清理；endtime>0 且已过期则删除。
     */
    public void pruneExpired() {
        // reload may rewrite the file itself, so the list is read again after it.
        reload(); // 确保 cache 最新
        List<JsonElement> entries = loadRaw();
        if (entries.isEmpty()) return;

        long now = System.currentTimeMillis();
        List<JsonElement> kept = new ArrayList<>();
        int removed = 0;

        for (JsonElement el : entries) {
            if (el == null || !el.isJsonObject()) {
                kept.add(el);
                continue;
            }
            JsonObject obj = el.getAsJsonObject();
            int endtime = 0;
            // A missing, null or non-numeric endtime is treated as 0, and the record is kept.
            if (obj.has("endtime") && !obj.get("endtime").isJsonNull()) {
                try { endtime = obj.get("endtime").getAsInt(); } catch (Exception ignored) {}
            }
            // endtime 按秒级时间戳处理，0 表示永封
            boolean expired = endtime > 0 && endtime < 100000000000L && (endtime * 1000L) <= now;
            if (expired) {
                removed++;
            } else {
                kept.add(el);
            }
        }

        if (removed > 0) {
            writeRaw(kept);
            plugin.getLogger().info("[通配封禁] 已清理 " + removed + " 条到期记录");
            // Forces the next query to rebuild from the pruned file.
            cachedFingerprint = "";
        }
    }

    private List<JsonElement> loadRaw() {
        // A missing, blank, "[]", non-array or unparsable file each yield an empty mutable list.
        // Only a read or parse failure is logged.
        if (!jsonFile.exists()) return new ArrayList<>();
        try {
            byte[] bytes = Files.readAllBytes(Paths.get(jsonFile.getAbsolutePath()));
            String txt = new String(bytes, StandardCharsets.UTF_8).trim();
            if (txt.isEmpty() || txt.equals("[]")) return new ArrayList<>();
            JsonElement root = JsonParser.parseString(txt);
            if (!root.isJsonArray()) return new ArrayList<>();
            List<JsonElement> out = new ArrayList<>();
            for (JsonElement el : root.getAsJsonArray()) out.add(el);
            return out;
        } catch (Exception ex) {
            plugin.getLogger().warning("[通配封禁] 读取 ban/通配封禁.json 失败: " + ex.getMessage());
            return new ArrayList<>();
        }
    }

    private void writeRaw(List<JsonElement> entries) {
        try {
            File parent = jsonFile.getParentFile();
            if (!parent.exists()) parent.mkdirs();
            // The whole file is replaced. Each entry goes on its own line, indented two spaces,
            // with the outer brackets on separate lines.
            StringBuilder sb = new StringBuilder();
            sb.append("[\n");
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i) != null) {
                    sb.append("  ").append(gson.toJson(entries.get(i)));
                    if (i < entries.size() - 1) sb.append(",");
                    sb.append("\n");
                }
            }
            sb.append("]");
            Files.write(jsonFile.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            // Write failures are only logged; callers are not told.
            plugin.getLogger().severe("[通配封禁] 写入 ban/通配封禁.json 失败: " + ex.getMessage());
        }
    }

    private String fingerprint() {
        if (!jsonFile.exists()) return "missing";
        try {
            byte[] bytes = Files.readAllBytes(Paths.get(jsonFile.getAbsolutePath()));
            // Combines length and content hash, e.g. "2B/" plus the hash for the "[]" template.
            // The server's banned-players.json is appended so a pardon made elsewhere also
            // triggers a rebuild.
            String fp = jsonFile.length() + "B/" + Arrays.hashCode(bytes);
            // 合入服务器根目录下 banned-players.json 的指纹，MC 端封禁变化时也触发重载
            try {
                int mcFiles = 0;
                int mcHash = 0;
                File f = new File(Bukkit.getWorldContainer(), "banned-players.json");
                if (f.exists()) {
                    byte[] b = Files.readAllBytes(Paths.get(f.getAbsolutePath()));
                    mcFiles++;
                    // With at most one extra file, mcHash is just its length XOR its content hash;
                    // a missing banned-players.json gives "/MC0#0".
                    mcHash = 31 * mcHash + (int)(f.length() ^ Arrays.hashCode(b));
                }
                fp += "/MC" + mcFiles + "#" + mcHash;
            } catch (Exception ex) {
                fp += "/MCerr";
            }
            return fp;
        } catch (Exception ex) {
            // Read failures return an "err:" text; two identical failures compare equal, and the
            // rebuild is skipped.
            return "err:" + ex.getMessage();
        }
    }

    private void ensureJsonExists() {
        File parent = jsonFile.getParentFile();
        if (!parent.exists()) parent.mkdirs();
        // Only what does not exist yet is created; an existing file, even an empty one, is never
        // overwritten.
        if (!jsonFile.exists()) {
            try {
                Files.write(jsonFile.toPath(), "[]".getBytes(StandardCharsets.UTF_8));
                plugin.getLogger().info("[通配封禁] 已创建空模板 ban/通配封禁.json");
            } catch (IOException ex) {
                plugin.getLogger().warning("[通配封禁] 创建模板失败: " + ex.getMessage());
            }
        }
    }

    private static String str(JsonObject obj, String key) {
        JsonElement el = obj.get(key);
        // A missing key or a JSON null gives ""; a nested object or array under the key makes
        // getAsString throw.
        return (el == null || el.isJsonNull()) ? "" : el.getAsString();
    }

    /** 字符串是否包含 CJK 中文（U+4E00 ~ U+9FFF） */
    private static boolean containsChinese(String s) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Each UTF-16 char is tested on its own, and the first one in range returns true.
            if (c >= 0x4E00 && c <= 0x9FFF) return true;
        }
        return false;
    }

    /** 通配匹配：用户名 vs 通配模式（大小写不敏感） */
    private static boolean matches(String name, String pattern) {
        if (name == null || pattern == null) return false;
        name = name.toLowerCase(Locale.ROOT);
        pattern = pattern.toLowerCase(Locale.ROOT);
        // A pattern without * needs an exact, case-insensitive match.
        if (!pattern.contains("*")) return name.equals(pattern);

        // 把 * 替换为 .* 正则
        String[] parts = pattern.split("\\*", -1);
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) regex.append(".*");
            regex.append(Pattern.quote(parts[i]));
        }
        // Pattern.quote makes ., - and other characters literal, and matches() must cover the
        // whole name. The regex is compiled on every call.
        return Pattern.compile(regex.toString()).matcher(name).matches();
    }
}
