/*
 * Keeps one custom PVP setup per player, keyed by player name, and shows it in chat as a menu of
 * clickable buttons that run the "/pvp custom set", "reset" and "start" commands. A setup must
 * first be created by openCustomMenu, openCustomMenuForPassword or reset. After that, setOption
 * and reset change it and draw the menu again. start takes the setup out of the map and passes it
 * to the arena manager, which either creates a password room or joins the arena. The maps configs
 * and passwordPendingPwd share the player name as their key, and cancel and drop clear both.
 */
package Taltara;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

import org.bukkit.entity.Player;

/**
 * PVP 自定义模式 —— 7项开关流程。
 *
 * 触发: /pvp join custom
 *
 * 流程:
 *   1. 进入菜单,显示默认搭配与各选项当前值
 *   2. 显示每项为「[是][否]」、盾牌「[关][自由][开]」或房间「[公开][私人]」可点击按钮
 *   3. 输入「取消」: 返回，不进入PVP
 *   4. 点击[恢复出厂]或执行 /pvp custom reset: 恢复默认搭配
 *   5. 点击[开始游戏]或执行 /pvp custom start: 以当前配置传送入场
 *
 * 点击按钮执行: /pvp custom set <option> <value>
 *  - option: force / items / kills / build / shield(off|free|on) / bare / room
 *  - value:  on/off 或 是/否 或 关/自由/开 或 公开/私人
 */
public class PVPCustomModeManager {
    /**
     * Used only for its logger in setOption and for getPVPArenaManager in start.
     */
    private final Main plugin;

    // ====================== 默认搭配 ======================
    public static final boolean DEF_FORCE_EQUIP = true;
    public static final boolean DEF_ITEMS_ON = true;
    /**
     * CustomConfig reads only DEF_KILLS_TO_SWAP. Its other fields repeat the literal values, so
     * editing the other DEF_ constants does not change what a new CustomConfig starts with.
     */
    public static final int DEF_KILLS_TO_SWAP = 5;
    public static final boolean DEF_BLOCK_BREAK_PLACE = true;
    public static final boolean DEF_SHIELD_ON = false;
    public static final boolean DEF_BARE_HANDS = false;

    /** 选项展示中文名，与 OPTION_KEYS 一一对应 */
    public static final String[] OPTION_NAMES = {"强制装备", "道具开启",
            "击杀换装", "破坏放置方块", "盾牌模式",
            "徒手模式", "房间类型"};

    /**
     * OFF is the default and also the fallback in parseShieldMode for any value it does not
     * recognise.
     */
    public enum ShieldMode { OFF, FREE, ON }

    /**
     * PUBLIC is the default and the fallback in parseRoomType.
     */
    public enum RoomType { PUBLIC, PRIVATE }

    /**
     * A new instance holds the default setup, so reset and the open methods just replace the
     * stored object. Fields are public and can be changed by whoever holds the instance.
     */
    public static class CustomConfig {
        public boolean forceEquip = true;       // 强制装备
        public boolean itemsOn = true;          // 道具开启
        public int killsToSwap = DEF_KILLS_TO_SWAP; // 击杀换装
        public boolean blockBreakPlace = true;  // 破坏放置方块
        public ShieldMode shieldMode = ShieldMode.OFF;      // 盾牌模式 (off/free/on)
        /**
         * True only for ON. FREE counts as not on.
         */
        public boolean isShieldOn() { return shieldMode == ShieldMode.ON; }
        public boolean bareHands = false;       // 徒手模式
        public RoomType roomType = RoomType.PUBLIC; // 房间类型 (公开/私人)

        /**
         * Builds the one-line summary that start shows to the player, using the same labels as the
         * menu.
         */
        public String describe() {
            return "强制装备=" + (forceEquip ? "是" : "否")
                + " 道具开启=" + (itemsOn ? "是" : "否")
                + " 击杀换装=" + killsToSwap
                + " 破坏放置方块=" + (blockBreakPlace ? "是" : "否")
                + " 盾牌模式=" + shieldModeLabel()
                + " 徒手模式=" + (bareHands ? "是" : "否")
                + " 房间类型=" + roomTypeLabel();
        }

        private String shieldModeLabel() {
            switch (shieldMode) {
                case FREE: return "自由";
                case ON:   return "开";
                default:   return "关";
            }
        }

        private String roomTypeLabel() {
            return roomType == RoomType.PRIVATE ? "私人" : "公开";
        }
    }

    /**
     * A key is present only while that player is configuring, which is what isConfiguring reports.
     * start, cancel and drop remove the key.
     */
    private final Map<String, CustomConfig> configs = new HashMap<>();

    public PVPCustomModeManager(Main plugin) {
        this.plugin = plugin;
    }

    // ====================== 对外 API ======================

    /** /pvp join custom：开始配置 */
    public void openCustomMenu(Player p) {
        String name = p.getName();
        // Always starts from defaults, discarding earlier choices and a pending password.
        configs.put(name, new CustomConfig());
        passwordPendingPwd.remove(name);
        renderMenu(p);
    }

    /** 密码房间创建流程中待用的密码（按玩家名），配置完成后进入 createPasswordRoom 而非普通公开竞技场 */
    private final Map<String, String> passwordPendingPwd = new HashMap<>();

    /**
     * A null password is stored as "", so containsKey still holds. The room stays locked to
     * PRIVATE, and start still goes down the password-room path because remove returns "" rather
     * than null.
     */
    public void openCustomMenuForPassword(Player p, String pwd) {
        String name = p.getName();
        passwordPendingPwd.put(name, pwd == null ? "" : pwd);
        CustomConfig cfg = new CustomConfig();
        cfg.roomType = RoomType.PRIVATE; // 密码房间固定为私人
        configs.put(name, cfg);
        renderMenu(p);
        p.sendMessage(Component.text("§7提示: 此菜单为私人陪练(password)房配置，房间类型已锁定为§b私人§7，配置完成点[开始游戏]将创建带密码的私人房间。"));
    }

    /**
     * Does nothing when the player has no config. The default line below is fixed text and does
     * not reflect the DEF_ constants or the current values.
     */
    private void renderMenu(Player p) {
        String name = p.getName();
        CustomConfig cfg = configs.get(name);
        if (cfg == null) return;
        p.sendMessage(Component.text("\n§6§l═══════ PVP自定义模式 ═══════\n"));
        p.sendMessage(Component.text("§7默认搭配：强制装备=是 道具开启=双杀火焰弹+5杀换新装 破坏放置方块=允许 盾牌=默认关 徒手模式=关"));
        // 各选项
        for (int i = 0; i < OPTION_NAMES.length; i++) {
            // The loop index is the step number that renderOption, currentValue and setOption all
            // use. Index i pairs OPTION_NAMES[i] with OPTION_KEYS[i].
            renderOption(p, cfg, i);
        }
        p.sendMessage(Component.text("§7提示: 点击按钮直接切换；输入 §c取消 §7随时退出"));
        // 底部按钮
        p.sendMessage(Component.empty()
            .append(Component.text("§a[恢复出厂] ").clickEvent(ClickEvent.runCommand("/pvp custom reset"))
                .hoverEvent(HoverEvent.showText(Component.text("§e点击恢复默认搭配"))))
            .append(Component.text("§a[开始游戏] ").clickEvent(ClickEvent.runCommand("/pvp custom start"))
                .hoverEvent(HoverEvent.showText(Component.text("§e点击按当前配置进入PVP竞技场"))))
        );
        p.sendMessage(Component.text("§7§l───────────────────────────────"));
    }

    private void renderOption(Player p, CustomConfig cfg, int step) {
        String cur = currentValue(cfg, step);
        Component line = Component.empty()
                .append(Component.text("§a" + OPTION_NAMES[step] + ": §f" + cur + " "));
        // Unlike the other buttons, these use suggestCommand with a bare number, so a click only
        // puts the number into the chat box and runs no set command. The suggestion is clamped to
        // 2–64: at 64, [+1] still suggests 64, and at 2, [-1] suggests 2.
        if (step == 2) {
            // 击杀换装有 +1/-1 按钮
            Component btnPlus = Component.text("§a[+1] ")
                    .clickEvent(ClickEvent.suggestCommand(String.valueOf(Math.min(64, cfg.killsToSwap + 1))))
                    .hoverEvent(HoverEvent.showText(Component.text("§e点击+1")));
            Component btnMinus = Component.text("§c[-1] ")
                    .clickEvent(ClickEvent.suggestCommand(String.valueOf(Math.max(2, cfg.killsToSwap - 1))))
                    .hoverEvent(HoverEvent.showText(Component.text("§e点击-1")));
            line = line.append(btnPlus).append(btnMinus);
        } else if (step == 4) {
            // 盾牌模式：关/自由/开 三按钮
            Component btnOff = Component.text("§c[关] ")
                    .clickEvent(ClickEvent.runCommand("/pvp custom set " + OPTION_KEYS[step] + " 关"))
                    .hoverEvent(HoverEvent.showText(Component.text("§e全员不可用盾牌（超长冷却）")));
            // The values 关, 自由 and 开 map through parseShieldMode to OFF (by fallback), FREE and
            // ON.
            Component btnFree = Component.text("§b[自由] ")
                    .clickEvent(ClickEvent.runCommand("/pvp custom set " + OPTION_KEYS[step] + " 自由"))
                    .hoverEvent(HoverEvent.showText(Component.text("§e玩家自选是否装配盾牌")));
            Component btnOn = Component.text("§a[开] ")
                    .clickEvent(ClickEvent.runCommand("/pvp custom set " + OPTION_KEYS[step] + " 开"))
                    .hoverEvent(HoverEvent.showText(Component.text("§e全员必须使用盾牌（冷却交还原版破盾）")));
            line = line.append(btnOff).append(btnFree).append(btnOn);
        } else if (step == 6) {
            // 房间类型：公开/私人 二按钮
            Component btnPublic = Component.text("§a[公开] ")
                    .clickEvent(ClickEvent.runCommand("/pvp custom set " + OPTION_KEYS[step] + " 公开"))
                    .hoverEvent(HoverEvent.showText(Component.text("§e公开房间：进 pvp_arena_* 公共世界，任何人可加入")));
            // In password mode setOption ignores the value sent, so clicking [公开] leaves the room
            // PRIVATE.
            Component btnPrivate = Component.text("§b[私人] ")
                    .clickEvent(ClickEvent.runCommand("/pvp custom set " + OPTION_KEYS[step] + " 私人"))
                    .hoverEvent(HoverEvent.showText(Component.text("§e私人房间：独立 pvp_private_<房主> 世界 + 5 分钟清场 + /tpahere 邀请")));
            line = line.append(btnPublic).append(btnPrivate);
        } else {
            Component btnYes = Component.text("§a[是] ")
                    .clickEvent(ClickEvent.runCommand("/pvp custom set " + OPTION_KEYS[step] + " on"))
                    .hoverEvent(HoverEvent.showText(Component.text("§e点击切换为「是」")));
            Component btnNo = Component.text("§c[否] ")
                    .clickEvent(ClickEvent.runCommand("/pvp custom set " + OPTION_KEYS[step] + " off"))
                    .hoverEvent(HoverEvent.showText(Component.text("§e点击切换为「否」")));
            // Steps 0, 1, 3 and 5 reach this branch and send on/off, which parseBool reads as true
            // or false.
            line = line.append(btnYes).append(btnNo);
        }
        p.sendMessage(line);
    }

    /** 选项内部 key */
    private static final String[] OPTION_KEYS = {"force", "items", "kills", "build", "shield", "bare", "room"};

    /**
     * Clears both maps, so a later start finds no config and a later open starts fresh.
     */
    public void cancel(Player p) {
        configs.remove(p.getName());
        passwordPendingPwd.remove(p.getName());
        p.sendMessage(Component.text("§c已取消自定义模式配置，未进入PVP"));
    }

    /**
     * 设置单项选项值。返回 true 若命令被处理；选项名未知时返回 false。
     * 命令格式: /pvp custom set &lt;key&gt; &lt;value&gt;
     */
    public boolean setOption(Player p, String key, String val) {
        // Returns true when there is no config, so the caller treats the command as handled and
        // does not report an unknown option.
        CustomConfig cfg = configs.get(p.getName());
        if (cfg == null) {
            p.sendMessage(Component.text("§c当前没有进行中的自定义配置（先 /pvp join custom）"));
            return true;
        }
        // 诊断：打印收到的原始 key/val（十六进制）+ 命中选项名
        int idx = keyIndex(key);
        // Logs each UTF-8 byte of the value in hex, for example "on" becomes "6f 6e", along with
        // the option name the key matched.
        if (plugin != null && plugin.getLogger() != null) {
            StringBuilder hex = new StringBuilder();
            for (byte b : val.getBytes(StandardCharsets.UTF_8)) hex.append(String.format("%02x ", b));
            plugin.getLogger().info("[PVP自定义] setOption 收到 key='" + key + "' val='" + val + "' (UTF8: " + hex.toString().trim() + ")"
                    + (idx < 0 ? " -> 项名非法(未命中)" : " -> " + OPTION_NAMES[idx]));
        }
        // An unknown key returns false before anything is changed and before the menu is redrawn.
        if (idx < 0) {
            // 未知选项名：交由调用方处理
            return false;
        }
        switch (idx) {
            case 0: cfg.forceEquip = parseBool(val); break;
            case 1: cfg.itemsOn = parseBool(val); break;
            // Bad input sends an error and returns true without redrawing. For example, "abc" and
            // "1" are rejected, while "64" is accepted.
            case 2: {
                int v;
                try { v = Integer.parseInt(val); } catch (NumberFormatException e) {
                    p.sendMessage(Component.text("§c击杀换装需为数字（2~64）"));
                    return true;
                }
                if (v < 2 || v > 64) { p.sendMessage(Component.text("§c击杀换装需在 2~64 之间")); return true; }
                cfg.killsToSwap = v;
                break;
            }
            case 3: cfg.blockBreakPlace = parseBool(val); break;
            case 4: { cfg.shieldMode = parseShieldMode(val); break; }
            case 5: cfg.bareHands = parseBool(val); break;
            // A pending password forces PRIVATE whatever value arrives.
            case 6: { cfg.roomType = passwordPendingPwd.containsKey(p.getName()) ? RoomType.PRIVATE : parseRoomType(val); break; }
            default: return false;
        }
        // Each successful change redraws the whole menu so the player sees the new value.
        renderMenu(p);
        return true;
    }

    /**
     * Matching ignores case, so "FORCE" gives index 0. A key that matches nothing gives -1.
     */
    private int keyIndex(String key) {
        for (int i = 0; i < OPTION_KEYS.length; i++) {
            if (OPTION_KEYS[i].equalsIgnoreCase(key)) return i;
        }
        return -1;
    }

    /**
     * The value is lowercased and trimmed first. Anything not in the true list gives false, so an
     * unrecognised value such as "maybe" turns the option off.
     */
    private boolean parseBool(String val) {
        if (val == null) return false;
        String t = val.toLowerCase().trim();
        if (t.equals("是") || t.equals("y") || t.equals("yes") || t.equals("开") || t.equals("on")
            || t.equals("1") || t.equals("true")) return true;
        if (t.equals("否") || t.equals("n") || t.equals("no") || t.equals("关") || t.equals("off")
            || t.equals("0") || t.equals("false")) return false;
        return false;
    }

    /**
     * The ON list also accepts 是 and yes. FREE also accepts "2" and "mid". Everything else,
     * including 关, gives OFF.
     */
    private ShieldMode parseShieldMode(String val) {
        if (val == null) return ShieldMode.OFF;
        String t = val.toLowerCase().trim();
        if (t.equals("开") || t.equals("on") || t.equals("1") || t.equals("true") || t.equals("yes") || t.equals("是")) return ShieldMode.ON;
        if (t.equals("自由") || t.equals("free") || t.equals("2") || t.equals("mid")) return ShieldMode.FREE;
        return ShieldMode.OFF;
    }

    /**
     * Only 私人, private, priv and "1" give PRIVATE. Any other text gives PUBLIC.
     */
    private RoomType parseRoomType(String val) {
        if (val == null) return RoomType.PUBLIC;
        String t = val.toLowerCase().trim();
        if (t.equals("私人") || t.equals("private") || t.equals("priv") || t.equals("1")) return RoomType.PRIVATE;
        return RoomType.PUBLIC;
    }

    /**
     * Creates an entry even when none existed, so calling reset with no open menu starts a new
     * configuring session.
     */
    public void reset(Player p) {
        // Reset replaces the config with plain defaults; a pending password keeps it PRIVATE.
        CustomConfig cfg = new CustomConfig();
        if (passwordPendingPwd.containsKey(p.getName())) cfg.roomType = RoomType.PRIVATE;
        configs.put(p.getName(), cfg);
        p.sendMessage(Component.text("§a已恢复默认搭配"));
        renderMenu(p);
    }

    /** 点击 [开始游戏]：以当前配置入场 */
    public void start(Player p) {
        String name = p.getName();
        // The config is removed before any checks, so after start the player is no longer
        // configuring, even on the password path.
        CustomConfig cfg = configs.remove(name);
        if (cfg == null) {
            p.sendMessage(Component.text("§c当前没有进行中的自定义配置（先 /pvp join custom）"));
            return;
        }
        // 徒手模式依赖强制装备 -> 自动补开
        if (cfg.bareHands && !cfg.forceEquip) {
            // Bare hands needs forced equipment, so start turns forceEquip on and tells the player
            // instead of refusing.
            p.sendMessage(Component.text("§c徒手模式开启时强制装备必须同时开启，已自动补开"));
            cfg.forceEquip = true;
        }
        p.sendMessage(Component.text("§a§l配置完成: " + cfg.describe()));
        // 密码房间创建流程：用此 cfg 创建私人房间，跳过普通公开竞技场流程
        String pwd = passwordPendingPwd.remove(name);
        // Any stored password, even "", sends the player to createPasswordRoom instead of
        // joinArena. Removing it here ends password mode.
        if (pwd != null) {
            plugin.getPVPArenaManager().createPasswordRoom(p, pwd, cfg);
            return;
        }
        plugin.getPVPArenaManager().joinArena(p, cfg);
    }

    /** 当前选项值 */
    private String currentValue(CustomConfig cfg, int step) {
        // The case numbers match setOption's indices. Any step outside 0–6 shows "?".
        switch (step) {
            case 0: return cfg.forceEquip ? "是" : "否";
            case 1: return cfg.itemsOn ? "是" : "否";
            case 2: return String.valueOf(cfg.killsToSwap);
            case 3: return cfg.blockBreakPlace ? "是" : "否";
            case 4:
                switch (cfg.shieldMode) {
                    case FREE: return "自由";
                    case ON:   return "开";
                    default:   return "关";
                }
            case 5: return cfg.bareHands ? "是" : "否";
            case 6: return cfg.roomTypeLabel();
            default: return "?";
        }
    }

    /** 读取当前配置（不存入新配置），没有时返回默认配置 */
    public CustomConfig getConfig(String playerName) {
        // When there is no entry, a fresh default is returned but not stored, so any change made
        // to it is lost.
        CustomConfig c = configs.get(playerName);
        return c != null ? c : new CustomConfig();
    }

    public boolean isConfiguring(String playerName) {
        return configs.containsKey(playerName);
    }

    /**
     * Clears both maps like cancel does, but sends no message to the player.
     */
    public void drop(String playerName) {
        configs.remove(playerName);
        passwordPendingPwd.remove(playerName);
    }
}
