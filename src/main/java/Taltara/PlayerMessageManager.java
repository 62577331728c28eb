/*
 * Keeps a bounded in-memory list of formatted chat lines and mirrors it to a JSON file whose
 * "消息记录" array holds those lines. init must run before anything is recorded. It creates the
 * folder, extracts a bundled default file if none exists, restores from a backup when the main
 * file has no entries, takes a timestamped startup copy, and then loads the array into the list.
 * recordMessage appends a line, drops the oldest entries beyond the cap and schedules an
 * asynchronous rewrite of the whole file. The query methods read the same shared list, which all
 * methods use.
 */
package Taltara;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * 玩家消息监听记录
 * - 缓存最后发言的5000条消息（FIFO先进先出）
 * - 存储在 msg.json，启动时加载到内存，每条消息后异步保存
 */
public class PlayerMessageManager {

    private final Main plugin;
    private final File dataDir;
    /**
     * This File object is also the monitor that serializes the asynchronous saves.
     */
    private final File msgFile;
    // 使用 CopyOnWriteArrayList：写入与异步读取并发安全
    private final List<String> messages = new CopyOnWriteArrayList<>();
    /**
     * Trimming always removes index 0, so the list keeps the newest 5000 lines in arrival order.
     */
    private static final int MAX_MESSAGES = 5000;

    public PlayerMessageManager(Main plugin) {
        this.plugin = plugin;
        this.dataDir = new File(plugin.getDataFolder(), "playermsg");
        this.msgFile = new File(dataDir, "msg.json");
    }

    // ===== 初始化 =====

    public void init() {
        if (!dataDir.exists()) dataDir.mkdirs();

        // 提取默认配置（不覆盖已存在的 msg.json）
        boolean justExtracted = false;
        // justExtracted becomes true only when the copy actually produced a file. That skips both
        // restore and backup, so a freshly extracted default is neither replaced nor copied into a
        // backup.
        if (!msgFile.isFile()) {
            try (InputStream in = plugin.getResource("playermsg/msg.json")) {
                if (in != null) {
                    Files.copy(in, msgFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    justExtracted = msgFile.isFile();
                }
            } catch (Exception e) {
                plugin.getLogger().warning("[消息记录] 提取配置文件失败: " + e.getMessage());
            }
        }

        // 自救：若当前 msg.json 是模板(空数组)，从最近的真实备份恢复主文件，
        // 避免模板被当成真实历史记录压进新备份，导致历史消息在轮转备份中丢失。
        if (!justExtracted && isTemplateContent()) {
            File real = restoreLatestRealBackup();
            if (real != null) {
                plugin.getLogger().info("[消息记录] 主文件为模板，已从 " + real.getName()
                        + " 恢复真实记录，避免轮转备份丢失历史消息");
            }
        }

        // 备份当前 msg.json（启动时，注意：仅当主文件有内容才备份，模板不备份）
        if (!justExtracted && !isTemplateContent()) {
            backupOnStartupIfNeeded();
        }

        // 加载历史消息到内存
        loadMessages();
    }

    /** 主文件是否为模板/空记录（消息记录 数组为空） */
    private boolean isTemplateContent() {
        try {
            // A missing or zero-length file counts as empty. Content that parses to JSON null, a
            // root that is not an object, or a "消息记录" value that is not an array also ends up
            // returning true, either directly or through the catch.
            if (!msgFile.isFile() || msgFile.length() <= 0) return true;
            String content = Files.readString(msgFile.toPath(), StandardCharsets.UTF_8);
            JsonObject obj = new Gson().fromJson(content, JsonObject.class);
            if (obj == null) return true;
            JsonArray msgArray = obj.getAsJsonArray("消息记录");
            return msgArray == null || msgArray.size() == 0;
        } catch (Exception e) {
            return true; // 解析失败当模板
        }
    }

    /** 从最近的非当前备份恢复真实记录到主文件。先试 .bak，再试最新 msg.json.{ts}。返回恢复的备份File，失败null */
    private File restoreLatestRealBackup() {
        // Candidates are tried in order: msg.json.bak first, then the other msg.json.* files
        // sorted by descending name.
        File[] candidates = {new File(dataDir, "msg.json.bak")};
        File[] tsFiles = dataDir.listFiles((dir, name) ->
                name.startsWith("msg.json.") && !name.equals("msg.json.bak"));
        if (tsFiles != null && tsFiles.length > 0) {
            // The minute stamps have a fixed width, so descending names put the newest copy first.
            // A same-minute "stamp.1" sorts ahead of the bare "stamp". The filter also matches a
            // leftover msg.json.tmp, and its letters sort ahead of the digit names.
            Arrays.sort(tsFiles, (a, b) -> b.getName().compareTo(a.getName()));
            candidates = Stream.concat(Stream.of(candidates[0]), Stream.of(tsFiles))
                    .toArray(File[]::new);
        }
        for (File cand : candidates) {
            // The .bak entry is always present in the array but may not exist on disk.
            if (cand == null || !cand.isFile()) continue;
            try {
                String content = Files.readString(cand.toPath(), StandardCharsets.UTF_8);
                JsonObject obj = new Gson().fromJson(content, JsonObject.class);
                if (obj == null) continue;
                JsonArray arr = obj.getAsJsonArray("消息记录");
                if (arr == null || arr.size() <= 0) continue; // 只恢复有真实记录的备份
                // The whole backup file replaces the main file, so loadMessages later reads
                // exactly that backup.
                Files.copy(cand.toPath(), msgFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                plugin.getLogger().info("[消息记录] 从备份 " + cand.getName()
                        + " 恢复 " + arr.size() + " 条真实记录到主文件（主文件原为模板）");
                return cand;
            } catch (Exception e) {
                // A candidate that cannot be read or parsed is only logged, and the loop moves on
                // to the next one.
                plugin.getLogger().warning("[消息记录] 读取备份 " + cand.getName() + " 失败: " + e.getMessage());
            }
        }
        return null;
    }

    private void backupOnStartupIfNeeded() {
        try {
            if (!msgFile.isFile() || msgFile.length() <= 0) return; // 无内容则不备份

            // The name resolves only to the minute. Three starts within one minute produce stamp,
            // stamp.1 and stamp.2, because the loop probes suffixes until it finds a free name.
            String ts = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
            String base = "msg.json." + ts;
            File bak = new File(dataDir, base);
            int seq = 1;
            while (bak.exists()) {
                bak = new File(dataDir, base + "." + seq);
                seq++;
            }
            Files.copy(msgFile.toPath(), bak.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            plugin.getLogger().info("[消息记录] 启动备份: msg.json → " + bak.getName());
        } catch (Exception e) {
            plugin.getLogger().warning("[消息记录] 启动备份失败: " + e.getMessage());
        }
    }

    /** 从 msg.json 加载消息到内存 */
    private void loadMessages() {
        // Clearing first means a repeated init replaces the list instead of appending to it.
        messages.clear();
        if (!msgFile.isFile()) return;
        try {
            String content = Files.readString(msgFile.toPath(), StandardCharsets.UTF_8);
            JsonObject obj = new Gson().fromJson(content, JsonObject.class);
            if (obj == null) return;

            JsonArray msgArray = obj.getAsJsonArray("消息记录");
            if (msgArray != null) {
                for (JsonElement el : msgArray) {
                    // A non-string element throws here. Lines added before it stay loaded, and the
                    // rest are skipped. No cap is applied at load time, so a longer file is only
                    // trimmed on the next recordMessage.
                    messages.add(el.getAsString());
                }
            }
            plugin.getLogger().info("[消息记录] 已加载 " + messages.size() + " 条历史记录");
        } catch (Exception e) {
            plugin.getLogger().warning("[消息记录] 加载历史失败: " + e.getMessage());
        }
    }

    // ===== 记录消息 =====

    /** 记录玩家消息并异步保存 */
    public void recordMessage(Player player, String message) {
        String formatted = formatMessage(player.getName(), message);
        messages.add(formatted);

        // 超出限制时移除最早的消息
        while (messages.size() > MAX_MESSAGES) {
            // Each removal copies the whole backing array of the copy-on-write list. In steady
            // state one new line causes one removal.
            messages.remove(0);
        }

        // 异步保存
        saveMessageAsync();
    }

    /** 格式化消息 */
    private String formatMessage(String playerName, String message) {
        // For example, player "p1" saying "hi" becomes "[p1]:hi    [<time>]". The "[name]:" prefix
        // is what removeMessage and searchByPlayer match on.
        String time = new SimpleDateFormat("yyyy年M月d日 H点m分").format(new Date(System.currentTimeMillis()));
        return "[" + playerName + "]:" + message + "    [" + time + "]";
    }

    /** 异步保存到 msg.json */
    private void saveMessageAsync() {
        // Every save writes the whole list. Saves run one at a time and copy the list inside the
        // lock, so a later save never writes an older list than an earlier one.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            synchronized (msgFile) { try {
                // 先复制消息列表快照
                List<String> toSave = new ArrayList<>(messages);

                JsonArray msgArray = new JsonArray();
                for (String m : toSave) {
                    msgArray.add(m);
                }

                JsonObject root = new JsonObject();
                root.add("消息记录", msgArray);
                root.addProperty("最后更新", System.currentTimeMillis());

                String json = new GsonBuilder()
                        .setPrettyPrinting()
                        .disableHtmlEscaping()
                        .create()
                        .toJson(root);

                // Writing to a temp file and then moving it over msg.json means a reader never
                // sees a half-written file. If the file system cannot move atomically, the move
                // throws and the failure is only logged.
                File tempFile = new File(dataDir, "msg.json.tmp");
                Files.writeString(tempFile.toPath(), json, StandardCharsets.UTF_8);
                Files.move(tempFile.toPath(), msgFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception e) {
                plugin.getLogger().warning("[消息记录] 保存失败: " + e.getMessage());
            } }
        });
    }

    /** 从内存移除最近一条匹配的消息（不保存到文件） */
    public void removeMessage(String playerName, String message) {
        // CopyOnWriteArrayList 不支持迭代器 remove，改为索引遍历 + remove
        for (int i = messages.size() - 1; i >= 0; i--) {
            String m = messages.get(i);
            // The scan runs from the newest line down. It matches by contained text rather than
            // equality, and only the first hit is removed.
            if (m.startsWith("[" + playerName + "]:") && m.contains(message)) {
                messages.remove(i);
                break;
            }
        }
    }

    // ===== 查询 =====

    /** 获取所有消息 */
    public List<String> getMessages() {
        // Callers get a separate ArrayList, so changes they make do not reach the shared list.
        return new ArrayList<>(messages);
    }

    /** 搜索某个玩家的消息 */
    public List<String> searchByPlayer(String playerName) {
        List<String> result = new ArrayList<>();
        for (String m : messages) {
            // Including the colon in the prefix stops "Al" from matching lines from "Alex".
            if (m.startsWith("[" + playerName + "]:")) {
                result.add(m);
            }
        }
        return result;
    }

    /** 清空消息记录 */
    public void clearMessages() {
        // The saved file then holds an empty array. On the next init that counts as empty, so the
        // newest non-empty backup is copied back over it.
        messages.clear();
        saveMessageAsync();
    }
}
