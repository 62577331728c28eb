/*
 * Makes players acknowledge markdown documents before they play: every player must sign the
 * agreement files under 用户协议, and a player whose name prefixes a file under 公告/自定义屏幕 must sign
 * that file. Shortly after join, checkAndShowPending picks the first unsigned file, parses its
 * deny action, stores a PendingSign in pendingSigs under the player's UUID, and shows either a
 * Paper Dialog (Java clients) or a 9-slot chest GUI (Bedrock clients detected through Geyser). The
 * click handlers, the chat handler and the public command methods all start from that same
 * pendingSigs entry. They resolve it through handleAccept, which writes a receipt file and rescans
 * for the next document, or through executeDenyAction, which kicks, bans or deletes the account. A
 * document counts as signed once its receipt file exists and is non-empty, so deleting or emptying
 * a receipt brings the prompt back at the next check.
 */
package Taltara;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * 自定义屏幕管理器
 *
 * 用户协议（用户协议/ 下的 md 文件）：全玩家签收，回执为 用户协议/签收回执/<玩家名>.md。
 * 玩家公告（公告/自定义屏幕/<玩家名>.xxx.md）：仅点名玩家签收，回执与源文件同名，位于 公告/自定义屏幕/签收回执/。
 * 进服 3 秒后检查待签收文件：Java 版弹 Dialog（输入框签名），基岩版弹箱子 GUI（以游戏ID为签名）；
 * Dialog 失败时回退到聊天输入签名。签名必须与游戏ID一致，否则执行拒签动作。
 *
 * 拒签动作（kick / ban / banip / del）由通知正文中的 ```json 块或 用户协议/action.json 指定，默认 kick。
 */
public class CustomScreenManager implements Listener {

    /**
     * Its data folder roots every path in this class and its scheduler runs the delayed checks.
     * executeDenyAction casts it to Main on every denial, and kickByDenyAction does so on a del,
     * so those paths need the plugin to be a Main instance.
     */
    private final JavaPlugin plugin;
    /**
     * Consulted before any file is scanned; a hit skips all screens and goes straight to the
     * configured deny action.
     */
    private final DenyListManager denyListManager;


    /**
     * Holds one entry per player who is currently being asked to sign. Every click, chat, dialog
     * and command handler looks here first and ignores players without an entry. Showing a screen
     * overwrites the entry; accepting or denying removes it. This map and the two collections
     * below are concurrent collections keyed by UUID.
     */
    private final Map<UUID, PendingSign> pendingSigs = new ConcurrentHashMap<>();
    // 聊天输入的草稿签名（聊天回退流程使用）
    private final Map<UUID, String> draftSignatures = new ConcurrentHashMap<>();
    // 基岩版"必须查看原文"标记：点 📖查看协议原文 打开电子书后置位，置位后才允许点绿色按钮签收。
    private final Set<UUID> readAgreement = ConcurrentHashMap.newKeySet();
    /**
     * Paths are relative to the plugin data folder. The first two also act as substrings for
     * classifying a pending file: a path containing 用户协议 is handled as an agreement, and one
     * containing 公告/自定义屏幕 as a notification.
     */
    private static final String AGREEMENT_DIR = "用户协议";
    private static final String NOTIFICATION_DIR = "公告/自定义屏幕";
    /**
     * Agreement receipts are one per player (<name>.md), whatever the number of agreement files.
     * Notification receipts reuse the source name; for example, Steve.rules.md is receipted as
     * 公告/自定义屏幕/签收回执/Steve.rules.md.
     */
    private static final String ACK_DIR_AGREEMENT = "用户协议/签收回执";
    private static final String ACK_DIR_NOTIFICATION = "公告/自定义屏幕/签收回执";

    private static final Pattern FILENAME_PATTERN = Pattern.compile("^(.+)\\.(.+\\.md)$");
    private static final Pattern ACTION_PATTERN = Pattern.compile("\"deny\"\\s*:\\s*(?:\"([a-z]+)\"|\\{[^}]*\"action\"\\s*:\\s*\"([a-z]+)\")", Pattern.DOTALL);

    /**
     * Each construction builds its own DenyListManager and registers this object as a Bukkit
     * listener, so a second instance would receive and handle every event a second time.
     */
    public CustomScreenManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.denyListManager = new DenyListManager(plugin);
        Bukkit.getPluginManager().registerEvents(this, plugin);
        plugin.getLogger().info("[自定义屏幕] 管理器已注册（用户协议 & 公告送达）");
    }

    /**
     * Returns true only when 用户协议 contains at least one .md file and the player's <name>.md
     * receipt is missing or zero bytes. Notifications are not considered, and a null player gives
     * false.
     */
    public boolean hasUnsignedAgreement(Player p) {
        if (p == null) return false;
        String name = p.getName();
        File agrDir = new File(plugin.getDataFolder(), AGREEMENT_DIR);
        if (!agrDir.exists() || !agrDir.isDirectory()) return false;
        File[] files = agrDir.listFiles((d, n) -> n.endsWith(".md"));
        if (files == null || files.length == 0) return false;
        File ackDir = new File(plugin.getDataFolder(), ACK_DIR_AGREEMENT);
        File ackFile = new File(ackDir, name + ".md");
        return !ackFile.exists() || ackFile.length() == 0;
    }

    private void kickUnsignedPlayer(Player p, String badSig, String reason) {
        pendingSigs.remove(p.getUniqueId());
        draftSignatures.remove(p.getUniqueId());
        readAgreement.remove(p.getUniqueId());
        String msg = "§c§l[用户协议] §f" + reason + "。§f签名「" + badSig + "」与您的游戏ID（" + p.getName() + "）不匹配，已被送客。§f请重新进入服务器，执行 §l/reg §f注册并正确签收用户协议后方可进入。";
        p.kick(net.kyori.adventure.text.Component.text(msg));
        plugin.getLogger().warning("[自定义屏幕] 玩家 " + p.getName() + " 送客（" + reason + "，签名=" + badSig + "）");
    }

    /**
     * Runs the same check as the join handler, but immediately instead of after the delay. An
     * exception from the check is logged and not rethrown to the caller.
     */
    public void forceShowAgreement(Player p) {
        try { checkAndShowPending(p); } catch (Exception ex) {
            plugin.getLogger().warning("[自定义屏幕] " + p.getName() + " 强制重弹协议异常: " + ex.getMessage());
        }
    }

    /**
     * Runs at MONITOR priority. The check is scheduled 60 ticks (3 s at the normal 20 ticks per
     * second) after the join event, and any exception inside the task is logged instead of
     * escaping into the scheduler.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            try { checkAndShowPending(p); } catch (Exception ex) {
                plugin.getLogger().warning("[自定义屏幕] " + p.getName() + " 检查待签收通知异常: " + ex.getMessage());
            }
        }, 60L);
    }

    /**
     * Shows at most one document per call. Later documents appear through the rescan that
     * handleAccept schedules after each successful signature.
     */
    private void checkAndShowPending(Player p) {
        // A deny-list hit skips every screen. The action comes from 用户协议/action.json (kick when
        // that file is absent or unreadable), and the player's state is dropped so no handler acts
        // on a stale entry.
        if (denyListManager != null && denyListManager.isDenied(p)) {
            plugin.getLogger().info("[自定义屏幕] " + p.getName() + " 命中 用户协议/deny.json 拒签名单，不弹屏，直接踢出");
            // 不弹屏，直接执行 action.json 指定的拒签动作（默认踢出）
            kickByDenyAction(p, loadAgreementDenyAction(), false);
            pendingSigs.remove(p.getUniqueId());
            draftSignatures.remove(p.getUniqueId());
            return;
        }
        String name = p.getName();
        File agrDir   = new File(plugin.getDataFolder(), AGREEMENT_DIR);
        File ackDirAgr = new File(plugin.getDataFolder(), ACK_DIR_AGREEMENT);
        // Both receipt folders are created up front, so a later receipt write does not fail
        // because a folder is missing.
        ensureDir(ackDirAgr);
        File notiDir   = new File(plugin.getDataFolder(), NOTIFICATION_DIR);
        File ackDirNoti = new File(plugin.getDataFolder(), ACK_DIR_NOTIFICATION);
        ensureDir(ackDirNoti);

        // The agreement result holds at most one path. The notification result lists every file
        // for this player that has no non-empty receipt.
        String[] agrFiles = findGlobalPendingFiles(agrDir, name);
        String[] notiFiles = findPlayerPendingFiles(notiDir, name);
        if (agrFiles.length == 0 && notiFiles.length == 0) {
            plugin.getLogger().info("[自定义屏幕] " + name + " 无待签收（全局协议=" + agrFiles.length
                + " 玩家通知=" + notiFiles.length + "）");
            return;
        }
        // Agreement paths are copied in first, so when an agreement is pending it is always all[0]
        // and is shown before any notification.
        String[] all = new String[agrFiles.length + notiFiles.length];
        System.arraycopy(agrFiles, 0, all, 0, agrFiles.length);
        System.arraycopy(notiFiles, 0, all, agrFiles.length, notiFiles.length);

        String pendingFile = all[0];

        // The file is classified by a substring test on its absolute path. For player Steve, an
        // agreement gets receipt Steve.md and a notification Steve.rules.md keeps its own name.
        boolean isGlobal = pendingFile.contains(AGREEMENT_DIR);
        String ackDir = isGlobal ? ACK_DIR_AGREEMENT : ACK_DIR_NOTIFICATION;
        String fileName = new File(pendingFile).getName();
        String ackFileName = isGlobal ? name + ".md" : fileName;

        File ackFile = new File(new File(plugin.getDataFolder(), ackDir), ackFileName);
        // Re-checks the receipt of the chosen file. A non-empty receipt ends the call without
        // showing anything.
        if (ackFile.exists() && ackFile.length() > 0) {
            plugin.getLogger().info("[自定义屏幕] " + name + " 已签收 " + ackFileName + "，跳过弹窗");
            return;
        }

        plugin.getLogger().info("[自定义屏幕] " + name + " 待签收: " + pendingFile + " (ack=" + ackFileName + ")");

        String content;
        try {
            content = new String(Files.readAllBytes(Paths.get(pendingFile)));
        } catch (IOException ex) {
            plugin.getLogger().warning("[自定义屏幕] 读取 " + pendingFile + " 失败: " + ex.getMessage());
            return;
        }

        // The deny action is parsed from the raw text before stripJsonBlock removes the json block
        // that the parser reads.
        ActionConfig actions = parseActionConfig(content, pendingFile);
        String displayContent = stripJsonBlock(content);

        // isBedrock returns false on any lookup failure, so without Geyser every player gets the
        // Java Dialog path.
        if (isBedrock(p)) {
            // 基岩版走箱子 GUI
            showBedrockSign(p, pendingFile, ackFileName, displayContent, actions);
        } else {
            showCustomScreen(p, pendingFile, ackFileName, displayContent, actions);
        }
    }

    /**
     * The receipt name depends only on the player, so the test is the same for every file. The
     * result is the first listed .md file's absolute path when Steve.md is missing or empty, and
     * empty otherwise. File.listFiles promises no order, so which agreement file comes first is
     * not fixed.
     */
    private String[] findGlobalPendingFiles(File dir, String playerName) {
        if (!dir.exists() || !dir.isDirectory()) return new String[0];
        File[] files = dir.listFiles((d, n) -> n.endsWith(".md"));
        if (files == null || files.length == 0) return new String[0];
        File ackDir = new File(plugin.getDataFolder(), ACK_DIR_AGREEMENT);
        if (!ackDir.exists()) ensureDir(ackDir);
        List<String> pending = new ArrayList<>();
        for (File f : files) {
            String ackName = playerName + ".md";
            File ackFile = new File(ackDir, ackName);
            if (!ackFile.exists() || ackFile.length() == 0) {
                pending.add(f.getAbsolutePath());
                break;
            }
        }
        return pending.toArray(new String[0]);
    }

    /**
     * The name filter needs the exact prefix "<name>." (case-sensitive) plus the .md suffix. Steve
     * matches Steve.rules.md but not Steven.rules.md. Each matching file without its own non-empty
     * receipt is returned as an absolute path.
     */
    private String[] findPlayerPendingFiles(File dir, String playerName) {
        if (!dir.exists() || !dir.isDirectory()) return new String[0];
        File[] files = dir.listFiles((d, n) -> n.startsWith(playerName + ".") && n.endsWith(".md"));
        if (files == null || files.length == 0) return new String[0];
        File ackDir = new File(plugin.getDataFolder(), ACK_DIR_NOTIFICATION);
        if (!ackDir.exists()) ensureDir(ackDir);
        List<String> pending = new ArrayList<>();
        for (File f : files) {
            String ackName = f.getName();
            File ackFile = new File(ackDir, ackName);
            if (!ackFile.exists() || ackFile.length() == 0) {
                pending.add(f.getAbsolutePath());
            }
        }
        return pending.toArray(new String[0]);
    }

    /**
     * The boolean result of mkdirs is ignored. A folder that cannot be created surfaces later as
     * an IOException when a receipt is written.
     */
    private void ensureDir(File dir) {
        if (!dir.exists()) dir.mkdirs();
    }

    /**
     * Removes every ```json fenced block (spaces are allowed before json) and collapses three or
     * more newlines to two. For example, "Rules\n```json\n{...}\n```\nEnd" becomes "Rules\n\nEnd".
     * A null input gives null.
     */
    private String stripJsonBlock(String raw) {
        if (raw == null) return null;
        String stripped = raw.replaceAll("(?s)```\\s*json\\s*\\n[\\s\\S]*?```", "");
        stripped = stripped.replaceAll("\\n{3,}", "\n\n");
        return stripped.trim();
    }

    /**
     * Geyser is reached only through reflection, so this class runs without Geyser on the
     * classpath. Either plugin name must be present and enabled, and any missing class, method or
     * invocation error gives false, which routes the player to the Java Dialog.
     */
    private boolean isBedrock(Player p) {
        try {
            Plugin geyser = Bukkit.getPluginManager().getPlugin("Geyser-Spigot");
            if (geyser == null || !geyser.isEnabled()) {
                geyser = Bukkit.getPluginManager().getPlugin("Geyser");
                if (geyser == null || !geyser.isEnabled()) return false;
            }
            Class<?> apiClass = Class.forName("org.geysermc.geyser.api.GeyserApi");
            java.lang.reflect.Method apiMethod = apiClass.getMethod("api");
            Object api = apiMethod.invoke(null);
            java.lang.reflect.Method isBedrock = apiClass.getMethod("isBedrockPlayer", UUID.class);
            return (Boolean) isBedrock.invoke(api, p.getUniqueId());
        } catch (Exception ex) {
            return false;
        }
    }

    private void showBedrockSign(Player p, String pendingFile, String ackFileName,
                                  String content, ActionConfig actions) {
        // The last flag is true only for files under the notification folder. executeDenyAction
        // reads it to keep the deny value parsed at display time instead of re-reading
        // action.json (as it does for an agreement's own json block), and to word the kick text
        // as a notification rather than the agreement.
        PendingSign ps = new PendingSign(pendingFile, ackFileName, content, actions,
                pendingFile.contains(NOTIFICATION_DIR));
        // Replaces any earlier entry for this player. readAgreement is not reset here, so a player
        // who already opened the book and comes back from the deny confirmation can sign straight
        // away.
        pendingSigs.put(p.getUniqueId(), ps);
        // 基岩版走 Inventory GUI（虚拟箱子），由 InventoryClickEvent 监听处理签收/拒签。
        // 已点📖查看协议原文才能签收；未查看直接点绿色按钮不让签收。
        Inventory gui = Bukkit.createInventory(null, 9, "AGREEMENT_SIGN");
        // slot 3: 📖查看原文（电子书）——点击后开封给玩家阅读全文，阅读后才能签收
        ItemStack readItem = new ItemStack(Material.WRITTEN_BOOK, 1);
        readItem.setItemMeta(buildMeta(Material.WRITTEN_BOOK, "§e§l📖 查看协议原文",
                "点击打开协议全文，阅读后再签收。未查看原文无法签收。"));
        gui.setItem(3, readItem);
        // slot 4: 签收（绿色）—— 必须先读原文；签名自动填游戏ID
        ItemStack signItem = new ItemStack(Material.LIME_STAINED_GLASS_PANE, 1);
        signItem.setItemMeta(buildMeta(Material.LIME_STAINED_GLASS_PANE, "§a§l✔ 签收",
                "已查看原文后点此确认签收（以您的游戏ID「" + p.getName() + "」作为签名落盘回执）"));
        gui.setItem(4, signItem);
        // slot 5: 拒签（红色）—— 无需先读原文
        ItemStack denyItem = new ItemStack(Material.RED_STAINED_GLASS_PANE, 1);
        denyItem.setItemMeta(buildMeta(Material.RED_STAINED_GLASS_PANE, "§c§l✘ 拒签",
                "点击拒绝（将执行 " + ps.actions.denyAction + " 动作）"));
        gui.setItem(5, denyItem);
        p.openInventory(gui);
        p.sendMessage(net.kyori.adventure.text.Component.text("§6【基岩版签收】点 📖查看协议原文 阅读全文，再点绿色按钮签收（以游戏ID「" + p.getName() + "」为签名），点红色按钮拒签。"));
        p.sendMessage(net.kyori.adventure.text.Component.text("§e未查看原文无法签收。"));
    }

    /**
     * 构建协议全文电子书（公开入口）。
     */
    public ItemStack buildBookItem(String content, String fileName) {
        // Delegates to the same pagination that the Bedrock book uses. The file name does not
        // reach the book's title.
        return createBookItem(content, fileName);
    }

    /**
     * 把正文转成成书：首页取前 110 字，其余按段落/句子拼页，每页上限约 110 字。
     */
    private ItemStack createBookItem(String content, String fileName) {
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK, 1);
        ItemMeta meta = book.getItemMeta();
        if (!(meta instanceof BookMeta)) return book;
        BookMeta bookMeta = (BookMeta) meta;
        // Title and author are fixed, so notification books are also titled 用户协议.
        bookMeta.setTitle("§6用户协议");
        bookMeta.setAuthor("Taltara");
        String body = content == null ? "" : content.trim();
        // Markdown markers are stripped before pagination, so page lengths count only visible
        // text.
        body = markdownToPlain(body);
        // 封面：取正文前 110 字
        List<String> pages = new ArrayList<>();
        // The cover is a hard cut of the first 110 characters, even in the middle of a sentence or
        // paragraph. The rest of the text continues from that exact character.
        if (!body.isEmpty()) {
            int coverLimit = 110;
            int cut = Math.min(body.length(), coverLimit);
            String cover = body.substring(0, cut);
            pages.add(cover);
            body = body.substring(cut);
        }
        // 正文按段落合并，每页上限 110，超长段落再按句读拆
        if (!body.isEmpty()) {
            // Paragraphs are the newline-separated lines of the text after the cover. An empty
            // line adds a newline only to a page that already has more than 60 characters.
            String[] paragraphs = body.split("\\n");
            StringBuilder page = new StringBuilder();
            for (int i = 0; i < paragraphs.length; i++) {
                String p = paragraphs[i];
                if (p.isEmpty()) {
                    if (page.length() > 60) page.append("\n");
                    continue;
                }
                if (page.length() == 0) {
                    // A paragraph longer than 110 characters that starts on an empty page is split
                    // into sentences, and the sentences are packed onto pages without separators
                    // between them.
                    if (p.length() > 110) {
                        // 单段超长，拆句合并
                        List<String> sentences = splitSentences(p);
                        for (String s : sentences) {
                            while (s.length() > 110) {
                                // Because 110 + 1 already exceeds 110, this flushes whenever the
                                // page is non-empty. Each 110-character slice of an overlong
                                // sentence therefore starts a page. For a 250-character sentence
                                // on an empty page: slice 1 takes 110, slice 2 flushes it and
                                // takes 110, and the 30 remaining characters flush slice 2 at the
                                // check below and start a new page.
                                if (page.length() + 110 + 1 > 110 && page.length() > 0) {
                                    pages.add(page.toString().trim());
                                    page = new StringBuilder();
                                }
                                page.append(s.substring(0, 110));
                                s = s.substring(110);
                            }
                            if (page.length() + s.length() + 1 > 110 && page.length() > 0) {
                                pages.add(page.toString().trim());
                                page = new StringBuilder();
                            }
                            page.append(s);
                        }
                    } else {
                        page.append(p);
                    }
                } else {
                    // A paragraph that does not fit is joined to the page with a newline and cut
                    // at character 110. For example, a page of 80 characters plus a paragraph of
                    // 60 gives a 141-character candidate: the first 110 characters become a page
                    // and the other 31 carry over.
                    if (page.length() + p.length() + 1 > 110) {
                        // 整段放不下：前半截在断点处成页，后半转到下页
                        String candidate = page.toString() + "\n" + p;
                        int cut = pageCut(candidate, 110);
                        String firstHalf = candidate.substring(0, cut);
                        String secondHalf = candidate.substring(cut);
                        while (firstHalf.endsWith("\n") || firstHalf.endsWith(" ")) firstHalf = firstHalf.substring(0, firstHalf.length() - 1);
                        while (secondHalf.startsWith("\n") || secondHalf.startsWith(" ")) secondHalf = stripLeadingBlanks(secondHalf);
                        pages.add(firstHalf);
                        page = new StringBuilder(secondHalf);
                        // 后半若仍超 110，继续在断点处拆页，余部留在 page
                        while (page.length() > 110) {
                            int nextCut = pageCut(page.toString(), 110);
                            String chunk = page.substring(0, nextCut);
                            String remain = page.substring(nextCut);
                            while (chunk.endsWith("\n") || chunk.endsWith(" ")) chunk = chunk.substring(0, chunk.length() - 1);
                            while (remain.startsWith("\n") || remain.startsWith(" ")) remain = stripLeadingBlanks(remain);
                            pages.add(chunk);
                            page = new StringBuilder(remain);
                        }
                        if (page.length() == 0 && i + 1 < paragraphs.length) {
                            // keep empty, next paragraph appends directly
                        }
                    } else {
                        page.append("\n").append(p);
                    }
                }
            }
            // Flushes whatever the last paragraph left in the buffer.
            if (page.length() > 0) {
                pages.add(page.toString().trim());
            }
        }
        // 尾页合并：最后一页很短时并入上一页
        if (pages.size() > 2) {
            String last = pages.get(pages.size() - 1);
            String prev = pages.get(pages.size() - 2);
            if (last.length() < 20 && prev.length() + last.length() + 1 <= 110) {
                pages.set(pages.size() - 2, prev + "\n" + last);
                pages.remove(pages.size() - 1);
            }
        }
        // 中间页合并：短页（<50 字）并入下一页，合并后不超过 110 字
        for (int pi = 1; pi + 1 < pages.size(); pi++) {
            String cur = pages.get(pi);
            String nxt = pages.get(pi + 1);
            if (cur.length() < 50 && cur.length() + nxt.length() + 1 <= 110) {
                pages.set(pi + 1, cur + "\n" + nxt);
                pages.remove(pi);
            }
        }
        // meta and bookMeta are the same object, so setting meta back on the book also stores the
        // pages and title.
        bookMeta.setPages(pages);
        book.setItemMeta(meta);
        return book;
    }

    // 去掉末尾的换行和空格
    private static String stripTrailingBlanks(String s) {
        int end = s.length();
        while (end > 0 && (s.charAt(end - 1) == '\n' || s.charAt(end - 1) == ' ')) end--;
        return s.substring(0, end);
    }
    // 去掉开头的换行和空格
    private static String stripLeadingBlanks(String s) {
        // Only '\n' and ' ' count as blanks; tabs and other whitespace are kept.
        int start = 0;
        while (start < s.length() && (s.charAt(start) == '\n' || s.charAt(start) == ' ')) start++;
        return s.substring(start);
    }

    /** 去掉常见 Markdown 语法标记，保留正文，供电子书断页。 */
    private String markdownToPlain(String raw) {
        if (raw == null) return "";
        String s = raw;
        // 统一换行
        s = s.replace("\r", "");
        // 围栏代码块 ``` ... ``` → 保留内容，去掉围栏行
        s = s.replaceAll("(?m)^\\s*```\\s*$", "");
        // 行首引用 > → 去掉
        s = s.replaceAll("(?m)^\\s*>\\s?", "");
        // 标题前缀 # → 去掉（再留正文）
        s = s.replaceAll("(?m)^\\s*#+\\s*", "");
        // 列表前缀 - * + → 去掉
        s = s.replaceAll("(?m)^\\s*[-*+]\\s*", "");
        // 加粗/斜体/行内代码标记去掉，保留文字
        s = s.replace("**", "").replace("__", "");
        // The lookarounds remove only asterisks that are not next to another asterisk. Since pairs
        // are already gone at this point, this catches italic markers.
        s = s.replaceAll("(?<!\\*)\\*(?!\\*)", "");
        s = s.replace("`", "");
        // 多余空行压缩为最多 2 个
        s = s.replaceAll("\\n{3,}", "\n\n");
        return s;
    }

    private String firstNonEmptyParagraph(String body) {
        for (String line : body.split("\\n")) {
            String p = line.trim();
            if (!p.isEmpty()) return p;
        }
        return "";
    }

    /** 按句末标点（。！？；.!?;）切句。 */
    private List<String> splitSentences(String text) {
        // Cuts after each of 。！？；.!? and ;, trimming each piece and dropping empty ones. For
        // example, "A。B! C" gives ["A。", "B!", "C"]. Text after the last mark becomes a final
        // sentence.
        List<String> out = new ArrayList<>();
        String t = text.trim();
        int last = 0;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c == '。' || c == '！' || c == '？' || c == '；' || c == '.' || c == '!' || c == '?' || c == ';') {
                String s = t.substring(last, i + 1).trim();
                if (!s.isEmpty()) out.add(s);
                last = i + 1;
            }
        }
        if (last < t.length()) {
            String tail = t.substring(last).trim();
            if (!tail.isEmpty()) out.add(tail);
        }
        return out;
    }

    /** 拆页位置，默认容差 10。 */
    private int pageCut(String s, int limit) {
        // The result is always min(length, limit), so a page break falls exactly at character 110
        // and ignores word boundaries.
        return pageCut(s, limit, 10);
    }

    /** 不超过 limit 时取全长，否则直接在 limit 处截断（tol 未使用）。 */
    private int pageCut(String s, int limit, int tol) {
        if (s.length() <= limit) return s.length();
        return limit;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onInventoryClose(InventoryCloseEvent e) {
        if (!(e.getPlayer() instanceof Player)) return;
        Player p = (Player) e.getPlayer();
        PendingSign ps = pendingSigs.get(p.getUniqueId());
        if (ps == null) return;
        if (!isBedrock(p)) return;
        // 基岩版关闭 GUI 不清除 pendingSigs，待签收保持到签收/拒签/重进。
    }

    /**
     * GUI slot3: 📖查看原文 — 打开协议电子书，置 readAgreement，不清除待签收。
     * GUI slot4: 签收 + GUI slot5: 拒签。
     *   签收：必须已查看原文（readAgreement），否则提示"请先点📖查看协议原文阅读全文，再签收"。
     *         以游戏ID作签名写回执并关 GUI。
     *   拒签：无条件——显示拒签后果 + 基岩版 Inventory 二次确认 → 确认执行动作 / 后悔回退。
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onInventoryClickGUI(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player)) return;
        Player p = (Player) e.getWhoClicked();
        PendingSign ps = pendingSigs.get(p.getUniqueId());
        if (ps == null) return;
        Inventory gui = e.getInventory();
        // Only a 9-slot inventory with no holder and the exact title AGREEMENT_SIGN is handled
        // here. Every other inventory click passes through.
        if (gui.getSize() != 9 || gui.getHolder() != null) return;
        String title = p.getOpenInventory().getTitle();
        if (!"AGREEMENT_SIGN".equals(title)) return;
        int slot = e.getSlot();
        ItemStack clicked = e.getCurrentItem();
        // Cancelled before the slot logic, so no item can be taken out of the GUI, including
        // clicks on empty slots.
        e.setCancelled(true);

        // slot 3: 📖查看原文 → 打开协议电子书，不弹窗
        if (slot == 3 && clicked != null && clicked.getType() == Material.WRITTEN_BOOK) {
            // The read flag is set before the book opens. If opening fails, the player still gets
            // the text through the chat fallback and may sign afterwards.
            readAgreement.add(p.getUniqueId());
            try {
                ItemStack book = createBookItem(ps.content, new File(ps.pendingFile).getName());
                ItemMeta bookMeta = book.getItemMeta();
                if (bookMeta instanceof BookMeta) {
                    p.openBook((BookMeta) bookMeta);
                } else {
                    // The chat fallback shows at most 400 characters; a 1000-character text shows
                    // its first 400 followed by "...".
                    p.sendMessage(net.kyori.adventure.text.Component.text("§7协议原文：\n" + (ps.content != null && ps.content.length() > 400 ? ps.content.substring(0, 400) + "..." : ps.content)));
                }
            } catch (Exception ex) {
                p.sendMessage(net.kyori.adventure.text.Component.text("§7协议原文：\n" + (ps.content != null && ps.content.length() > 400 ? ps.content.substring(0, 400) + "..." : ps.content)));
            }
            return;
        }

        if (slot == 4 && clicked != null && clicked.getType() == Material.LIME_STAINED_GLASS_PANE) {
            // Signing requires an earlier book click in this or an earlier GUI session;
            // readAgreement is cleared only on accept.
            if (!readAgreement.contains(p.getUniqueId())) {
                p.sendMessage(net.kyori.adventure.text.Component.text("§c请先点 📖查看协议原文 阅读全文，再签收。"));
                p.sendMessage(net.kyori.adventure.text.Component.text("§e未阅读协议原文无法签收。"));
                return;
            }
            // The player's own name is passed as the signature, so handleAccept's empty and
            // mismatch checks always pass on this path.
            handleAccept(p, ps, p.getName());  // 一律用游戏ID作签名
            readAgreement.remove(p.getUniqueId());  // 重置已读标记
            p.closeInventory();
        } else if (slot == 5 && clicked != null && clicked.getType() == Material.RED_STAINED_GLASS_PANE) {
            // Opening the confirmation inventory replaces this one. The pending entry stays, so
            // cancelling can reopen the signing GUI.
            showDenyConfirmGUI(p, ps);
        }
    }

    /** 从 GUI slot 3 物品的 lore 拼出签名文本 */
    private String getSignatureFromGUI(Inventory gui) {
        ItemStack book = gui.getItem(3);
        if (book != null && book.getType() == Material.WRITTEN_BOOK) {
            ItemMeta meta = book.getItemMeta();
            if (meta == null) return "";
            List<net.kyori.adventure.text.Component> lore = meta.lore();
            if (lore == null || lore.isEmpty()) return "";
            StringBuilder sb = new StringBuilder();
            for (net.kyori.adventure.text.Component c : lore) {
                sb.append(c.toString());
            }
            return sb.toString().trim();
        }
        return "";
    }

    /** 基岩版拒签二次确认 GUI：显示拒签后果 + 确认执行 deny / 取消 */
    private void showDenyConfirmGUI(Player p, PendingSign ps) {
        // The title AGREEMENT_DENY, the null holder and the 9 slots are what
        // onInventoryClickDenyConfirm matches.
        Inventory gui = Bukkit.createInventory(null, 9, "AGREEMENT_DENY");
        ItemStack info = new ItemStack(Material.RED_STAINED_GLASS_PANE, 1);
        info.setItemMeta(buildMeta(Material.RED_STAINED_GLASS_PANE, "§c§l拒签后果",
                "执行动作：" + ps.actions.denyAction + "\n请慎重考虑"));
        // The information pane in slot 3 is the same red glass as the confirm pane in slot 4, so
        // only the slot number tells a confirm click apart.
        gui.setItem(3, info);
        ItemStack confirm = new ItemStack(Material.RED_STAINED_GLASS_PANE, 1);
        confirm.setItemMeta(buildMeta(Material.RED_STAINED_GLASS_PANE, "§c§l确认拒签",
                "点击执行拒签动作（不可撤销）"));
        gui.setItem(4, confirm);
        ItemStack cancel = new ItemStack(Material.LIME_STAINED_GLASS_PANE, 1);
        cancel.setItemMeta(buildMeta(Material.LIME_STAINED_GLASS_PANE, "§a§l取消",
                "返回继续签收流程"));
        gui.setItem(5, cancel);
        p.openInventory(gui);
    }

    /** 基岩版拒签二次确认 GUI 点击：确认执行 deny / 取消拒签 */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onInventoryClickDenyConfirm(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player)) return;
        Player p = (Player) e.getWhoClicked();
        PendingSign ps = pendingSigs.get(p.getUniqueId());
        if (ps == null) return;
        Inventory gui = e.getInventory();
        if (gui.getSize() != 9 || gui.getHolder() != null) return;
        String title = p.getOpenInventory().getTitle();
        if (!"AGREEMENT_DENY".equals(title)) return;
        int slot = e.getSlot();
        ItemStack clicked = e.getCurrentItem();
        e.setCancelled(true);

        if (slot == 4 && clicked != null && clicked.getType() == Material.RED_STAINED_GLASS_PANE) {
            // 确认拒签 → 执行 deny 动作（del/kick/ban/banip），并清除 pending
            confirmDeny(p, new File(ps.pendingFile).getName(), draftSignatures.get(p.getUniqueId()));
            // confirmDeny 内部已经 executeDenyAction + cleanup + remove
            p.closeInventory();
        } else if (slot == 5 && clicked != null && clicked.getType() == Material.LIME_STAINED_GLASS_PANE) {
            // 取消拒签 → 回到同一待签收文件的签收箱子
            cancelDeny(p); // 提示草稿恢复
            // Rebuilds the signing GUI from the stored fields. The same ActionConfig object is
            // reused, so a deny value rewritten by executeDenyAction carries over.
            showBedrockSign(p, ps.pendingFile, ps.ackFileName, ps.content, ps.actions);
        }
    }

    private void showCustomScreen(Player p, String pendingFile, String ackFileName,
                                   String content, ActionConfig actions) {
        // Same folder-based flag as the Bedrock path; both paths must classify files the same way.
        // An agreement's own json block is marked in actions.fromJsonBlock instead.
        PendingSign ps = new PendingSign(pendingFile, ackFileName, content, actions,
                pendingFile.contains(NOTIFICATION_DIR));
        // The entry is stored before the dialog is built, so if building or showing the dialog
        // throws, the chat fallback below still finds this entry in onChat.
        pendingSigs.put(p.getUniqueId(), ps);

        try {
            String title = "【待签收】" + new File(pendingFile).getName();
            // Java players see only this preview; an 800-character text shows its first 500
            // characters plus the note. The full text is not offered on this path.
            String body = content.length() > 500 ? content.substring(0, 500) + "…（正文较长，此处显示前 500 字，完整原文请阅读后再表态）" : content;

            // Dialog input 区：签名输入框，填游戏ID作签名
            // canCloseWithEscape(false) + afterAction(CLOSE)：Esc 不可关，点按钮后关闭
            io.papermc.paper.registry.data.dialog.DialogBase base = io.papermc.paper.registry.data.dialog.DialogBase.builder(
                    net.kyori.adventure.text.Component.text(title))
                    .canCloseWithEscape(false)
                    .afterAction(io.papermc.paper.registry.data.dialog.DialogBase.DialogAfterAction.CLOSE)
                    .body(List.of(
                            io.papermc.paper.registry.data.dialog.body.DialogBody.plainMessage(
                                    net.kyori.adventure.text.Component.text(body)
                                            .color(NamedTextColor.GRAY), 400)))
                    .inputs(List.of(
                            io.papermc.paper.registry.data.dialog.input.DialogInput.text("signature", 300,
                                    net.kyori.adventure.text.Component.text("签名（输入您的游戏ID）"), true, "", 64, null)))
                    .build();

            // A use count of -1 means the callback is not retired after its first click, so the
            // button still responds on later clicks.
            net.kyori.adventure.text.event.ClickCallback.Options acceptOptions =
                    net.kyori.adventure.text.event.ClickCallback.Options.builder().uses(-1).build();
            net.kyori.adventure.text.event.ClickCallback.Options denyOptions =
                    net.kyori.adventure.text.event.ClickCallback.Options.builder().uses(-1).build();

            // 签收按钮：点击后读输入框签名 → 校验=游戏ID → 写回执
            io.papermc.paper.registry.data.dialog.ActionButton acceptBtn = io.papermc.paper.registry.data.dialog.ActionButton.create(
                    net.kyori.adventure.text.Component.text("§a§l✔ 签收"),
                    net.kyori.adventure.text.Component.text("确认签收用户协议（落盘回执单，玩家正常游戏）"),
                    200,
                    io.papermc.paper.registry.data.dialog.action.DialogAction.customClick((response, audience) -> {
                        if (!(audience instanceof Player)) return;
                        Player player = (Player) audience;
                        // The entry is read at click time rather than captured, so a click that
                        // arrives after the entry was removed does nothing.
                        PendingSign cur = pendingSigs.get(player.getUniqueId());
                        if (cur == null) return;
                        // "signature" is the input key declared in the dialog base above;
                        // onCustomClick reads the same key.
                        String signature = response.getText("signature");
                        String sigTrim = signature != null ? signature.trim() : "";
                        if (sigTrim.isEmpty()) {
                            // 签名为空 → 弹签名 Dialog 要求填写
                            showSignatureDialog(player, cur);
                        } else if (sigTrim.equalsIgnoreCase(player.getName())) {
                            handleAccept(player, cur, sigTrim);
                        } else {
                            // 签名与游戏ID不匹配 → 执行 deny 动作（闲杂人员过不了门禁）
                            player.sendMessage(net.kyori.adventure.text.Component.text(
                                    "§c签名「" + sigTrim + "」与您的游戏ID（" + player.getName() + "）不匹配，闲杂人员过不了门禁，将执行拒签动作。"));
                            // A wrong name denies at once with no confirmation. The deny action
                            // runs before the state is removed, so the kick or ban uses the
                            // entry's actions.
                            executeDenyAction(player, cur.actions, cur.isNotification);
                            cleanupUI(player);
                            pendingSigs.remove(player.getUniqueId());
                            draftSignatures.remove(player.getUniqueId());
                        }
                    }, acceptOptions));

            // 拒签按钮：弹拒签二次确认
            io.papermc.paper.registry.data.dialog.ActionButton denyBtn = io.papermc.paper.registry.data.dialog.ActionButton.create(
                    net.kyori.adventure.text.Component.text("§c§l✘ 拒签"),
                    net.kyori.adventure.text.Component.text("执行 " + ps.actions.denyAction + " 动作（不可撤销）"),
                    200,
                    io.papermc.paper.registry.data.dialog.action.DialogAction.customClick((response, audience) -> {
                        if (!(audience instanceof Player)) return;
                        Player player = (Player) audience;
                        PendingSign cur = pendingSigs.get(player.getUniqueId());
                        if (cur == null) return;
                        // 拒签一律弹二次确认 Dialog（与基岩版 showDenyConfirmGUI 对齐）；不自动拒签
                        showDenyConfirmDialog(player, cur);
                    }, denyOptions));

            // Dialog 类型：签收+拒签双按钮（类型定死 MultiActionType）
            io.papermc.paper.registry.data.dialog.type.MultiActionType type =
                    io.papermc.paper.registry.data.dialog.type.DialogType.multiAction(
                            List.of(acceptBtn, denyBtn), null, 1);

            // The dialog is built from an empty builder with the base and the two-button type.
            // With afterAction CLOSE, each button click closes it.
            Dialog dialog = Dialog.create(builder ->
                    builder.empty().base(base).type(type));
            p.showDialog(dialog);

            plugin.getLogger().info("[自定义屏幕] " + p.getName() + " Java版自定义屏幕已弹出: " + new File(pendingFile).getName());

        } catch (Exception ex) {
            plugin.getLogger().warning("[自定义屏幕] " + p.getName()
                + " 自定义屏幕失败，fallback 聊天: " + ex.getMessage());
            p.sendMessage(net.kyori.adventure.text.Component.text(
                "§6【待签收】" + new File(pendingFile).getName()));
            p.sendMessage(net.kyori.adventure.text.Component.text(
                "§7请输入您的游戏ID作为签名，然后回复："));
            p.sendMessage(net.kyori.adventure.text.Component.text(
                "  §a/sign§r = 签收  |  §c/deny§r = 拒签（执行 " + ps.actions.denyAction + "）"));
            p.sendMessage(net.kyori.adventure.text.Component.text(
                "§e未表态前每次上线都会重新提示，必须表态"));
        }
    }

    /**
     * 签名 Dialog：签名缺失时弹出单输入框窗，要求玩家填写游戏ID后确认签收。
     * 校验：签名=游戏ID→签收；签名≠游戏ID→执行拒签动作。
     * 用于主 Dialog 提交时签名为空的场景。
     */
    private void showSignatureDialog(Player p, PendingSign ps) {
        try {
            io.papermc.paper.registry.data.dialog.DialogBase base = io.papermc.paper.registry.data.dialog.DialogBase.builder(
                    net.kyori.adventure.text.Component.text("【请签收】" + new File(ps.pendingFile).getName()))
                    .canCloseWithEscape(false)
                    .afterAction(io.papermc.paper.registry.data.dialog.DialogBase.DialogAfterAction.CLOSE)
                    .body(List.of(
                            io.papermc.paper.registry.data.dialog.body.DialogBody.plainMessage(
                                    net.kyori.adventure.text.Component.text("§e您尚未填写签名。请输入您的游戏ID作为签名后确认签收。")
                                            .color(NamedTextColor.YELLOW), 300)))
                    .inputs(List.of(
                            io.papermc.paper.registry.data.dialog.input.DialogInput.text("signature", 300,
                                    net.kyori.adventure.text.Component.text("签名（输入您的游戏ID）"), true, "", 64, null)))
                    .build();
            net.kyori.adventure.text.event.ClickCallback.Options sigOpts =
                    net.kyori.adventure.text.event.ClickCallback.Options.builder().uses(-1).build();
            // 签收按钮：读输入框签名 → 校验同上
            io.papermc.paper.registry.data.dialog.ActionButton confirmBtn = io.papermc.paper.registry.data.dialog.ActionButton.create(
                    net.kyori.adventure.text.Component.text("§a§l✔ 确认签收"),
                    net.kyori.adventure.text.Component.text("填写签名后确认签收用户协议"),
                    200,
                    io.papermc.paper.registry.data.dialog.action.DialogAction.customClick((response, audience) -> {
                        if (!(audience instanceof Player)) return;
                        Player player = (Player) audience;
                        PendingSign cur = pendingSigs.get(player.getUniqueId());
                        if (cur == null) return;
                        String signature = response.getText("signature");
                        String sigTrim = signature != null ? signature.trim() : "";
                        // An empty entry opens a fresh copy of this dialog. This repeats until the
                        // player enters something or the entry disappears.
                        if (sigTrim.isEmpty()) {
                            player.sendMessage(net.kyori.adventure.text.Component.text("§c签名不能为空，请重新填写您的游戏ID"));
                            showSignatureDialog(player, cur);
                        } else if (sigTrim.equalsIgnoreCase(player.getName())) {
                            handleAccept(player, cur, sigTrim);
                        } else {
                            // 签名与游戏ID不匹配 → 执行 deny 动作（闲杂人员过不了门禁）
                            player.sendMessage(net.kyori.adventure.text.Component.text(
                                    "§c签名「" + sigTrim + "」与您的游戏ID（" + player.getName() + "）不匹配，闲杂人员过不了门禁，将执行拒签动作。"));
                            // Same outcome as the main dialog: a wrong name runs the deny action
                            // immediately, then the UI and state are cleared.
                            executeDenyAction(player, cur.actions, cur.isNotification);
                            cleanupUI(player);
                            pendingSigs.remove(player.getUniqueId());
                            draftSignatures.remove(player.getUniqueId());
                        }
                    }, sigOpts));
            io.papermc.paper.registry.data.dialog.type.MultiActionType type =
                    io.papermc.paper.registry.data.dialog.type.DialogType.multiAction(List.of(confirmBtn), null, 1);
            Dialog dialog = Dialog.create(builder ->
                    builder.empty().base(base).type(type));
            p.showDialog(dialog);
            plugin.getLogger().info("[自定义屏幕] " + p.getName() + " 签名 Dialog 已弹出（签名缺失，要求填写）");
        } catch (Exception ex) {
            plugin.getLogger().warning("[自定义屏幕] 签名 Dialog 弹出失败: " + ex.getMessage());
            // When the dialog cannot be shown, the player is pointed to a command path that ends
            // in handleSignCommand-style signing with an explicit name.
            p.sendMessage(net.kyori.adventure.text.Component.text("§c签名 Dialog 弹出失败，请直接输入 /taltara sign <您的游戏ID> 签收"));
        }
    }

    /**
     * 拒签二次确认 Dialog：显示拒签后果（del=删号+踢出；其余=相应动作），避免误点拒签。
     * 确认拒签 → 执行 deny 动作+清除pending；后悔 → 重弹主协议窗口。
     * 对标基岩版 showDenyConfirmGUI。
     */
    private void showDenyConfirmDialog(Player p, PendingSign ps) {
        try {
            // 拒签后果说明：del → 删号+踢出；其余 → 相应动作（由配置决定）
            String consequences = ps.actions.denyAction.equalsIgnoreCase("del")
                    ? "§c拒签后果：账号将从登录数据库删除，并被踢出服务器，需重新注册后方可再次进入。此操作不可撤销。"
                    : "§c拒签后果：执行 " + ps.actions.denyAction + " 动作（具体后果取决于配置）。";
            io.papermc.paper.registry.data.dialog.DialogBase base = io.papermc.paper.registry.data.dialog.DialogBase.builder(
                    net.kyori.adventure.text.Component.text("【拒签确认】" + new File(ps.pendingFile).getName()))
                    .canCloseWithEscape(true)
                    .afterAction(io.papermc.paper.registry.data.dialog.DialogBase.DialogAfterAction.NONE)
                    .body(List.of(
                            io.papermc.paper.registry.data.dialog.body.DialogBody.plainMessage(
                                    net.kyori.adventure.text.Component.text(consequences)
                                            .color(NamedTextColor.RED), 400),
                            io.papermc.paper.registry.data.dialog.body.DialogBody.plainMessage(
                                    net.kyori.adventure.text.Component.text("§7您确定要拒签吗？点「确认拒签」执行，点「后悔，继续签署」退回重新签署。")
                                            .color(NamedTextColor.GRAY), 300)))
                    .build();
            net.kyori.adventure.text.event.ClickCallback.Options denyConfirmOpts =
                    net.kyori.adventure.text.event.ClickCallback.Options.builder().uses(-1).build();
            net.kyori.adventure.text.event.ClickCallback.Options denyCancelOpts =
                    net.kyori.adventure.text.event.ClickCallback.Options.builder().uses(-1).build();
            // 确认拒签按钮执行 deny；后悔按钮重弹主协议窗口
            io.papermc.paper.registry.data.dialog.ActionButton confirmDenyBtn = io.papermc.paper.registry.data.dialog.ActionButton.create(
                    net.kyori.adventure.text.Component.text("§c§l✘ 确认拒签"),
                    net.kyori.adventure.text.Component.text("执行 " + ps.actions.denyAction + " 动作（不可撤销）"),
                    200,
                    io.papermc.paper.registry.data.dialog.action.DialogAction.customClick((response, audience) -> {
                        if (!(audience instanceof Player)) return;
                        Player player = (Player) audience;
                        PendingSign cur = pendingSigs.get(player.getUniqueId());
                        if (cur == null) return;
                        // Passing the pending file's own name makes confirmDeny's title check
                        // pass, so this click always executes the deny action.
                        confirmDeny(player, new File(cur.pendingFile).getName(), "");
                    }, denyConfirmOpts));
            io.papermc.paper.registry.data.dialog.ActionButton regretBtn = io.papermc.paper.registry.data.dialog.ActionButton.create(
                    net.kyori.adventure.text.Component.text("§a§l↩ 后悔，继续签署"),
                    net.kyori.adventure.text.Component.text("退回主 Dialog 重新签署用户协议"),
                    200,
                    io.papermc.paper.registry.data.dialog.action.DialogAction.customClick((response, audience) -> {
                        if (!(audience instanceof Player)) return;
                        Player player = (Player) audience;
                        PendingSign cur = pendingSigs.get(player.getUniqueId());
                        if (cur == null) return;
                        player.sendMessage(net.kyori.adventure.text.Component.text("§6已退回，请重新签署用户协议"));
                        // The main screen reopens 2 ticks later, and only if the player is still
                        // online and still pending. A deny completed in the meantime therefore
                        // leaves nothing to reopen.
                        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                            if (player.isOnline() && pendingSigs.containsKey(player.getUniqueId())) {
                                showCustomScreen(player, cur.pendingFile, cur.ackFileName, cur.content, cur.actions);
                            }
                        }, 2L);
                    }, denyCancelOpts));
            io.papermc.paper.registry.data.dialog.type.MultiActionType type =
                    io.papermc.paper.registry.data.dialog.type.DialogType.multiAction(List.of(confirmDenyBtn, regretBtn), null, 1);
            Dialog dialog = Dialog.create(builder ->
                    builder.empty().base(base).type(type));
            p.showDialog(dialog);
            plugin.getLogger().info("[自定义屏幕] " + p.getName() + " 拒签二次确认 Dialog 已弹出");
        } catch (Exception ex) {
            // 拒签二次确认弹窗失败 → 3 秒后重弹一次；仍失败则自动执行拒签动作
            plugin.getLogger().warning("[自定义屏幕] 拒签确认 Dialog 弹出失败: " + ex.getMessage() + "，3 秒后重弹一次，仍失败则自动拒签送客。");
            // On failure, another attempt is scheduled 60 ticks later, provided the player is
            // still online and still pending.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                if (!p.isOnline()) return;
                PendingSign cur = pendingSigs.get(p.getUniqueId());
                if (cur == null) return;
                try {
                    showDenyConfirmDialog(p, cur);
                } catch (Exception ex2) {
                    plugin.getLogger().warning("[自定义屏幕] " + p.getName() + " 拒签 Dialog 二次重弹仍失败，自动拒签送客（执行 " + cur.actions.denyAction + " 动作）");
                    p.sendMessage(net.kyori.adventure.text.Component.text("§c拒签确认 Dialog 弹出失败，已自动为您执行拒签（" + cur.actions.denyAction + "）。"));
                    // Routes through handleDenyCommand, which calls confirmDeny with the pending
                    // file's name and runs the deny action without further confirmation.
                    handleDenyCommand(p, new String[0]);
                }
            }, 60L);
        }
    }

    private ItemMeta buildMeta(Material mat,
                               String displayName, String lore) {
        // Gets fresh meta for the material from the item factory. The display name is set through
        // the legacy String setter, so § codes in it apply.
        ItemMeta meta = plugin.getServer().getItemFactory().getItemMeta(mat);
        if (meta != null) {
            meta.setDisplayName(displayName);
            List<net.kyori.adventure.text.Component> lores = new ArrayList<>();
            // Each "\n" starts a new gray lore line. For example, "执行动作：kick\n请慎重考虑" becomes two
            // lines.
            for (String line : lore.split("\n")) {
                lores.add(net.kyori.adventure.text.Component.text(line)
                        .color(NamedTextColor.GRAY));
            }
            meta.lore(lores);
        }
        return meta;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player)) return;
        Player p = (Player) e.getWhoClicked();
        PendingSign ps = pendingSigs.get(p.getUniqueId());
        if (ps == null) return;

        Inventory gui = e.getInventory();
        // While a player has a pending entry, every click in a 9-slot inventory without a holder
        // is cancelled below, whatever the inventory's title.
        if (gui.getSize() != 9 || gui.getHolder() != null) return;

        String title = p.getOpenInventory().getTitle();
        int slot = e.getSlot();
        ItemStack clicked = e.getCurrentItem();
        e.setCancelled(true);

        if (title.contains("【待签收】")) {
            if (slot == 4 && clicked != null
                    && clicked.getType() == Material.LIME_STAINED_GLASS_PANE) {
                String signature = getSignatureFromGUI(gui);
                if (signature == null || signature.isEmpty()) {
                    p.sendMessage(net.kyori.adventure.text.Component.text("§c请先右键书（slot 3）写入您的游戏ID作为签名再签收"));
                    return;
                }
                if (!signature.equalsIgnoreCase(p.getName())) {
                    p.sendMessage(net.kyori.adventure.text.Component.text("§c签名与您的游戏ID不匹配，请重新写入"));
                    return;
                }
                handleAccept(p, ps, signature);
                p.closeInventory();
            } else if (slot == 5 && clicked != null
                    && clicked.getType() == Material.RED_STAINED_GLASS_PANE) {
                p.closeInventory();
                showDenyConfirmGUI(p, ps);
            } else if (slot == 3 && clicked != null
                    && clicked.getType() == Material.WRITTEN_BOOK) {
                p.sendMessage(net.kyori.adventure.text.Component.text("§e右键书 → 填写您的游戏ID作为签名 → 关闭书本"));
                p.sendMessage(net.kyori.adventure.text.Component.text("§7填写后关闭书本，再点绿色按钮签收"));
            }
        } else if (title.contains("【拒签确认】")) {
            // 二次确认 GUI：slot 4=确认拒签，slot 5=取消
            if (slot == 4 && clicked != null
                    && clicked.getType() == Material.RED_STAINED_GLASS_PANE) {
                // 确认拒签 → 执行 deny 动作
                confirmDeny(p, new File(ps.pendingFile).getName(),
                        draftSignatures.get(p.getUniqueId()));
                p.closeInventory();
            } else if (slot == 5 && clicked != null
                    && clicked.getType() == Material.LIME_STAINED_GLASS_PANE) {
                // 取消拒签
                cancelDeny(p);
                p.closeInventory();
            }
        }
    }

    /**
     * The command and chat paths can reach this method with an empty or mismatched signature, so
     * the checks are repeated here. Either check fails without changing state.
     */
    private void handleAccept(Player p, PendingSign ps, String signature) {
        if (signature == null || signature.isEmpty()) {
            p.sendMessage(net.kyori.adventure.text.Component.text("§c请先右键书（slot 3）输入您的游戏ID作为签名再签收"));
            return;
        }
        if (!signature.equalsIgnoreCase(p.getName())) {
            p.sendMessage(net.kyori.adventure.text.Component.text("§c签名与您的游戏ID不匹配，请重新输入"));
            return;
        }
        // Classification and receipt naming repeat the rule in checkAndShowPending, so the receipt
        // written here is the one that check looks for.
        boolean isGlobal = ps.pendingFile.contains(AGREEMENT_DIR);
        File ackDir = new File(plugin.getDataFolder(),
            isGlobal ? ACK_DIR_AGREEMENT : ACK_DIR_NOTIFICATION);
        ensureDir(ackDir);

        // 回执文件名：协议=<玩家名>.md，公告=源文件名；内容=签收时间+签名+来源
        String ackName = isGlobal
            ? p.getName() + ".md"
            : new File(ps.pendingFile).getName();
        File ackFile = new File(ackDir, ackName);

        try {
            // The receipt has three UTF-8 lines: "accept" with a 年/月/日 点/分 timestamp, the
            // signature as typed, and the source file name. Its non-zero length is what marks the
            // document as signed.
            String content = "accept " + LocalDateTime.now().format(
                    DateTimeFormatter.ofPattern("yyyy年MM月dd日 HH点mm分")) + "\n";
            content += "签名：" + signature + "\n";
            content += "来源：" + new File(ps.pendingFile).getName() + "\n";
            // Files.write replaces any existing receipt with the same name.
            Files.write(ackFile.toPath(), content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            plugin.getLogger().warning("[自定义屏幕] 写入回执单失败: " + ex.getMessage());
            p.sendMessage(net.kyori.adventure.text.Component.text("§c回执单写入失败，请联系管理员"));
            // On a write failure the pending entry is kept, so the player can sign again without
            // rejoining.
            return;
        }

        plugin.getLogger().info("[自定义屏幕] " + p.getName() + " 签收成功: " + ackName
            + "（来源 " + new File(ps.pendingFile).getName() + "）");
        p.sendMessage(net.kyori.adventure.text.Component.text(
            "§a已签收：" + new File(ps.pendingFile).getName()));
        // State is cleared only after the receipt is on disk and the player has been told.
        cleanupUI(p);
        pendingSigs.remove(p.getUniqueId());
        draftSignatures.remove(p.getUniqueId());

        // 签收后 20 tick 重新扫描，有剩余待签收通知则弹下一窗
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!p.isOnline()) return;
            try {
                checkAndShowPending(p);
            } catch (Exception ex2) {
                plugin.getLogger().warning("[自定义屏幕] " + p.getName() + " 签收后自动重弹异常: " + ex2.getMessage());
            }
        }, 20L);
    }

    private void handleDeny(Player p, PendingSign ps) {
        // 显示deny确认字样，不立即执行，等待确认
        p.sendMessage(net.kyori.adventure.text.Component.text("§c§l【拒签确认】"));
        p.sendMessage(net.kyori.adventure.text.Component.text(
                "§7您即将拒签「" + new File(ps.pendingFile).getName() + "」"));
        p.sendMessage(net.kyori.adventure.text.Component.text(
                "§e拒签后果：" + ps.actions.denyAction));
        p.sendMessage(net.kyori.adventure.text.Component.text(
                "§7输入 /taltara confirm deny " +
                new File(ps.pendingFile).getName() + " 确认拒签，或 /taltara cancel 取消"));
        // 临时存储等待确认状态
        pendingSigs.put(p.getUniqueId(), ps);
    }

    public void confirmDeny(Player player, String title, String signature) {
        PendingSign ps = pendingSigs.get(player.getUniqueId());
        if (ps == null) {
            player.sendMessage(net.kyori.adventure.text.Component.text("§c未找到待签收通知"));
            return;
        }
        // The test is a substring match. "rules" matches Steve.rules.md, and an empty title
        // matches any file.
        if (!new File(ps.pendingFile).getName().contains(title)) {
            player.sendMessage(net.kyori.adventure.text.Component.text(
                    "§c标题不匹配，当前待签收：" + new File(ps.pendingFile).getName()));
            return;
        }
        // Deny runs before the UI is closed and the state removed. A kick or ban during
        // executeDenyAction still leaves this cleanup to run.
        executeDenyAction(player, ps.actions, ps.isNotification);
        cleanupUI(player);
        pendingSigs.remove(player.getUniqueId());
        draftSignatures.remove(player.getUniqueId());
    }

    /**
     * 取消拒签（基岩版拒签确认 GUI 的"取消"）。
     * 保留草稿不清，提示玩家重新点绿色按钮签收或红色按钮拒签；签收箱子由基岩版 GUI 点击处重开。
     */
    public void cancelDeny(Player player) {
        PendingSign ps = pendingSigs.get(player.getUniqueId());
        if (ps == null) {
            player.sendMessage(net.kyori.adventure.text.Component.text("§7无待确认的拒签"));
            return;
        }
        // 保留draftSignatures草稿（后悔后点确认拒签仍能用签名）
        String draft = draftSignatures.get(player.getUniqueId());
        if (draft != null && !draft.isEmpty()) {
            player.sendMessage(net.kyori.adventure.text.Component.text(
                    "§6已恢复草稿，签名：" + draft + "。请重新点绿色按钮签收或红色按钮拒签"));
        } else {
            player.sendMessage(net.kyori.adventure.text.Component.text("§6已取消拒签。请重新点绿色按钮签收或红色按钮拒签"));
        }
    }

    /** 把拒签动作的别名统一为 del / kick，其余原样（小写）返回 */
    private static String normalizeAction(String raw) {
        if (raw == null) return "";
        String a = raw.trim().toLowerCase();
        switch (a) {
            case "rm":
            case "delete":
            case "remove":
            case "delaccount":
            case "删号":
            case "删除":
                return "del";
            case "踢出":
            case "踢掉":
            case "踢":
                return "kick";
            default:
                return a;
        }
    }

    /**
     * 执行拒签动作（del / kick / ban / banip，未知值按 kick 处理）。
     * 用户协议（非通知）且无 json 块时重新读取 用户协议/action.json，deny 值有变化则覆盖弹窗时刻的旧值。
     */
    private void executeDenyAction(Player p, ActionConfig actions, boolean isNotification) {
        String oldDeny = actions.denyAction;
        // Agreement denials without their own json block re-read action.json at the moment of
        // denial, so an edit made while the screen was open takes effect. The new value is written
        // into the shared ActionConfig, so later uses of the same pending entry see it too.
        if (!isNotification && !actions.fromJsonBlock) {
            try {
                File diagJson = new File(plugin.getDataFolder(), "用户协议/action.json");
                if (diagJson.exists()) {
                    // A fresh ActionConfig defaults deny to kick. If action.json has no usable
                    // deny field or cannot be parsed, that kick replaces any different value shown
                    // on screen.
                    String raw = new String(Files.readAllBytes(diagJson.toPath()));
                    plugin.getLogger().warning("[自定义屏幕][诊断] action.json 原文（路径: "
                            + diagJson.getAbsolutePath() + "）:\n" + raw);
                    ActionConfig fresh = new ActionConfig();
                    parseJsonConfig(raw, fresh);
                    if (fresh.denyAction != null && !fresh.denyAction.isEmpty()
                            && !fresh.denyAction.equalsIgnoreCase(oldDeny)) {
                        plugin.getLogger().warning("[自定义屏幕][诊断] 重新读取 action.json 的 deny 值: "
                                + fresh.denyAction + "（弹窗时刻旧值: " + oldDeny + "），已覆盖");
                        // The value is written into the shared ActionConfig, so a later
                        // confirmation screen for the same entry shows the new action.
                        actions.denyAction = fresh.denyAction;
                    }
                } else {
                    plugin.getLogger().warning("[自定义屏幕][诊断] action.json 不存在（路径: "
                            + diagJson.getAbsolutePath() + "），沿用弹窗时刻值 " + oldDeny);
                }
            } catch (Exception ex) {
                plugin.getLogger().warning("[自定义屏幕][诊断] 读取 action.json 失败: "
                        + ex.getMessage() + "，沿用弹窗时刻值 " + oldDeny);
            }
        } else {
            plugin.getLogger().info("[自定义屏幕][诊断] JSON 块场景，沿用 markdown 内嵌 json 块的 deny 值: "
                    + oldDeny + "（不重读 action.json）");
        }
        // Normalized again, so a value read from either source takes its alias form (for example,
        // 删除 becomes del) before the switch.
        String action = normalizeAction(actions.denyAction);
        plugin.getLogger().info("[自定义屏幕] 玩家 " + p.getName() + " 拒签，执行动作: " + action
                + "（弹窗时刻旧 deny 值: " + oldDeny + "，最终执行值: " + actions.denyAction + "）");
        Main main = (Main) plugin;
        switch (action) {
            case "del":
                try {
                    // A missing database or a failed delete is only logged. The player is still
                    // marked and kicked, so del always removes the player from the server.
                    if (main.getDb() != null) {
                        main.getDb().deleteUser(p.getName());
                        plugin.getLogger().info("[自定义屏幕] " + p.getName() + " 账号已删除（del/rm）");
                    } else {
                        plugin.getLogger().warning("[自定义屏幕] " + p.getName()
                                + " 拒签 del 动作但 DB 未初始化，跳过删号仅踢出");
                    }
                } catch (Exception ex) {
                    plugin.getLogger().warning("[自定义屏幕] 删号失败: " + ex.getMessage());
                }
                // The mark is set even when no database row was deleted.
                main.markDeletedByDeny(p.getName());
                p.kick(net.kyori.adventure.text.Component.text(isNotification
                        ? "您已拒签该通知，账号已被删除并被踢出服务器，需重新注册后方可再次进入。如有疑问请联系管理员。"
                        : "您已拒签用户协议，账号已被删除并被踢出服务器，需重新注册后方可再次进入。如有疑问请联系管理员。"));
                break;
            case "kick":
                p.kick(net.kyori.adventure.text.Component.text(isNotification
                        ? "您已拒签该通知，已被踢出服务器。如有疑问请联系管理员。"
                        : "您已拒签用户协议，已被踢出服务器。如有疑问请联系管理员。"));
                plugin.getLogger().info("[自定义屏幕] " + p.getName() + " 已踢出（kick）");
                break;
            // The name ban lasts 365 days with source Taltara. The last argument asks the server
            // to kick the player immediately.
            case "ban": {
                p.ban(isNotification
                        ? "您已拒签该通知，已被封禁 1 年。如有疑问请联系管理员。"
                        : "您已拒签用户协议，已被封禁 1 年。如有疑问请联系管理员。",
                        Duration.ofDays(365L), "Taltara", true);
                plugin.getLogger().info("[自定义屏幕] " + p.getName() + " 已封禁 1 年（ban）");
                break;
            }
            case "banip": {
                // The address comes from the player's connection. Without one, the player is only
                // kicked and asked to deny again on the next login.
                String ip = p.getAddress() != null ? p.getAddress().getAddress().getHostAddress() : "";
                if (!ip.isEmpty()) {
                    // Both the player name and the address are banned for 365 days. A failure of
                    // the IP ban is ignored, leaving the name ban in place; the name ban kicks last.
                    String reason = "IP " + ip + " 已被封禁 1 年。如有疑问请联系管理员。";
                    try {
                        p.banIp(reason, Duration.ofDays(365L), "Taltara", false);
                    } catch (Exception ignored) {}
                    p.ban(reason, Duration.ofDays(365L), "Taltara", true);
                    plugin.getLogger().info("[自定义屏幕] " + p.getName() + " IP " + ip + " 已封禁 1 年（banip）");
                    break;
                }
                p.kick(net.kyori.adventure.text.Component.text("IP 获取失败，请重新登录并拒签。"));
                break;
            }
            // Any value outside del, kick, ban and banip still removes the player with a kick, so
            // no deny can leave the player online.
            default:
                plugin.getLogger().warning("[自定义屏幕] 未知拒签动作「" + action + "」（原始值「" + actions.denyAction
                        + "」），已保底执行 kick。合法值：del/rm/delete/删号、kick/踢出、ban、banip");
                p.kick(net.kyori.adventure.text.Component.text(isNotification
                        ? "您已拒签该通知，已被踢出服务器（拒签动作未识别，已执行保底踢出）。如有疑问请联系管理员。"
                        : "您已拒签用户协议，已被踢出服务器（拒签动作未识别，已执行保底踢出）。如有疑问请联系管理员。"));
                break;
        }
    }

    /** 读取 用户协议/action.json 的 deny 字段，用于名单拦截时的自动拒签动作（默认 kick） */
    private String loadAgreementDenyAction() {
        // Any failure (missing file, read error, parse error) gives kick, as does a file with no
        // deny field, because a fresh config defaults to kick.
        try {
            File f = new File(plugin.getDataFolder(), "用户协议/action.json");
            if (!f.exists()) return "kick";
            String raw = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            ActionConfig cfg = new ActionConfig();
            parseJsonConfig(raw, cfg);
            return (cfg.denyAction == null || cfg.denyAction.isEmpty()) ? "kick" : cfg.denyAction;
        } catch (Exception e) { return "kick"; }
    }

    /** 按 deny 动作执行（用于名单拦截，不弹屏）：del 删DB+标记删号+踢出，其余一律踢出 */
    private void kickByDenyAction(Player p, String action, boolean isNotification) {
        // Only del differs here: it deletes the account, marks it and kicks. ban, banip and
        // unknown values all produce a plain kick with the same message. Exceptions from the
        // delete or the mark are swallowed, so the kick still happens.
        action = normalizeAction(action);
        final String msg = "您已拒签用户协议，无法进入服务器。如有疑问请联系管理员。";
        switch (action) {
            case "del": {
                // del：删DB+标记删号+踢出，重新注册前不可进入
                final Main main = (Main) plugin;
                try {
                    if (main.getDb() != null) main.getDb().deleteUser(p.getName());
                    main.markDeletedByDeny(p.getName());
                } catch (Exception ex) {}
                p.kick(net.kyori.adventure.text.Component.text(msg));
                break;
            }
            case "kick":
            default:
                p.kick(net.kyori.adventure.text.Component.text(msg));
                break;
        }
    }

    /**
     * Only closes the currently open inventory, which is the Bedrock GUI or the confirmation GUI.
     */
    private void cleanupUI(Player p) { p.closeInventory(); }

    /**
     * 从通知内容中解析动作配置（默认 deny=kick）。
     * 来源优先级：
     *   1. 正文中的 ```json {...} ``` 块
     *   2. 没有 json 块且文件位于「用户协议」目录时，读 用户协议/action.json
     */
    private ActionConfig parseActionConfig(String content, String filePath) {
        // filePath is tested against 用户协议 like isGlobal in checkAndShowPending;
        // elsewhere the deny stays kick unless a json block sets it.
        ActionConfig config = new ActionConfig();
        config.acceptAction = "";
        config.denyAction = "kick";

        // The block must start with ```json, a newline and "{", and end with "}" on a line
        // followed by ```. The lazy match grows until that closing pattern fits, so a nested value
        // such as {"deny":{"action":"ban"}} is captured whole.
        Pattern jsonPattern = Pattern.compile("```json\\s*\\n(\\{.*?\\})\\s*\\n```",
                Pattern.DOTALL);
        Matcher m = jsonPattern.matcher(content);
        if (m.find()) {
            parseJsonConfig(m.group(1), config);
            // Marking the source makes executeDenyAction keep this value instead of re-reading
            // action.json at denial time.
            config.fromJsonBlock = true;
        } else if (filePath.contains(AGREEMENT_DIR)) {
            // 全局用户协议无 json → 读取 用户协议/action.json
            File actionJson = new File(plugin.getDataFolder(), AGREEMENT_DIR + "/action.json");
            boolean loaded = false;
            try {
                String json = new String(Files.readAllBytes(actionJson.toPath()));
                // parseJsonConfig swallows parse errors, so invalid JSON still counts as loaded
                // and leaves deny at kick.
                parseJsonConfig(json, config);
                loaded = true;
                plugin.getLogger().info("[自定义屏幕] 已加载 action.json: " + actionJson.getAbsolutePath()
                        + "（deny=" + config.denyAction + ", accept=" + config.acceptAction + "）");
            } catch (IOException ex) {
                plugin.getLogger().warning("[自定义屏幕] 读取 action.json 失败: " + ex.getMessage()
                        + "（尝试路径: " + actionJson.getAbsolutePath() + "）"
                        + "，deny 保持默认 " + config.denyAction);
            }
            // 兜底：若相对路径失败，尝试绝对路径（dataFolder/用户协议/action.json）
            if (!loaded) {
                // The second attempt builds the path from the absolute data folder string. If it
                // also fails, deny stays at the default kick.
                String absPath = plugin.getDataFolder().getAbsolutePath() + File.separator + AGREEMENT_DIR + File.separator + "action.json";
                try {
                    String json2 = new String(Files.readAllBytes(Paths.get(absPath)));
                    parseJsonConfig(json2, config);
                    loaded = true;
                    plugin.getLogger().info("[自定义屏幕] 兜底路径加载 action.json 成功: " + absPath
                            + "（deny=" + config.denyAction + "）");
                } catch (IOException ex2) {
                    plugin.getLogger().severe("[自定义屏幕] 兜底路径也读取失败: " + ex2.getMessage()
                            + "，action.json 未生效，deny 动作保持默认 kick（不删 DB，仅踢出）。"
                            + "请检查 用户协议/action.json 是否存在且 JSON 合法。");
                }
            }
        }
        // 公告/玩家通知：初始为默认 kick，文件级 json 会覆盖

        return config;
    }

    private void parseJsonConfig(String json, ActionConfig config) {
        try {
            // The top level must be a JSON object; anything else throws and is caught below,
            // leaving both fields unchanged.
            com.google.gson.JsonObject obj = com.google.gson.JsonParser.parseString(json).getAsJsonObject();

            if (obj.has("accept")) {
                com.google.gson.JsonElement el = obj.get("accept");
                if (el.isJsonPrimitive()) {
                    config.acceptAction = el.getAsString();
                } else if (el.isJsonObject()) {
                    com.google.gson.JsonObject ao = el.getAsJsonObject();
                    if (ao.has("action")) config.acceptAction = ao.get("action").getAsString();
                }
            }
            // deny accepts a string or an object with an "action" field, for example "deny":"rm"
            // or "deny":{"action":"rm"}, and both give del. Only deny is normalized; accept is
            // stored as written.
            if (obj.has("deny")) {
                com.google.gson.JsonElement el = obj.get("deny");
                if (el.isJsonPrimitive()) {
                    config.denyAction = normalizeAction(el.getAsString());
                } else if (el.isJsonObject()) {
                    com.google.gson.JsonObject dobj = el.getAsJsonObject();
                    if (dobj.has("action")) config.denyAction = normalizeAction(dobj.get("action").getAsString());
                }
            }
        } catch (Exception e) { /* ignore */ }
    }

    /**
     * Uses the synchronous PlayerChatEvent, skips messages that are already cancelled, and acts
     * only for players with a pending entry.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(PlayerChatEvent e) {
        Player p = e.getPlayer();
        PendingSign ps = pendingSigs.get(p.getUniqueId());
        if (ps == null) return;

        // Only the keyword match uses the lowercased form; the draft keeps the message's original
        // case and spacing, trimmed.
        String msg = e.getMessage().trim().toLowerCase();

        // 已有草稿签名：sign 校验后签收（不匹配则执行拒签），deny 直接拒签，其它消息放行
        String draft = draftSignatures.get(p.getUniqueId());
        // With a draft stored, only sign and deny keywords are consumed. Any other message returns
        // without cancelling and reaches chat normally.
        if (draft != null && !draft.isEmpty()) {
            if (msg.equals("sign") || msg.equals("s") || msg.equals("签收")) {
                // The draft is compared ignoring case, so typing "steve" then "s" signs for Steve.
                // A wrong draft denies at once, with no confirmation.
                if (!draft.equalsIgnoreCase(p.getName())) {
                    p.sendMessage(net.kyori.adventure.text.Component.text(
                            "§c签名「" + draft + "」与您的游戏ID（" + p.getName() + "）不匹配，闲杂人员过不了门禁，将执行拒签动作。"));
                    executeDenyAction(p, ps.actions, ps.isNotification);
                    cleanupUI(p);
                    pendingSigs.remove(p.getUniqueId());
                    draftSignatures.remove(p.getUniqueId());
                    e.setCancelled(true);
                    return;
                }
                handleAccept(p, ps, draft);
            } else if (msg.equals("deny") || msg.equals("d") || msg.equals("拒签")) {
                confirmDeny(p, new File(ps.pendingFile).getName(), draft);
            } else {
                return;
            }
            e.setCancelled(true);
            return;
        }

        // Without a draft, a deny keyword denies immediately, a sign keyword only prompts, and
        // anything else is stored as the draft and kept out of public chat. For example, "Steve"
        // followed by "sign" signs.
        if (msg.equals("deny") || msg.equals("d") || msg.equals("拒签")) {
            confirmDeny(p, new File(ps.pendingFile).getName(), "");
            e.setCancelled(true);
        } else if (msg.equals("sign") || msg.equals("s") || msg.equals("签收")) {
            p.sendMessage(net.kyori.adventure.text.Component.text("§c请先输入您的游戏ID作为签名，再回复 sign 签收"));
            e.setCancelled(true);
        } else {
            // 普通聊天|签名：记录为草稿签名，转发阻断
            draftSignatures.put(p.getUniqueId(), e.getMessage().trim());
            p.sendMessage(net.kyori.adventure.text.Component.text(
                    "§a已记录签名：" + e.getMessage().trim()));
            p.sendMessage(net.kyori.adventure.text.Component.text(
                    "§e回复 §l/sign§r 签收 或 §l/deny§r 拒签（执行 " + ps.actions.denyAction + "）"));
            e.setCancelled(true);
        }
    }

    // ===== Java 版自定义屏幕按钮回调 =====
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onCustomClick(io.papermc.paper.event.player.PlayerCustomClickEvent e) {
        // Only events that carry a dialog response are handled here; other custom clicks are
        // ignored.
        if (e.getDialogResponseView() == null) return;

        // 通过连接本身定位玩家（PlayerCustomClickEvent 不提供 Audience）
        io.papermc.paper.connection.PlayerCommonConnection connection = e.getCommonConnection();
        // The player is resolved from the connection, and only a connection in the game phase
        // yields one; configuration-phase clicks are ignored.
        if (!(connection instanceof io.papermc.paper.connection.PlayerGameConnection)) return;
        Player p = ((io.papermc.paper.connection.PlayerGameConnection) connection).getPlayer();
        if (p == null || !p.isOnline()) return;
        PendingSign ps = pendingSigs.get(p.getUniqueId());
        if (ps == null) return;

        DialogResponseView view = e.getDialogResponseView();
        String signature = view.getText("signature");
        plugin.getLogger().info("[自定义屏幕] " + p.getName() + " 自定义屏幕点击, 签名=" + signature);

        // A matching name accepts, a wrong one denies immediately, and an empty response goes to
        // confirmDeny with the pending file's name, which also executes the deny action.
        if (signature != null && !signature.isEmpty()) {
            if (signature.equalsIgnoreCase(p.getName())) {
                handleAccept(p, ps, signature);
            } else {
                // 签名与游戏ID不匹配 → 执行 deny 动作（闲杂人员过不了门禁）
                p.sendMessage(net.kyori.adventure.text.Component.text(
                        "§c签名「" + signature + "」与您的游戏ID（" + p.getName() + "）不匹配，闲杂人员过不了门禁，将执行拒签动作。"));
                executeDenyAction(p, ps.actions, ps.isNotification);
                cleanupUI(p);
                pendingSigs.remove(p.getUniqueId());
                draftSignatures.remove(p.getUniqueId());
            }
        } else {
            // 空签名：直接执行拒签
            confirmDeny(p, new File(ps.pendingFile).getName(), "");
        }
    }

    // ===== 手动 API =====
    public boolean handleSignCommand(Player p, String[] args) {
        PendingSign ps = pendingSigs.get(p.getUniqueId());
        if (ps == null) { p.sendMessage(net.kyori.adventure.text.Component.text("§c未找到待签收通知，请重新上线")); return true; }
        String signature = args.length > 0 ? args[0] : draftSignatures.getOrDefault(p.getUniqueId(), "");
        handleAccept(p, ps, signature);
        return true;
    }

    /**
     * Denies at once, with no confirmation step; the title passed is the pending file's own name,
     * so the check in confirmDeny passes.
     */
    public boolean handleDenyCommand(Player p, String[] args) {
        PendingSign ps = pendingSigs.get(p.getUniqueId());
        if (ps == null) { p.sendMessage(net.kyori.adventure.text.Component.text("§c未找到待签收通知")); return true; }
        confirmDeny(p, new File(ps.pendingFile).getName(), draftSignatures.get(p.getUniqueId()));
        return true;
    }

    /**
     * The title is read from args[1]; args[0] is not examined. The match is the substring test in
     * confirmDeny.
     */
    public void handleConfirmDeny(Player p, String[] args) {
        if (args.length < 2) {
            p.sendMessage(net.kyori.adventure.text.Component.text(
                    "§c用法: /taltara confirm deny <标题>"));
            return;
        }
        confirmDeny(p, args[1], draftSignatures.get(p.getUniqueId()));
    }

    public void handleCancelDeny(Player p) {
        cancelDeny(p);
    }

    /**
     * Returns false with no arguments so the caller can show usage. The title is matched as a
     * substring, and a missing second argument leaves an empty signature that handleAccept
     * rejects.
     */
    public boolean handleSignAcceptCommand(Player p, String[] args) {
        if (args.length < 1) return false;
        String title = args[0];
        String signature = args.length > 1 ? args[1] : "";
        PendingSign ps = pendingSigs.get(p.getUniqueId());
        if (ps == null) { p.sendMessage(net.kyori.adventure.text.Component.text("§c未找到待签收通知")); return true; }
        if (!new File(ps.pendingFile).getName().contains(title)) {
            p.sendMessage(net.kyori.adventure.text.Component.text("§c标题不匹配")); return true;
        }
        handleAccept(p, ps, signature);
        return true;
    }

    // ===== 内部类 =====

    static class ActionConfig {
        String acceptAction = "";
        String denyAction = "kick";  // 默认踢出；del 需 用户协议/action.json 或末尾 ```json deny:"del" 显式声明才删号+踢出
        boolean fromJsonBlock;       // deny 来自文件自身的 json 块：拒签时不重读 action.json
    }

    /**
     * One prompt's data, fixed when the screen opens. The Bedrock and Java paths both rebuild it
     * from these fields when they reopen a screen.
     */
    private static class PendingSign {
        final String pendingFile;   // 待签收文件的绝对路径
        final String ackFileName;   // 回执文件名：协议=<玩家名>.md，公告=源文件名
        /**
         * The display text with the json block already stripped. It feeds the Java preview and the
         * Bedrock book.
         */
        final String content;
        final ActionConfig actions;
        /**
         * True when the path contains the notification folder. It selects notification wording in
         * kick messages and stops executeDenyAction from re-reading action.json.
         */
        final boolean isNotification;

        PendingSign(String pendingFile, String ackFileName,
                     String content, ActionConfig actions, boolean isNotification) {
            this.pendingFile = pendingFile;
            this.ackFileName = ackFileName;
            this.content = content;
            this.actions = actions;
            this.isNotification = isNotification;
        }
    }
}
