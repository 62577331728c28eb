/*
 * Serves the /rules command as a Bukkit listener. It finds the agreements and announcement screens
 * a player has signed by reading receipt files under the plugin data folder. It shows their source
 * text either in a 54-slot chest menu, whose entries open a written book, or in a chat paging
 * mode. Every action rebuilds the signed list, so its key order is what numbers such as "2" refer
 * to in commands, chat and menu slots. Displayed text passes through findAgreementContent,
 * stripJsonBlock, markdownToPlain and, for chat, paginate. Chat-mode state is keyed by player name
 * in cliActive and by UUID elsewhere.
 */
package Taltara;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitTask;

public class RulesCLIManager implements Listener {
    private final Main plugin;

    // 聊天分页模式：无操作 15 秒自动结束
    private final Set<String> cliActive = ConcurrentHashMap.newKeySet();
    /**
     * Key of the entry currently shown in chat; set by openAgreement and cleared by closeViewer or
     * exitCliMode.
     */
    private final Map<UUID, String> viewing = new ConcurrentHashMap<UUID, String>();
    /**
     * 1-based chat page last shown; openAgreement stores one less so that movePage's +1 lands on
     * the requested page.
     */
    private final Map<UUID, Integer> currentPage = new ConcurrentHashMap<UUID, Integer>();
    /**
     * Pending idle-timeout task per player; there is at most one, because restartCliTimer cancels
     * the previous task first.
     */
    private final Map<UUID, BukkitTask> cliTimer = new ConcurrentHashMap<UUID, BukkitTask>();
    // 15 秒无操作自动结束
    private static final int CLI_TIMEOUT_MS = 15000;
    // 每页字数上限
    private static final int PAGE_SIZE = 150;

    // 路径常量
    private static final String AGREEMENT_DIR        = "用户协议";
    private static final String NOTIFICATION_DIR     = "公告/自定义屏幕";
    private static final String ACK_DIR_AGREEMENT    = "用户协议/签收回执";
    private static final String ACK_DIR_NOTIFICATION = "公告/自定义屏幕/签收回执";
    /**
     * onGuiClick recognises the menu only by this title, so any inventory view with the same title
     * gets its clicks cancelled and routed here.
     */
    private static final String GUI_TITLE            = "RULES_MENU";
    private static final String GUI_TITLE_LIST       = "RULES_MENU";

    public RulesCLIManager(Main plugin) {
        this.plugin = plugin;
        // Registering here means onGuiClick receives inventory clicks as soon as the manager is
        // constructed.
        Bukkit.getPluginManager().registerEvents(this, plugin);
        plugin.getLogger().info("[用户协议] /rules 双通道管理器已注册（GUI 成书阅读 + 可选 CLI 分页）");
    }

    // ============================================================
    // 公共接口
    // ============================================================

    /**
     * 列出玩家已签收的所有协议。
     * 返回 key=显示名（玩家名.md / 公告:文件名），value=原始文件绝对路径。
     * 从【签收回执】目录按回执中的“来源：”字段反查原始文件。
     */
    public LinkedHashMap<String, String> listSignedAgreements(String playerName) {
        // LinkedHashMap keeps insertion order: the agreement receipt first, then announcements in
        // listFiles order, which the platform does not guarantee; this order supplies the 1-based
        // numbers.
        LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();

        // 1. 用户协议签收：玩家名.md 回执 → 来源：原始协议文件（缺省为 用户协议.md）
        File agrDir = new File(plugin.getDataFolder(), AGREEMENT_DIR + "/签收回执");
        if (agrDir.exists()) {
            // The agreement receipt must be named exactly after the player and be non-empty; an
            // empty file counts as not signed.
            File ack = new File(agrDir, playerName + ".md");
            if (ack.exists() && ack.length() > 0) {
                String content = readFile(ack);
                String source = parseSource(content);
                // The source is resolved against the 用户协议 folder, the receipt folder's parent. A
                // receipt without a 来源 line falls back to 用户协议.md, and a missing source file skips
                // the entry.
                File sourceFile = new File(agrDir.getParentFile(),
                        source != null ? source : "用户协议.md");
                if (sourceFile.exists()) result.put(playerName + ".md", sourceFile.getAbsolutePath());
            }
        }

        // 2. 公告屏幕：玩家名.*.md 回执 → 来源：原始公告文件（缺省为回执同名文件）
        File notiDir = new File(plugin.getDataFolder(), NOTIFICATION_DIR + "/签收回执");
        if (notiDir.exists()) {
            // Matches names like "Steve.welcome.md"; the dot after the name keeps "Steve" from
            // matching receipts of "Steve2".
            File[] files = notiDir.listFiles((d, n) -> n.endsWith(".md") && n.startsWith(playerName + "."));
            if (files != null) {
                for (File f : files) {
                    String base = f.getName();
                    String content = readFile(f);
                    String source = parseSource(content);
                    // Without a 来源 line, the announcement is assumed to share the receipt's file
                    // name. Two receipts naming the same source collapse into one key, because put
                    // on an existing key replaces the value but keeps its position.
                    File sourceFile = new File(notiDir.getParentFile(), source != null ? source : base);
                    if (sourceFile.exists()) result.put("公告:" + sourceFile.getName(), sourceFile.getAbsolutePath());
                }
            }
        }

        return result;
    }

    /** 从签收回执内容中解析“来源：”字段 */
    private String parseSource(String receiptContent) {
        // A null here comes from an unreadable receipt and is treated like a missing field.
        if (receiptContent == null) return null;
        for (String line : receiptContent.split("\n")) {
            // Both the full-width and the ASCII colon prefixes are three characters long, so
            // substring(3) drops either one; trim also removes a trailing \r left by splitting
            // CRLF text on \n.
            if (line.startsWith("来源：")) return line.substring(3).trim();
            if (line.startsWith("来源:")) return line.substring(3).trim();
        }
        return null;
    }

    /** 读文件 UTF-8 */
    private String readFile(File f) {
        // Reads the whole file at once; any failure is only logged, and callers must handle the
        // null it returns.
        try { return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8); }
        catch (Exception ex) {
            plugin.getLogger().warning("[用户协议] 读文件失败 " + f.getAbsolutePath() + ": " + ex.getMessage());
            return null;
        }
    }

    /** 统一 /rules 入口（含 gui/菜单/cli/直接编号等多通道） */
    public boolean handleCommand(Player p, String[] args) {
        // Only the first argument is lowercased for subcommand matching; target names are passed
        // on with their original case.
        String sub = args.length > 0 ? args[0].toLowerCase() : "";
        // /rules gui | /rules 菜单 → GUI 模式
        if (sub.equals("gui") || sub.equals("菜单")) { openGUI(p); return true; }
        // /rules cli → CLI 分页
        if (sub.equals("cli")) { enterCliMode(p); return true; }
        // CLI 已激活时的专用指令
        if (cliActive.contains(p.getName()) && (sub.equals("prev") || sub.equals("next") || sub.equals("back") || sub.equals("quit") || sub.equals("q"))) {
            // These words act as subcommands only while chat mode is active; otherwise "/rules
            // next" falls through and is looked up as an agreement name. prev, next and back
            // restart the 15-second timer, while quit ends the mode outright.
            if (sub.equals("prev")) { movePage(p, -1); restartCliTimer(p); }
            else if (sub.equals("next")) { movePage(p, 1); restartCliTimer(p); }
            else if (sub.equals("back")) { closeViewer(p); restartCliTimer(p); }
            else { exitCliMode(p, "§7已结束协议分页模式。"); }
            return true;
        }
        // /rules <序号> 或 /rules <协议名> → 打开该协议；无参数 → 打开 GUI
        if (args.length >= 1 && !sub.isEmpty()) {
            // Any non-empty first argument is treated as an index or a name, and an optional
            // second argument is the chat page. For example, "/rules 2 3" shows the second entry
            // at page 3 in chat mode, but opens a book and ignores the page otherwise.
            String target = args[0];
            int page = args.length > 1 ? parsePage(args[1]) : 1;
            openAgreement(p, target, page);
            return true;
        }
        // With no arguments, the menu opens at the page remembered in guiPage.
        openGUI(p);
        return true;
    }

    private int parsePage(String s) {
        // Clamps to at least 1 and falls back to 1 on non-numbers, so "0", "-4" and "abc" all
        // yield page 1.
        try { return Math.max(1, Integer.parseInt(s)); } catch (Exception e) { return 1; }
    }

    // ============ CLI 聊天分页模式 ============

    /** 进入 CLI 聊天分页模式：重置 15 秒超时 → 显示列表 */
    private void enterCliMode(Player p) {
        // Activation is keyed by player name, while the timer is keyed by UUID.
        cliActive.add(p.getName());
        restartCliTimer(p);
        showList(p);
    }

    private void restartCliTimer(Player p) {
        cancelCliTimer(p);
        // The delay is 15000 / 50 = 300 ticks, which is 15 seconds at 20 ticks per second. When it
        // elapses, the task only drops the player from cliActive and from the timer map; viewing
        // and currentPage stay until the next openAgreement, closeViewer or exitCliMode.
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            cliActive.remove(p.getName());
            cancelCliTimer(p);
        }, CLI_TIMEOUT_MS / 50L); // ms → ticks
        // Stored after scheduling so that the next restart or exit can cancel this exact task.
        cliTimer.put(p.getUniqueId(), task);
    }

    private void cancelCliTimer(Player p) {
        BukkitTask t = cliTimer.remove(p.getUniqueId());
        // Cancelling a task that has already run is harmless, which lets the timeout task call
        // this method on itself.
        if (t != null) t.cancel();
    }

    private void exitCliMode(Player p, String note) {
        // Clears every piece of chat-mode state; a null note exits silently.
        cliActive.remove(p.getName());
        cancelCliTimer(p);
        viewing.remove(p.getUniqueId());
        currentPage.remove(p.getUniqueId());
        if (note != null) p.sendMessage(Component.text(note));
    }

    /** 列出已签收协议给 CLI 用 */
    private void showList(Player p) {
        String name = p.getName();
        // The numbering printed here follows the same list order that openAgreement indexes into,
        // so "2" typed afterwards opens the second line shown.
        LinkedHashMap<String, String> signed = listSignedAgreements(name);
        p.sendMessage(Component.text("§d§l[用户协议] §f聊天分页模式（共 §e" + signed.size() + " §f份，15 秒无操作自动结束）："));
        int i = 0;
        for (String key : signed.keySet()) {
            p.sendMessage(Component.text("  §e" + (++i) + "§f " + key));
        }
        // i counts the entries printed, so the hint's range is "1~i"; an empty list gets the
        // sign-first message instead.
        if (i > 0) {
            p.sendMessage(Component.text("§7输入 §e1~" + i + "§7 调出原文 | prev/next 翻页 | back 返回 | quit 立即结束 | 普通聊天不受影响"));
        } else {
            p.sendMessage(Component.text("§7（暂无签收回执。请先完成用户协议签收流程。）"));
        }
    }

    /** CLI 聊天拦截 */
    public void onChat(Player p, String msg) {
        String name = p.getName();
        // Returns at once outside chat mode; this method returns nothing, so it does not itself
        // decide whether the chat message is delivered.
        if (!cliActive.contains(name)) return; // 非 CLI 模式
        String m = msg.trim();
        if (m.isEmpty()) return;
        // 优先处理保留指令
        String low = m.toLowerCase();
        // Reserved words are compared lowercased, so "QUIT" or "Next" also work.
        if (low.equals("quit") || low.equals("q")) {
            exitCliMode(p, "§7已结束协议分页模式。");
            return;
        }
        if (low.equals("prev"))  { movePage(p, -1); restartCliTimer(p); return; }
        if (low.equals("next"))  { movePage(p, 1);  restartCliTimer(p); return; }
        if (low.equals("back"))  { closeViewer(p);  restartCliTimer(p); return; }
        // 数字序号：查看协议（同时重置计时器）
        if (m.matches("\\d+")) {
            // A bare number goes to openAgreement, which reports an index such as "0", or one past
            // the end, as not found; the timer restarts either way.
            openAgreement(p, m, 1);
            restartCliTimer(p);
            return;
        }
        // 协议名
        LinkedHashMap<String, String> signed = listSignedAgreements(name);
        String known = null;
        for (String k : signed.keySet()) {
            // A name matches case-insensitively by full key, by the key without ".md" for the
            // player's own agreement, or by the key without the "公告:" prefix; e.g. typing
            // "welcome.md" matches "公告:welcome.md".
            if (m.equalsIgnoreCase(k) || k.equals(m + ".md") || k.equals("公告:" + m)) { known = k; break; }
        }
        // Unmatched text is left alone and does not extend the timeout.
        if (known != null) { openAgreement(p, known, 1); restartCliTimer(p); return; }
        // 其他普通聊天 → 不拦截，不重置计时器
    }

    /** 判断消息是否匹配该玩家已签收的协议名 */
    public boolean matchesSignedAgreement(String name, String msg) {
        // Applies the same three name rules as onChat, but not the reserved words or numeric
        // indexes.
        if (msg == null || msg.isEmpty()) return false;
        LinkedHashMap<String, String> signed = listSignedAgreements(name);
        for (String k : signed.keySet()) {
            if (msg.equalsIgnoreCase(k) || k.equals(msg + ".md") || k.equals("公告:" + msg)) return true;
        }
        return false;
    }

    /**
     * Reports that chat mode is active, not that a document is open.
     */
    public boolean isViewing(String name) { return cliActive.contains(name); }

    private void closeViewer(Player p) {
        // Leaves cliActive untouched, so the player stays in chat mode and can pick another entry.
        viewing.remove(p.getUniqueId());
        currentPage.remove(p.getUniqueId());
        p.sendMessage(Component.text("§7已返回协议列表（仍在分页模式，15 秒无操作自动结束；quit 立即结束）。"));
    }

    // ============ 聊天分页 ============

    private void movePage(Player p, int dir) {
        String key = viewing.get(p.getUniqueId());
        if (key == null) { p.sendMessage(Component.text("§7当前未查看任何协议，输入 1~N 调出原文。")); return; }
        // Without a stored page, the current page is taken as 1.
        int cur = currentPage.getOrDefault(p.getUniqueId(), 1);
        String content = findAgreementContent(key, p.getName());
        // Content is re-read and re-paginated on every move, so file edits show on the next page
        // turn. Null content yields the single placeholder page, so total is at least 1.
        int total = paginate(content, PAGE_SIZE).size(); // 仅 CLI 聊天分页 用于计页
        int next = cur + dir;
        // Out-of-range moves leave currentPage unchanged; e.g. on page 3 of 3, next gives 4, and
        // the message names page 3.
        if (next < 1 || next > total) {
            p.sendMessage(Component.text("§7已是第 " + (next < 1 ? "1" : total) + " 页（共 " + total + " 页），无法" + (dir < 0 ? "往前" : "往后") + "翻页。"));
            return;
        }
        currentPage.put(p.getUniqueId(), next);
        p.sendMessage(Component.text("§d§l[用户协议] §f「" + key + "」 §7(" + next + "/" + total + " 页)"));
        List<String> pages = paginate(content, PAGE_SIZE);
        String text = pages.get(next - 1);
        // Each line goes out as its own chat message, and blank lines are skipped.
        for (String line : text.split("\n")) {
            if (!line.isEmpty()) p.sendMessage(Component.text("§f" + line));
        }
        p.sendMessage(Component.text("§7prev 上一页 | next 下一页 | back 返回列表 | quit 退出 | 普通聊天不受影响"));
    }

    /** 读取指定协议原文（key 为 listSignedAgreements 返回的显示名），去除代码围栏并转为纯文本 */
    private String findAgreementContent(String key, String playerName) {
        // Looks the key up in a fresh listing, so a key whose receipt or source file has since
        // vanished yields null.
        LinkedHashMap<String, String> signed = listSignedAgreements(playerName);
        String path = signed.get(key);
        if (path == null) return null;
        // Fences are removed before Markdown conversion, so markdownToPlain never sees fenced
        // lines; a null from readFile passes through both steps as null.
        String cleaned = stripJsonBlock(readFile(new File(path)));
        return markdownToPlain(cleaned);
    }

    /** 移除 ``` 代码围栏内的全部内容，只保留围栏外的文字 */
    private String stripJsonBlock(String raw) {
        if (raw == null) return null;
        // 按 ``` 切段：偶数索引为围栏外文字
        String[] parts = raw.split("```", -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i += 2) sb.append(parts[i]);
        return sb.toString().trim();
    }

    /** 将 Markdown 简化为纯文本：剥除表格分隔行/标题/列表/引用标记、加粗斜体和反引号，把链接转纯文本。
     *  作用于 stripJsonBlock 之后、paginate 之前。 */
    private String markdownToPlain(String raw) {
        if (raw == null) return null;
        StringBuilder out = new StringBuilder();
        for (String line : raw.split("\n", -1)) {
            String s = line;
            // 表格纯分隔行（|:---|:---:|---| 这类整行都由 | : - 空格 组成）整行丢弃
            if (s.trim().matches("^\\|?[\\s:|-]+$")) continue;
            // 标题 ## xxx → xxx
            s = s.replaceAll("^[\\s]*#+[\\s]*", "");
            // 列表 -/*/+ xxx → xxx
            s = s.replaceAll("^[\\s]*[-*+][\\s]+", "");
            // 引用 >xxx → xxx
            s = s.replaceAll("^[\\s]*>[\\s]*", "");
            // 内联代码 `xxx` → xxx
            s = s.replace("`", "");
            // 加粗斜体标记（先去双再去单）
            s = s.replace("**", "").replace("__", "");
            // Once ** and __ are gone, every remaining asterisk is dropped, while single
            // underscores stay. The later $-digit rule removes one digit only, so "$1" disappears
            // but "$10" becomes "0".
            s = s.replace("*", "");
            // 链接 [text](url) → text
            s = s.replaceAll("\\[([^\\]]*)\\]\\([^)]*\\)", "$1");
            // 残余 [text] 方括号 → text
            s = s.replaceAll("\\[([^\\]]*)\\]", "$1");
            // 剥除 $1/$2 形态的占位符（$ + 数字）
            s = s.replaceAll("\\$\\d", "");
            // 清尾部空格
            s = s.replaceAll("[ \\t]+$", "");
            // The -1 split keeps trailing empty lines, which the final trim removes.
            out.append(s).append("\n");
        }
        // 连续两个及以上空行压成单个空行
        String text = out.toString().replaceAll("[ \\t]*\\n[ \\t]*\\n[ \\t]*\\n+", "\n\n");
        return text.trim();
    }

    /** 按 ≤ pageSize 字分页：① 把整篇拆成若干段，超长行切成多段；② 每页按序装入完整段；
     *  ③ 本页中出现非首段的小标题时，标题之前的内容单独成页，标题起新页并继续装段。
     *  空协议内容返回含占位句的页，绝不返回空列表。 */
    private List<String> paginate(String content, int pageSize) {
        List<String> pages = new ArrayList<String>();
        // Null or empty content gives a one-page placeholder, so callers can always read page 1.
        if (content == null || content.isEmpty()) { pages.add("（空协议原文）"); return pages; }
        // ——— ① 先把整篇拆成若干"段落段"，每段 ≤ pageSize——
        List<String> segs = new ArrayList<String>();
        for (String line : content.split("\n", -1)) {
            String l = line.trim(); // 去首尾空白
            // Blank lines are recorded here but discarded in step two, so paragraph gaps never
            // reach a page.
            if (l.isEmpty()) { segs.add(""); continue; } // 空行记为空段
            if (l.length() <= pageSize) { segs.add(l); continue; }
            // 单段超页长：按 pageCut 给出的位置切成多个子段
            StringBuilder built = new StringBuilder();
            String remain = l;
            // A line longer than pageSize is cut into pieces. With pageSize 150, a 400-character
            // line becomes 145, 145 and 110 characters, since pageCut returns 145 each time and
            // the last remainder fits.
            while (remain.length() > 0) {
                if (remain.length() <= pageSize) { built.append(remain); remain = ""; break; }
                int c = pageCut(remain, pageSize);
                built.append(remain, 0, c).append('\n');
                remain = remain.substring(c);
            }
            // Pieces are trimmed again, so leading spaces exposed by a cut are dropped.
            for (String s : built.toString().split("\n")) { if (!s.isEmpty()) segs.add(s.trim()); }
        }
        // ——— ② 丢弃空段，按序装完整段填满每页 ———
        List<String> nonEmpty = new ArrayList<String>();
        for (String seg : segs) if (!seg.isEmpty()) nonEmpty.add(seg);
        // i is shared by both fill loops below, so every segment lands on exactly one page.
        int i = 0;
        while (i < nonEmpty.size()) {
            List<String> buf = new ArrayList<String>();
            int blen = 0;
            for (; i < nonEmpty.size(); i++) {
                String seg = nonEmpty.get(i);
                int addLen = seg.length() + 1; // 段长 + 换行符
                // Each segment counts one extra character for its joining newline. The first
                // segment is always accepted, which guarantees progress. E.g. segments of 80, 60
                // and 30 fill one page at 81 + 61 = 142, and the 30 starts the next page because
                // 142 + 31 exceeds 150.
                if (!buf.isEmpty() && blen + addLen > pageSize) break;
                buf.add(seg); blen += addLen;
            }
            // ——— ③ 本页最后一个小标题不在页首 → 标题前内容单独成页，标题起新页 ———
            int lastTitle = -1;
            for (int k = buf.size() - 1; k >= 0; k--) if (isSectionTitle(buf.get(k))) { lastTitle = k; break; }
            // A title at index 0 already starts the page, so only a later title splits it. For
            // example, [A, "2. Scope", B] gives a page [A] and a new page starting at "2. Scope"
            // that keeps taking segments.
            if (lastTitle > 0) {
                List<String> head = new ArrayList<String>(buf.subList(0, lastTitle));
                List<String> tail = new ArrayList<String>(buf.subList(lastTitle, buf.size()));
                if (!head.isEmpty()) pages.add(String.join("\n", head).trim());
                // 以标题开头的新页继续装入后续段，直到超出页长
                List<String> cur = tail;
                // The new page's starting length counts each carried segment plus its newline;
                // titles reached while filling it are not split again.
                int curLen = 0; for (String x : cur) curLen += x.length() + 1;
                for (; i < nonEmpty.size(); i++) {
                    String seg = nonEmpty.get(i);
                    int add = seg.length() + 1;
                    // There is no empty-page exception here, because the page already holds at
                    // least the title.
                    if (curLen + add > pageSize) break;
                    cur.add(seg); curLen += add;
                }
                pages.add(String.join("\n", cur).trim());
                continue;
            }
            pages.add(String.join("\n", buf).trim());
        }
        // Reached when the content held only blank lines, since every segment was discarded.
        if (pages.isEmpty()) pages.add("（空协议原文）");
        return pages;
    }

    /** 返回切分位置：min(s 长度, limit) 往前退 5 个字符，至少为 1；空串返回 0 */
    private int pageCut(String s, int limit) {
        // paginate calls this only when s is longer than limit, so scanEnd equals limit there. The
        // cut is 5 characters short (e.g. 150 gives 145), and tiny limits are raised to 1 so the
        // loop still advances.
        int scanEnd = Math.min(s.length(), limit);
        if (scanEnd <= 0) return 0;
        int cut = scanEnd - 5;
        return Math.max(1, cut);
    }

    /** 段是小标题：形如 "1. "、"第一、"、"一、"、Markdown "#" 开头 */
    private boolean isSectionTitle(String line) {
        String l = line.trim();
        if (l.isEmpty()) return false;
        // "1. xxx" needs whitespace after the dot, so "1.5" is not a title; the Chinese forms need
        // 、 right after the numerals, with or without a leading 第.
        return l.matches("^\\d+\\.\\s.*")            // 1. xxx
                || l.matches("^#{1,6}\\s.*")          // # xxx markdown
                || l.matches("^第[一二三四五六七八九十]+、.*")   // 第一、xxx
                || l.matches("^[一二三四五六七八九十]+、.*");   // 一、xxx
    }

    // ============ GUI 发书 ============

    /** GUI 当前页（按玩家） */
    private final Map<UUID, Integer> guiPage = new ConcurrentHashMap<UUID, Integer>();
    /**
     * Entries fill slots 0 to 44. The bottom row of the 54-slot chest holds prev at 45, close at
     * 48, the page number at 49 and next at 53. guiPage stores the zero-based page per UUID.
     */
    private static final int GUI_PAGE_SIZE = 45; // 5 行 × 9 列

    /**
     * Items whose meta is null are returned bare. An empty lore array leaves lore unset, while a
     * single "" argument still sets one blank lore line.
     */
    private ItemStack mkItem(Material mat, String name, String... lore) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore.length > 0) meta.setLore(Arrays.asList(lore));
            item.setItemMeta(meta);
        }
        return item;
    }

    public void openGUI(Player p) {
        // Reopens the page remembered for the player, starting at 0; the close button clears that
        // memory.
        openGuiPage(p, guiPage.getOrDefault(p.getUniqueId(), 0));
    }

    private void openGuiPage(Player p, int page) {
        // Stored before building, so onGuiClick maps a clicked slot back through the same page
        // offset.
        guiPage.put(p.getUniqueId(), page);
        LinkedHashMap<String, String> signed = listSignedAgreements(p.getName());
        List<String> keys = new ArrayList<String>(signed.keySet());
        Inventory inv = Bukkit.createInventory(null, 54, GUI_TITLE);
        // E.g. 46 entries give 2 pages, and page 1 shows entry 45 in slot 0. A stored page past
        // the current entry count leaves the entry slots empty, because end then falls below
        // start.
        int start = page * GUI_PAGE_SIZE;
        int end = Math.min(start + GUI_PAGE_SIZE, keys.size());
        for (int i = start; i < end; i++) {
            String key = keys.get(i);
            int slot = i - start;
            // 读协议原文首 100 字做预览，放入 lore
            String content = markdownToPlain(stripJsonBlock(readFile(new File(signed.get(key)))));
            String preview = truncatePreview(content, 100);
            List<String> lore = new ArrayList<String>();
            lore.add("§7前 100 字预览：");
            lore.add("§f" + (preview != null ? preview : "（空）"));
            lore.add(""); lore.add("§a点击 → 书与笔成书 UI 阅读全文");
            lore.add("§7可翻页 / 合上 / 随时返回菜单");
            inv.setItem(slot, mkItem(Material.BOOK, "§e§l📜 " + key, lore.toArray(new String[0])));
        }
        if (keys.isEmpty()) {
            inv.setItem(22, mkItem(Material.BARRIER, "§c§l未签收任何协议",
                    "§7先完成用户协议签收流程，", "§7再 /rules 查看原文。"));
        }
        // 分页控件
        int totalPages = Math.max(1, (int) Math.ceil(keys.size() / (double) GUI_PAGE_SIZE));
        // The page total is the ceiling of entries over 45, with a minimum of 1, so an empty list
        // still shows "1/1". Arrows appear only when a neighbouring page exists, matching the
        // checks in onGuiClick.
        if (page > 0) inv.setItem(45, mkItem(Material.ARROW, "§e§l上一页", "§7点击返回上一页"));
        // 关闭菜单按钮：下界之星，点击即关闭背包
        inv.setItem(48, mkItem(Material.NETHER_STAR, "§c§l关闭菜单", "§7点击关闭 /rules 菜单"));
        inv.setItem(49, mkItem(Material.PAPER, "§7§l" + (page + 1) + "/" + totalPages + " 页", ""));
        if (page < totalPages - 1) inv.setItem(53, mkItem(Material.ARROW, "§e§l下一页", "§7点击进入下一页"));
        p.openInventory(inv);
    }

    /** 从内容提取前 maxChars 个可读字符用于 GUI lore 预览 */
    private String truncatePreview(String content, int maxChars) {
        if (content == null) return null;
        // 压缩连续空白为单空格后取前 N 字
        content = content.replaceAll("\\s+", " ").trim();
        if (content.length() <= maxChars) return content;
        return content.substring(0, maxChars) + "…";
    }

    /**
     * At HIGHEST priority, this handler's cancellation is applied after handlers of lower
     * priorities have run.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onGuiClick(InventoryClickEvent e) {
        String title = e.getView().getTitle();
        if (!GUI_TITLE.equals(title)) return;
        if (!(e.getWhoClicked() instanceof Player)) return;
        Player p = (Player) e.getWhoClicked();
        int raw = e.getRawSlot();
        // Cancelling before any slot check also blocks clicks in the player's own inventory below
        // the menu; its raw slots start at 54 and match none of the branches.
        e.setCancelled(true); // 菜单内一律禁止拿取物品
        if (raw < 0) return; // 域外，不关菜单

        // The slot-to-entry mapping is rebuilt from a fresh listing and the remembered page, so it
        // follows openGuiPage's order unless receipts changed in between.
        LinkedHashMap<String, String> signed = listSignedAgreements(p.getName());
        List<String> keys = new ArrayList<String>(signed.keySet());
        int page = guiPage.getOrDefault(p.getUniqueId(), 0);
        int start = page * GUI_PAGE_SIZE;
        int end = Math.min(start + GUI_PAGE_SIZE, keys.size());
        // 只有协议条目区域才打开协议阅览。导航/装饰/关闭按钮区域点击仅阻止拿取，不关闭、不阅览。
        if (raw >= 0 && raw < end - start) {
            // Only slots holding an entry reach here; clicks on empty entry slots fall through and
            // match no control.
            String key = keys.get(start + raw);
            // Only a plain left click opens the book. Right or shift clicks on an entry are
            // ignored.
            // 点击事件内不可直接关/开界面，放到下一 tick 执行
            if (e.isLeftClick() && !e.isShiftClick()) Bukkit.getScheduler().runTask(plugin, () -> { p.closeInventory(); openBook(p, key); });
            return;
        }
        int totalPages = Math.max(1, (int) Math.ceil(keys.size() / (double) GUI_PAGE_SIZE));
        // The controls repeat openGuiPage's arrow conditions, so clicking an empty 45 or 53 does
        // nothing, and slot 49 only shows the page count. Close also clears guiPage, so the next
        // /rules starts at page 0.
        if (raw == 45 && page > 0) Bukkit.getScheduler().runTask(plugin, () -> openGuiPage(p, page - 1));
        else if (raw == 53 && page < totalPages - 1) Bukkit.getScheduler().runTask(plugin, () -> openGuiPage(p, page + 1));
        else if (raw == 48) { Bukkit.getScheduler().runTask(plugin, p::closeInventory); guiPage.remove(p.getUniqueId()); } // 关闭菜单
    }

    /** /rules <协议名或序号> [页码]：以成书打开该协议原文（同 GUI 点击阅读路径）。 */
    private void openAgreement(Player p, String target, int page) {
        String name = p.getName();
        LinkedHashMap<String, String> signed = listSignedAgreements(name);
        // An empty listing is reported before any lookup.
        if (signed.isEmpty()) { p.sendMessage(Component.text("§c您尚未签收任何协议。")); return; }
        String key = null;
        if (target.matches("[0-9]+")) {
            // Numbers are 1-based over the listing order, so "0" or a number past the end leaves
            // key null.
            int idx = Integer.parseInt(target) - 1;
            List<String> keys = new ArrayList<String>(signed.keySet());
            if (idx >= 0 && idx < keys.size()) key = keys.get(idx);
        } else {
            key = target;
            // Names are matched case-sensitively here. A name that is not a key is retried with
            // the "公告:" prefix unless it already has one, so "welcome.md" finds "公告:welcome.md".
            if (!signed.containsKey(key) && !key.startsWith("公告:")) {
                key = "公告:" + key;
                if (!signed.containsKey(key)) key = null;
            }
        }
        if (key != null && signed.containsKey(key) && cliActive.contains(name)) {
            // 分页模式：在聊天中显示第 page 页
            viewing.put(p.getUniqueId(), key);
            // Stores one page less and lets movePage step forward, so the requested page is both
            // checked and shown. E.g. page 1 stores 0, and movePage shows page 1; a page beyond
            // the total is rejected with a message.
            currentPage.put(p.getUniqueId(), page - 1);
            movePage(p, 1);
            return;
        }
        // Outside chat mode, a resolved key always opens as a book.
        if (key != null && signed.containsKey(key)) { openBook(p, key); return; }
        // The failure message lists the current keys, so the player sees which names are valid.
        p.sendMessage(Component.text("§c未找到协议「" + target + "」。当前已签：" + signed.keySet()));
    }

    /** 读取协议原文，构建成书直接打开给玩家；打开失败时改用聊天展示原文 */
    private void openBook(Player p, String key) {
        String content = findAgreementContent(key, p.getName());
        // Null means the key is no longer signed or its file could not be read.
        if (content == null) { p.sendMessage(Component.text("§c协议原文「" + key + "」读取失败。")); return; }
        try {
            ItemStack book = plugin.getCustomScreenManager().buildBookItem(content, key);
            ItemMeta rawMeta = book.getItemMeta();
            // A meta that is not BookMeta is reported, and the method ends here without the chat
            // fallback.
            if (!(rawMeta instanceof BookMeta)) {
                p.sendMessage(Component.text("§c成书元数据创建失败（WRITTEN_BOOK 的 ItemMeta 不是 BookMeta）。"));
                return;
            }
            BookMeta bm = (BookMeta) rawMeta;
            // 直接打开，不放入背包
            p.openBook(bm);
            int pageCount = bm.getPages().size();
            p.sendMessage(Component.text("§a已打开成书「" + key + "」（共 " + pageCount + " 页），右键翻页，合上后再次右键可继续。"));
        } catch (Exception ex) {
            plugin.getLogger().warning("[用户协议] openBook 失败 " + key + ": " + ex.getMessage());
            p.sendMessage(Component.text("§c成书打开失败，改用聊天展示原文："));
            // On any exception, the chat fallback sends each 150-character page as one message.
            for (String pg : paginate(content, PAGE_SIZE)) p.sendMessage(Component.text("§7" + pg));
        }
    }
}
