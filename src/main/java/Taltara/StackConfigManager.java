/*
 * Keeps a per-material maximum stack size, read from a markdown file in the plugin data folder,
 * and writes it onto items as Paper's MAX_STACK_SIZE data component. Most event handlers first
 * call checkAndReload, which copies the bundled file out on first use and afterwards reloads only
 * when the file's CRC32 changes. reload reads an on/off switch, parses the first fenced JSON
 * block, falls back to a two-column markdown table, then swaps in the new maps. Handlers stamp the
 * component onto clicked, dragged, picked-up, crafted and creative items. When a mapping
 * disappears or the switch turns off, rescans strip the component, split oversized stacks back to
 * vanilla size and drop the overflow at the player's feet.
 */
package Taltara;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import io.papermc.paper.datacomponent.DataComponentTypes;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

public class StackConfigManager implements Listener {
    private final Main plugin;
    private final File configFile;

    /**
     * Material to configured maximum, each value clamped to 1..99 by resolveAndAdd.
     * getMaxStackSize reads it, and each reload clears and refills it as a whole.
     */
    private final Map<Material, Integer> stackMap = new ConcurrentHashMap<>();
    /**
     * Config key as written (material name, wildcard or translated name) to the parsed value
     * before clamping. resolveAndAdd clamps only its own copy, so a key written as 150 is stored
     * here as 150 while stackMap holds 99.
     */
    private final Map<String, Integer> rawConfig = new ConcurrentHashMap<>();

    /**
     * "" stands for a missing or unreadable file.
     */
    private String lastFileHash = "";
    /**
     * Set only by extractAndLoad, after its first reload, so the bundled-file extraction runs
     * once.
     */
    private boolean loaded = false;

    /**
     * Never reset, so a malformed JSON block is warned about once for the lifetime of this object.
     */
    private boolean jsonErrorWarned = false;

    /**
     * Cleared by reload just before the mapping parse and set by parseConfigJson when Gson throws.
     * It separates a broken JSON block, which disables stacking, from a missing one, which falls
     * back to the table.
     */
    private boolean lastJsonParseFailed = false;

    /**
     * Master switch. While false, getMaxStackSize returns -1 for every material. applySwitch
     * changes it only when the file names the switch, so after clearAll or a broken JSON block
     * forces it off, it stays off until the file sets the switch to true.
     */
    private boolean stackEnabled = true;
    /**
     * Last switch state that reload reported, so each on/off transition is logged once.
     */
    private boolean lastLoggedEnabled = true;


    /**
     * If the material lookup throws, 64 is assumed.
     */
    private int getVanillaMax(Material m) {
        try {
            return m.getMaxStackSize();
        } catch(Exception e) {
            return 64;
        }
    }

    /**
     * Returns the count that PVPTestManager reports as reclaimed. It returns 0 when no manager
     * exists or when the call throws, and the exception is logged.
     */
    private int stripPVPEquipment(Player p) {
        try {
            PVPTestManager test = plugin.getPVPTestManager();
            if (test == null) return 0;
            return test.reclaimAndStripPVPSpecialEquip(p);
        } catch(Exception e) {
            plugin.getLogger().warning("[物品堆叠] PVP 装备残留清理异常: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Runs on every online player and logs the total only when something was reclaimed.
     */
    private int stripPVPEquipmentAllPlayers() {
        int total = 0;
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            total += stripPVPEquipment(p);
        }
        if (total > 0) {
            plugin.getLogger().info("[物品堆叠] 炸开前清理 PVP/练习装备残留: 共回收 " + total + " 件");
        }
        return total;
    }

    public StackConfigManager(Main plugin) {
        this.plugin = plugin;
        // The same relative path is used as the jar resource name in extractAndLoad.
        this.configFile = new File(plugin.getDataFolder(), "物品堆叠修改/item.md");
    }

    /**
     * Returns true whenever a load ran. The first call always loads. Later calls compare CRC32
     * strings, and because a missing or unreadable file hashes to "", deleting the file triggers
     * one reload (which clears everything) and then no further reloads. The file is read in full
     * on every call, and every listened inventory event makes that call.
     */
    public boolean checkAndReload() {
        if (!loaded) {
            extractAndLoad();
            return true;
        }
        String hash = computeFileHash();
        if (!hash.equals(lastFileHash)) {
            reload();
            return true;
        }
        return false;
    }

    /**
     * If the bundled copy fails it is logged, and reload still runs. With no file it ends in
     * clearAll, and loaded is set either way.
     */
    private void extractAndLoad() {
        if (!configFile.isFile()) {
            try {
                File targetDir = new File(plugin.getDataFolder(), "物品堆叠修改");
                if (!targetDir.exists()) targetDir.mkdirs();
                try (InputStream in = plugin.getResource("物品堆叠修改/item.md")) {
                    if (in != null) {
                        Files.copy(in, configFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        plugin.getLogger().info("[物品堆叠] 已提取配置文件到数据目录");
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().warning("[物品堆叠] 提取配置文件失败: " + e.getMessage());
            }
        }
        reload();
        loaded = true;
    }

    /**
     * Returns the decimal CRC32 of the file bytes, or "" when the file is missing or unreadable,
     * so those two states compare equal.
     */
    private String computeFileHash() {
        try {
            if (!configFile.isFile()) return "";
            byte[] bytes = Files.readAllBytes(configFile.toPath());
            java.util.zip.CRC32 crc = new java.util.zip.CRC32();
            crc.update(bytes);
            return String.valueOf(crc.getValue());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * New mappings are built in fresh maps so they can be diffed against the current stackMap
     * before the swap.
     */
    public void reload() {
        Map<Material, Integer> newMap = new ConcurrentHashMap<>();
        Map<String, Integer> newRaw = new ConcurrentHashMap<>();

        // A missing file disables stacking entirely through clearAll.
        if (!configFile.isFile()) {
            clearAll("配置文件不存在");
            return;
        }

        String content;
        try {
            content = Files.readString(configFile.toPath(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            clearAll("读取配置文件失败: " + e.getMessage());
            return;
        }

        try {
            // The switch is read before the mappings, so the on/off transition check below sees
            // the file's value.
            applySwitch(content, newMap, newRaw);
            lastJsonParseFailed = false;
            boolean jsonHasValidConfig = false;
            JsonObject rootObj = parseConfigJson(content);
            if (rootObj != null) {
                jsonHasValidConfig = loadFromJson(rootObj, newMap, newRaw);
            }
            // Three outcomes follow. A JSON object with at least one resolvable key is used as is.
            // A fence whose content Gson rejected empties the maps and disables stacking.
            // Otherwise the table is tried, including when the JSON parsed but none of its keys
            // resolved, because lastJsonParseFailed is still false then.
            if (!jsonHasValidConfig) {
                if (lastJsonParseFailed) {
                    stackEnabled = false;
                    plugin.getLogger().warning("[物品堆叠] ★ JSON 块解析失败（坏配置），已清空全部堆叠映射并强制停用（交还MC原版堆叠逻辑）");
                    newMap.clear();
                    newRaw.clear();
                } else {
                    boolean tableParsed = loadFromMdTable(content, newMap, newRaw);
                    if (tableParsed) {
                        plugin.getLogger().info("[物品堆叠] 无 JSON 块，已回退解析 MD 表格");
                    } else {
                        plugin.getLogger().warning("[物品堆叠] ★ 无有效配置（既无 JSON 块也无 MD 表物品行），已清空全部堆叠映射");
                        newMap.clear();
                        newRaw.clear();
                    }
                }
            }

            // Example: current {STONE=64} and new {STONE=99, DIRT=16} give "修改: STONE 64 → 99" and
            // "新增: DIRT → 16". Any material present only in the current map gives a "移除" line.
            List<String> changes = new ArrayList<>();
            for (Map.Entry<Material, Integer> e : newMap.entrySet()) {
                Integer old = stackMap.get(e.getKey());
                if (old == null) {
                    changes.add("新增: " + e.getKey().name() + " → " + e.getValue());
                } else if (!old.equals(e.getValue())) {
                    changes.add("修改: " + e.getKey().name() + " " + old + " → " + e.getValue());
                }
            }
            for (Material m : stackMap.keySet()) {
                if (!newMap.containsKey(m)) {
                    changes.add("移除: " + m.name());
                }
            }

            stackMap.clear();
            stackMap.putAll(newMap);
            rawConfig.clear();
            rawConfig.putAll(newRaw);
            // The hash is recorded only after a successful parse, so checkAndReload stays quiet
            // until the file changes again.
            lastFileHash = computeFileHash();
            if (!changes.isEmpty()) {
                plugin.getLogger().info("[物品堆叠] 配置已更新，变更项 " + changes.size() + " 个:");
                for (String c : changes) plugin.getLogger().info("  " + c);
                // Rescanning pushes new limits onto items already held and strips limits whose
                // mapping was removed.
                rescanOnlinePlayers();
            }

            // Turning the switch off rescans even when no mapping changed, because every material
            // now reads -1 and held items must lose their component. Turning it on does not rescan
            // here; items are stamped again through the event handlers.
            if (stackEnabled != lastLoggedEnabled) {
                if (stackEnabled) {
                    plugin.getLogger().info("[物品堆叠] 玩法开关 → 开启，堆叠功能已重新启用");
                } else {
                    plugin.getLogger().warning("[物品堆叠] 玩法开关 → 关闭，堆叠功能已停用（在线玩家物品将还原为原版堆叠）");
                    rescanOnlinePlayers();
                }
                lastLoggedEnabled = stackEnabled;
            }
        } catch (Exception e) {
            // Any unexpected exception ends disabled and empty, the same as an invalid file.
            clearAll("加载配置异常: " + e.getMessage());
        }
    }

    // Splits a stack carrying a custom max-stack component back into vanilla-sized stacks;
    // whatever doesn't fit into free slots of the same inventory (its first 36 at most) is dropped
    // at the player's feet.
    private int burstItem(Player player, Inventory inv, int slot, ItemStack item) {
        // Returns how many new stacks were placed in free slots. Example: 150 items with
        // vanillaMax 64 leave 86 over, needing (86+63)/64 = 2 slots. With one empty slot, 64 go
        // there and 22 are dropped. With two or more, parts of 64 and 22 are placed and nothing is
        // dropped.
        if(item == null || item.getType() == Material.AIR) return 0;
        // Presence of the component is what triggers bursting. If the data-component API throws, a
        // positive meta max stack size counts instead.
        boolean hadComponent;
        try {
            Integer current = item.getData(DataComponentTypes.MAX_STACK_SIZE);
            hadComponent = current != null;
        } catch(Exception e) {
            ItemMeta meta = item.getItemMeta();
            hadComponent = meta != null && meta.getMaxStackSize() > 0;
        }
        if(!hadComponent) {
            return 0;
        }
        int vanillaMax = getVanillaMax(item.getType());

        int amount = item.getAmount();
        // A stack that already fits only loses its component and stays in place.
        if(amount <= vanillaMax) {
            forceVanillaStackSize(item, vanillaMax);
            return 0;
        }

        int leftover = amount - vanillaMax;

        // For a player inventory, indices 0..35 are the hotbar and main storage, so armor and
        // offhand slots are never used as targets.
        final int MAIN_PACK_SIZE = Math.min(36, inv.getSize());
        int emptySlots = 0;
        for(int n = 0; n < MAIN_PACK_SIZE; n++) {
            // The source slot is skipped because it still holds the original stack.
            if(n == slot) continue;
            ItemStack cur = inv.getItem(n);
            if(cur == null || cur.getType() == Material.AIR) emptySlots++;
        }

        int neededSlots = (leftover + vanillaMax - 1) / vanillaMax;
        int toEmptySlots = emptySlots < neededSlots ? Math.min(leftover, emptySlots * vanillaMax) : leftover;
        int dropToGroundAmount = leftover - toEmptySlots;
        int leftoverInSlots = toEmptySlots;

        plugin.getLogger().info("[物品堆叠][诊断] " + item.getType() + " x" + amount + " vanillaMax=" + vanillaMax + " emptySlots=" + emptySlots + " neededSlots=" + neededSlots + " toEmptySlots=" + toEmptySlots + " dropToGroundAmount=" + dropToGroundAmount + "（0信任强制炸开）");

        // The source stack is trimmed to vanillaMax and rewritten before any parts are created, so
        // each clone below starts from the stripped item.
        item.setAmount(vanillaMax);
        forceVanillaStackSize(item, vanillaMax);
        inv.setItem(slot, item);

        int newStacks = 0;
        while(leftoverInSlots > 0) {
            int take = Math.min(vanillaMax, leftoverInSlots);
            // Each part is cloned from the trimmed item so it keeps the same meta, and its
            // component is removed too.
            ItemStack part = item.clone();
            part.setAmount(take);
            forceVanillaStackSize(part, vanillaMax);

            int target = -1;
            for(int n = 0; n < MAIN_PACK_SIZE; n++) {
                if(n == slot) continue;
                ItemStack cur = inv.getItem(n);
                if(cur == null || cur.getType() == Material.AIR) { target = n; break; }
            }
            // Parts are written one slot at a time, rescanning from index 0 each time, so they
            // fill the lowest free indices first.
            if(target >= 0) {
                inv.setItem(target, part);
                newStacks++;
                leftoverInSlots -= take;
            } else {
                // The player's own inventory is passed so dropToGround can find the holder, even
                // when inv is an open container.
                dropToGround(player.getInventory(), item, leftoverInSlots);
                leftoverInSlots = 0;
                break;
            }
        }
        if(dropToGroundAmount > 0) {
            dropToGround(player.getInventory(), item, dropToGroundAmount);
        }
        return newStacks;
    }

    /**
     * The component is removed outright when present. Only when that did not happen, because the
     * API threw or no component existed, the meta path lowers a positive meta maximum to
     * vanillaMax.
     */
    private void forceVanillaStackSize(ItemStack item, int vanillaMax) {
        if(item == null || item.getType() == Material.AIR) return;
        boolean unsetOk = false;
        try {
            Integer cur = item.getData(DataComponentTypes.MAX_STACK_SIZE);
            if(cur != null) {
                item.unsetData(DataComponentTypes.MAX_STACK_SIZE);
                unsetOk = true;
            }
        } catch(Exception ignored) {}
        if(!unsetOk) {
            try {
                ItemMeta meta = item.getItemMeta();
                if(meta != null && meta.getMaxStackSize() > 0) {
                    meta.setMaxStackSize(vanillaMax);
                    item.setItemMeta(meta);
                }
            } catch(Exception ignored) {}
        }
    }

    /**
     * Nothing is spawned unless the inventory is a PlayerInventory held by a Player.
     */
    private void dropToGround(Inventory inv, ItemStack item, int amount) {
        if(amount <= 0) return;
        if(!(inv instanceof PlayerInventory)) return;
        org.bukkit.entity.HumanEntity holder = ((PlayerInventory)inv).getHolder();
        if(!(holder instanceof Player p)) return;
        ItemStack drop = item.clone();
        int vanillaMax = getVanillaMax(item.getType());
        drop.setAmount(amount);
        forceVanillaStackSize(drop, vanillaMax);
        org.bukkit.Location loc = p.getLocation();
        org.bukkit.entity.Item dropped = p.getWorld().dropItem(loc, drop);
        if(dropped != null) {
            // Gives a small push in the look direction, scaled by 0.12, plus 0.3 upward.
            dropped.setVelocity(p.getLocation().getDirection().multiply(0.12).add(new org.bukkit.util.Vector(0, 0.3, 0)));
        }
        plugin.getLogger().info("[物品堆叠] " + p.getName() + " 的 " + drop.getType() + " x" + amount + " 已炸到地上（位于 " + (int)loc.getX() + "," + (int)loc.getY() + "," + (int)loc.getZ() + "），稍后可拾取");
    }

    /**
     * Besides emptying both maps and disabling, it reclaims PVP equipment and rescans every online
     * player, so custom stack sizes on held items are burst back to vanilla.
     */
    private void clearAll(String reason) {
        stackMap.clear();
        rawConfig.clear();
        stackEnabled = false;
        // Recorded here too, so the next check reloads (and clears again) only after the file changes.
        lastFileHash = computeFileHash();
        plugin.getLogger().warning("[物品堆叠] ★ 配置无效，已清空全部堆叠映射并强制停用（交还MC原版堆叠逻辑）: " + reason);
        stripPVPEquipmentAllPlayers();
        rescanOnlinePlayers();
    }

    // Reads the on/off switch from the JSON block first, then falls back to a markdown table row.
    private void applySwitch(String content, Map<Material, Integer> newMap, Map<String, Integer> newRaw) {
        boolean found = false;
        JsonObject obj = parseConfigJson(content);
        if(obj != null && obj.has("玩法开关")) {
            JsonElement el = obj.get("玩法开关");
            if(el.isJsonPrimitive()) {
                JsonPrimitive prim = el.getAsJsonPrimitive();
                if(prim.isBoolean()) { stackEnabled = prim.getAsBoolean(); found = true; }
                else {
                    String s = prim.getAsString().trim().toLowerCase(Locale.ROOT);
                    if(s.equals("true")) { stackEnabled = true; found = true; }
                    else if(s.equals("false")) { stackEnabled = false; found = true; }
                }
            }
        }
        if(!found) {
            // Matches a line with exactly two pipe-delimited cells, each trimmed and containing no
            // '|'. For example, "| 玩法开关 | 开 |" yields "玩法开关" and "开".
            Pattern rowPattern = Pattern.compile("^\\s*\\|\\s*([^|]+?)\\s*\\|\\s*([^|]+?)\\s*\\|\\s*$");
            for(String line : content.split("\\r?\\n")) {
                Matcher m = rowPattern.matcher(line);
                if(!m.matches()) continue;
                String key = m.group(1).trim();
                // Spaces are removed before the check, so "玩法 开关" also matches.
                if(key.replace(" ", "").contains("玩法开关")) {
                    String val = m.group(2).trim().toLowerCase(Locale.ROOT);
                    if(val.equals("true") || val.equals("1") || val.equals("开") || val.equals("开启")) stackEnabled = true;
                    else if(val.equals("false") || val.equals("0") || val.equals("关") || val.equals("关闭")) stackEnabled = false;
                    // The first matching row ends the search even if its value is not recognised,
                    // which leaves stackEnabled unchanged.
                    found = true;
                    break;
                }
            }
        }
    }

    /**
     * For each player, the main inventory is scanned first, then the open top inventory when it is
     * a different object, then the held cursor item. One player's failure is logged and the loop
     * continues.
     */
    private void rescanOnlinePlayers() {
        java.util.Collection<? extends Player> online;
        try {
            online = Bukkit.getServer().getOnlinePlayers();
        } catch(Exception e) {
            plugin.getLogger().warning("[物品堆叠] 获取在线玩家列表失败: " + e.getMessage());
            return;
        }
        if(online.isEmpty()) return;
        try {
            for(Player p : online) {
                try {
                    rescanPlayerInventory(p, p.getInventory(), "主背包");
                    try {
                        InventoryView view = p.getOpenInventory();
                        if(view != null) {
                            Inventory top = view.getTopInventory();
                            if(top != null && top != p.getInventory()) {
                                rescanPlayerInventory(p, top, "打开的容器");
                            }
                        }
                    } catch(Exception ignored) {}
                    try {
                        InventoryView view = p.getOpenInventory();
                        if(view != null) {
                            ItemStack cursor = view.getCursor();
                            if(cursor != null && cursor.getType() != Material.AIR) {
                                int cfgMax = getMaxStackSize(cursor.getType());
                                // The cursor item loses its component only when its material has
                                // no active limit. Mapped cursor items are left for the click
                                // handler.
                                if(cfgMax <= 0) {
                                    cursor.unsetData(DataComponentTypes.MAX_STACK_SIZE);
                                    view.setCursor(cursor);
                                }
                            }
                        }
                        // Pushes the server-side changes to the client.
                        p.updateInventory();
                    } catch(Exception ignored) {}
                } catch(Exception e) {
                    plugin.getLogger().warning("[物品堆叠] 补扫玩家 " + p.getName() + " 失败: " + e.getMessage());
                }
            }
            plugin.getLogger().info("[物品堆叠] 配置变更后已补扫在线玩家背包（" + online.size() + " 人）");
        } catch(Exception e) {
            plugin.getLogger().warning("[物品堆叠] 补扫在线玩家背包失败: " + e.getMessage());
        }
    }

    /**
     * Unmapped items are burst or stripped, and mapped items are stamped with the configured
     * limit. The PVP equipment reclaim runs first, and if it removed anything the contents are
     * re-read so the loop does not work on a stale array.
     */
    private void rescanPlayerInventory(Player player, Inventory inv, String label) {
        int changed = 0;
        boolean clientResyncNeeded = false;
        try {
            ItemStack[] contents = inv.getContents();
            if(contents == null) return;
            int pvpStripped = stripPVPEquipment(player);
            if(pvpStripped > 0) {
                contents = inv.getContents();
            }

            for(int i = 0; i < contents.length; i++) {
                ItemStack item = contents[i];
                if(item == null || item.getType() == Material.AIR) continue;

                int cfgMax = getMaxStackSize(item.getType());
                if(cfgMax <= 0) {
                    // The component is read before burstItem removes it. Otherwise a stack that
                    // fit without splitting, such as 10 items carrying a limit of 99, would look
                    // unchanged and would not be written back.
                    Integer hadCustom = null;
                    try { hadCustom = item.getData(DataComponentTypes.MAX_STACK_SIZE); } catch(Exception ignored) {}
                    int burst = burstItem(player, inv, i, item);
                    // stripCustomStackSize runs only when neither earlier check saw a change. It
                    // covers items whose limit sits in meta.
                    if(burst > 0 || hadCustom != null || stripCustomStackSize(item)) {
                        inv.setItem(i, item);
                        changed++;
                        clientResyncNeeded = true;
                    }
                } else if(applyStackSize(item)) {
                    inv.setItem(i, item);
                    changed++;
                }
            }
        } catch(Exception e) {
            plugin.getLogger().warning("[物品堆叠] 补扫" + label + "异常: " + e.getMessage());
            return;
        }
        // Only removals force a client resync. Stamping a limit is written through setItem alone.
        if(clientResyncNeeded) {
            try { player.updateInventory(); } catch(Exception ignored) {}
        }
        if(changed > 0) {
            plugin.getLogger().info("[物品堆叠] 补扫玩家 " + player.getName() + " 的" + label + ": " + changed + " 个物品已更新" + (clientResyncNeeded ? "（停用态已交还原版并强制客户端重拉）" : ""));
        }
    }

    /**
     * Returns whether a custom limit existed. On the meta fallback, only a positive value
     * differing from the vanilla maximum counts, and it is reset to that maximum.
     */
    private boolean stripCustomStackSize(ItemStack item) {
        if(item == null || item.getType() == Material.AIR) return false;
        boolean had = false;
        try {
            Integer cur = item.getData(DataComponentTypes.MAX_STACK_SIZE);
            had = cur != null;
            if(had) item.unsetData(DataComponentTypes.MAX_STACK_SIZE);
        } catch(Exception e) {
            try {
                ItemMeta meta = item.getItemMeta();
                if(meta != null) {
                    int vanillaDefault = getVanillaMax(item.getType());
                    int metaMax = meta.getMaxStackSize();
                    had = metaMax > 0 && metaMax != vanillaDefault;
                    if(had) { meta.setMaxStackSize(vanillaDefault); item.setItemMeta(meta); }
                }
            } catch(Exception ignored) {}
        }
        return had;
    }

    /**
     * Returns true when any key resolved to at least one new material. Numeric values are taken
     * with getAsInt and are not range-checked here, so -5 reaches resolveAndAdd and is clamped to
     * 1. String values go through NumberParser, where a negative result means the value could not
     * be read.
     */
    private boolean loadFromJson(JsonObject rootObj, Map<Material, Integer> newMap, Map<String, Integer> newRaw) {
        boolean hasValid = false;
        for(Map.Entry<String, JsonElement> entry : rootObj.entrySet()) {
            String key = entry.getKey();
            JsonElement val = entry.getValue();

            if(isMetadataKey(key)) continue;
            if(!val.isJsonPrimitive()) continue;

            JsonPrimitive prim = val.getAsJsonPrimitive();
            int stackSize;
            if(prim.isNumber()) {
                stackSize = prim.getAsInt();
            } else {
                stackSize = NumberParser.parse(prim.getAsString());
                if(stackSize < 0) continue;
            }

            if(resolveAndAdd(key, stackSize, newMap)) {
                hasValid = true;
                newRaw.put(key, stackSize);
            }
        }
        return hasValid;
    }

    /**
     * Header rows (keys containing 物品, 名称 or 名字), separator rows such as "---" or ":--:", example
     * rows and the switch row are skipped. For example, "| diamond | 16 |" resolves through
     * Material.matchMaterial.
     */
    private boolean loadFromMdTable(String content, Map<Material, Integer> newMap, Map<String, Integer> newRaw) {
        Pattern rowPattern = Pattern.compile("^\\s*\\|\\s*([^|]+?)\\s*\\|\\s*([^|]+?)\\s*\\|\\s*$");
        boolean hasValid = false;
        for(String line : content.split("\\r?\\n")) {
            Matcher m = rowPattern.matcher(line);
            if(!m.matches()) continue;
            String key = m.group(1).trim();
            String valStr = m.group(2).trim();
            if(key.contains("物品") || key.contains("名称") || key.contains("名字")) continue;
            if(key.matches(":?-+:?") || valStr.matches(":?-+:?")) continue;
            if(key.isEmpty()) continue;
            String keyNorm = key.replace(" ", "");
            if(keyNorm.startsWith("示范") || keyNorm.startsWith("(示范") || keyNorm.contains("玩法开关")) continue;

            int stackSize = NumberParser.parse(valStr);
            if(stackSize < 0) continue;

            if(resolveAndAdd(key, stackSize, newMap)) {
                hasValid = true;
                newRaw.put(key, stackSize);
            }
        }
        return hasValid;
    }

    // Extracts the first fenced code block (preferably ```json) from the markdown and parses it.
    private JsonObject parseConfigJson(String content) {
        // Prefers a "```json" fence and otherwise takes the first fence of any language. The text
        // runs from the line after the opening fence to the next ```, and a fence with no
        // following newline or no closing fence yields null.
        int jsonStart = content.indexOf("```json");
        if(jsonStart < 0) jsonStart = content.indexOf("```");
        if(jsonStart < 0) return null;

        int contentStart = content.indexOf('\n', jsonStart);
        if(contentStart < 0) return null;
        int jsonEnd = content.indexOf("```", contentStart);
        if(jsonEnd < 0) return null;

        String jsonStr = content.substring(contentStart + 1, jsonEnd).trim();
        try {
            return new Gson().fromJson(jsonStr, JsonObject.class);
        } catch(Exception e) {
            if(!jsonErrorWarned) {
                plugin.getLogger().warning("[物品堆叠] JSON 解析失败（坏 json 块）: " + e.getMessage());
                jsonErrorWarned = true;
            }
            lastJsonParseFailed = true;
            return null;
        }
    }

    /**
     * Keys matched here are documentation or the switch, never mappings. Any key starting with 示范
     * is covered.
     */
    private boolean isMetadataKey(String key) {
        return key.equals("配置示范") || key.startsWith("示范")
                || key.equals("示例内容")
                || key.equals("物品堆叠映射")
                || key.equals("食用方法")
                || key.equals("规范格式")
                || key.equals("example")
                || key.equals("玩家消息记录复盘")
                || key.equals("玩法开关");
    }

    /**
     * Returns true only if the output map gained entries. A key whose materials were all added by
     * an earlier key returns false, so no raw entry is recorded for it. Example: 150 becomes 99
     * and 0 becomes 1, each with a warning.
     */
    private boolean resolveAndAdd(String key, int stackSize, Map<Material, Integer> out) {
        if(stackSize < 1 || stackSize > 99) {
            plugin.getLogger().warning("[物品堆叠] 配置项「" + key + "」值 " + stackSize + " 超出 Paper 26.x 限制 [1,99]，已自动修正为 " + Math.max(1, Math.min(99, stackSize)));
        }
        stackSize = Math.max(1, Math.min(99, stackSize));
        int sizeBefore = out.size();
        // Only the text before the first '*' and between the first and second '*' is used.
        // "*_sword" matches every lowercase material name ending in "_sword". Names are compared
        // in lowercase against the key as written, so the wildcard key must be lowercase to match.
        if(key.contains("*")) {
            String[] parts = key.split("\\*", -1);
            String prefix = parts[0];
            String suffix = parts.length > 1 ? parts[1] : "";
            for(Material m : Material.values()) {
                String name = m.name().toLowerCase(Locale.ROOT);
                if(name.startsWith(prefix) && name.endsWith(suffix) && !m.name().equals("AIR")) {
                    out.put(m, stackSize);
                }
            }
            return out.size() > sizeBefore;
        }

        // Matches every material whose translated name contains the text after 所有. A key of 所有
        // alone is rejected.
        if(key.startsWith("所有")) {
            String zhPart = key.substring(2);
            if(zhPart.isEmpty()) {
                plugin.getLogger().warning("[物品堆叠] 无法解析中文通配符: " + key);
                return false;
            }
            int matched = 0;
            for(Material m : Material.values()) {
                if(m.name().equals("AIR")) continue;
                String zh;
                try { zh = OfficialTranslations.lookUp(m.name()); } catch(Exception e) { zh = null; }
                if(zh != null && !zh.isEmpty() && zh.contains(zhPart)) {
                    out.put(m, stackSize);
                    matched++;
                }
            }
            if(matched == 0) {
                plugin.getLogger().warning("[物品堆叠] 中文通配符「所有" + zhPart + "」未匹配任何物品（翻译库可能为空或未加载）");
            }
            return out.size() > sizeBefore;
        }

        // Direct names are tried before the reverse translation map, so an English name always
        // wins over a translated key that is spelled the same.
        Material direct = Material.matchMaterial(key);
        if(direct != null) {
            out.put(direct, stackSize);
            return out.size() > sizeBefore;
        }

        Map<String, List<String>> rev = OfficialTranslations.reverseMap();
        if(!rev.isEmpty()) {
            // One translated name can map to several materials, and all of them receive the limit.
            List<String> names = rev.get(key);
            if(names != null) {
                for(String en : names) {
                    Material m = Material.matchMaterial(en);
                    if(m != null) out.put(m, stackSize);
                }
                return out.size() > sizeBefore;
            }
        }

        plugin.getLogger().warning("[物品堆叠] 无法解析配置键: " + key);
        return false;
    }

    /**
     * Tries an exact reverse lookup first, then the first entry whose key contains the text.
     * Either way it returns the first English name of the list.
     */
    private String translateChinese(String zh) {
        Map<String, List<String>> rev = OfficialTranslations.reverseMap();
        if(rev.isEmpty()) return null;
        List<String> names = rev.get(zh);
        if(names != null && !names.isEmpty()) return names.get(0);

        for(Map.Entry<String, List<String>> entry : rev.entrySet()) {
            if(entry.getKey().contains(zh)) {
                if(!entry.getValue().isEmpty()) return entry.getValue().get(0);
            }
        }
        return null;
    }


    /**
     * Returns -1 for null, when disabled, or when the material is unmapped. Callers treat any
     * value of 0 or below as "no override".
     */
    public int getMaxStackSize(Material m) {
        if (m == null) return -1;
        if (!stackEnabled) return -1;
        Integer v = stackMap.get(m);
        return v != null ? v : -1;
    }

    /**
     * Returns false when disabled, unmapped, or when the component already equals the target.
     * Otherwise it writes the component, using meta when setData throws, and returns true.
     */
    public boolean applyStackSize(ItemStack item) {
        if(item == null || item.getType() == Material.AIR) return false;
        if(!stackEnabled) return false;
        int max = getMaxStackSize(item.getType());
        if(max <= 0) return false;
        int target = Math.max(1, Math.min(99, max));
        Integer current = null;
        try {
            current = item.getData(DataComponentTypes.MAX_STACK_SIZE);
        } catch(Exception ignored) {}
        if(current != null && current == target) return false;
        try {
            item.setData(DataComponentTypes.MAX_STACK_SIZE, target);
        } catch(Exception e) {
            try {
                ItemMeta meta = item.getItemMeta();
                if(meta != null) { meta.setMaxStackSize(target); item.setItemMeta(meta); }
            } catch(Exception ignored) {}
        }
        return true;
    }

    /**
     * Unlike forceVanillaStackSize callers, this takes the material maximum without the 64
     * fallback. Returns true whenever a component or positive meta limit was present.
     */
    private boolean restoreDefaultStackSize(ItemStack item) {
        if(item == null || item.getType() == Material.AIR) return false;
        Integer current = null;
        boolean hasComponent = false;
        try {
            current = item.getData(DataComponentTypes.MAX_STACK_SIZE);
            hasComponent = current != null;
        } catch(Exception ignored) {
            ItemMeta meta = item.getItemMeta();
            if(meta != null && meta.getMaxStackSize() > 0) hasComponent = true;
        }
        if(!hasComponent) return false;
        int vanillaMax = item.getType().getMaxStackSize();
        forceVanillaStackSize(item, vanillaMax);
        return true;
    }


    /**
     * LOWEST priority makes this run before listeners at higher priorities, so they see the
     * stamped limit. The clicked item is written back to the clicked inventory when it was
     * stamped.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onInventoryClick(InventoryClickEvent e) {
        if(!(e.getWhoClicked() instanceof Player)) return;
        checkAndReload();
        if(!stackEnabled) return;
        Inventory clicked = e.getClickedInventory();
        if(clicked == null) return;
        boolean changed = false;
        ItemStack current = e.getCurrentItem();
        if(current != null && applyStackSize(current)) {
            changed = true;
            int slot = e.getSlot();
            // Written back to the clicked inventory's own slot index, not the view-wide raw slot.
            if(slot >= 0 && slot < clicked.getSize()) {
                clicked.setItem(slot, current);
            }
        }
        if(!stackEnabled) {
            if(current != null) {
                try {
                    current.unsetData(DataComponentTypes.MAX_STACK_SIZE);
                    int slot = e.getSlot();
                    if(slot >= 0 && slot < clicked.getSize()) {
                        clicked.setItem(slot, current);
                    }
                    changed = true;
                } catch(Exception ignored) {}
            }
            ItemStack cursor = e.getCursor();
            if(cursor != null) {
                try {
                    cursor.unsetData(DataComponentTypes.MAX_STACK_SIZE);
                    e.setCursor(cursor);
                    changed = true;
                } catch(Exception ignored) {}
            }
        } else {
            // The cursor item is stamped and set back on the event so the stamped stack stays on
            // the cursor.
            ItemStack cursor = e.getCursor();
            if(cursor != null && applyStackSize(cursor)) {
                changed = true;
                e.setCursor(cursor);
            }
        }
        // Logging is throttled to once every 30 seconds across all players.
        if(changed) {
            logApplyThrottled(current, e.getCursor());
        }
    }

    /**
     * Only inventories held by a Player are handled. Mapped items are stamped, and unmapped items
     * lose their component without any splitting or dropping.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onInventoryOpen(InventoryOpenEvent e) {
        if(!(e.getPlayer() instanceof Player)) return;
        checkAndReload();
        if(!stackEnabled) return;
        Inventory inv = e.getInventory();
        if(!(inv.getHolder() instanceof Player)) return;
        int changed = 0;
        ItemStack[] contents = inv.getContents();
        for(int i = 0; i < contents.length; i++) {
            ItemStack item = contents[i];
            if(item == null || item.getType() == Material.AIR) continue;
            int cfgMax = getMaxStackSize(item.getType());
            if(cfgMax > 0) {
                if(applyStackSize(item)) {
                    inv.setItem(i, item);
                    changed++;
                }
            } else {
                if(restoreDefaultStackSize(item)) {
                    inv.setItem(i, item);
                    changed++;
                }
            }
        }

        if(changed > 0) {
            plugin.getLogger().info("[物品堆叠] 打开背包时预写入/还原 " + changed + " 个物品的 maxStackSize");
        }
    }

    /**
     * MONITOR runs after other listeners. The full rescan can burst and drop oversized stacks that
     * the player logged out with.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        checkAndReload();
        try {
            rescanPlayerInventory(p, p.getInventory(), "主背包");
        } catch(Exception ex) {
            plugin.getLogger().warning("[物品堆叠] 玩家加入补扫失败: " + ex.getMessage());
        }
    }


    /**
     * Time of the last throttled log in milliseconds. Starting at 0 means the first call always
     * logs.
     */
    private long lastApplyLog = 0;
    private void logApplyThrottled(ItemStack... items) {
        long now = System.currentTimeMillis();
        if(now - lastApplyLog < 30_000L) return;
        lastApplyLog = now;
        StringBuilder sb = new StringBuilder("[物品堆叠] 已应用上限: ");
        for(ItemStack it : items) {
            sb.append(it == null ? "无" : it.getType().name() + "(max=" + it.getMaxStackSize() + ")").append(' ');
        }
        plugin.getLogger().info(sb.toString());
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onInventoryCreative(InventoryCreativeEvent e) {
        // Only raw slots 1..45 are handled; other raw slots return at once.
        int slot = e.getRawSlot();
        if(slot < 1 || slot > 45) return;
        checkAndReload();
        if(!stackEnabled) return;
        ItemStack cur = e.getCursor();
        if(cur == null || cur.getType() == Material.AIR) return;
        int target = getMaxStackSize(cur.getType());
        if(target <= 0) return;
        target = Math.max(1, Math.min(99, target));
        // An amount above the target is capped. Example: with a target of 99, a stack whose
        // reported max is 64 and amount is exactly 64 is raised to 99. With a target of 16 the
        // first branch has already capped it.
        if(cur.getAmount() > target) {
            cur.setAmount(target);
        } else if(cur.getMaxStackSize() == 64 && cur.getAmount() == 64) {
            cur.setAmount(target);
        }
        applyStackSize(cur);
        e.setCursor(cur);
        // The action is explicitly allowed after the cursor item has been adjusted.
        e.setResult(org.bukkit.event.Event.Result.ALLOW);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onInventoryDrag(InventoryDragEvent e) {
        if(!(e.getWhoClicked() instanceof Player)) return;
        checkAndReload();
        if(!stackEnabled) return;
        Map<Integer, ItemStack> newItems = null;
        // If getNewItems throws, a method named getNewContents is tried by reflection. If neither
        // yields a map, nothing is done.
        try { newItems = e.getNewItems(); }
        catch(Throwable t) {
            try {
                Object v = e.getClass().getMethod("getNewContents").invoke(e);
                if(v instanceof Map) newItems = (Map<Integer, ItemStack>) v;
            } catch(Throwable ignored) {}
        }
        if(newItems == null) return;
        // Items are stamped in place and are not set back on the event.
        for(ItemStack item : newItems.values()) {
            applyStackSize(item);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onItemPickup(EntityPickupItemEvent e) {
        if(!(e.getEntity() instanceof Player)) return;
        checkAndReload();
        if(!stackEnabled) return;
        // The ground entity's stack is stamped before it enters the inventory.
        applyStackSize(e.getItem().getItemStack());
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onCraftItem(CraftItemEvent e) {
        if(!(e.getWhoClicked() instanceof Player)) return;
        checkAndReload();
        if(!stackEnabled) return;
        // Only the result slot is stamped; ingredients are untouched.
        applyStackSize(e.getInventory().getResult());
    }


    /**
     * A read-only view that follows later reloads instead of being a snapshot.
     */
    public Map<Material, Integer> getStackMap() {
        return Collections.unmodifiableMap(stackMap);
    }

    /**
     * Becomes true after the first checkAndReload, even when loading ended in clearAll.
     */
    public boolean isLoaded() {
        return loaded;
    }
}
