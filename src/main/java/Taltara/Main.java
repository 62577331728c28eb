/*
 * Plugin entry point that builds its feature managers on enable, then routes commands, chat,
 * joins, quits and ban commands to them. onEnable must finish creating the managers before this
 * class is registered as a listener, because every handler dereferences them. Chat passes through
 * the PVP configuration step and the rules pager first, and only messages that neither of them
 * claims reach the message recorder and the AI chat. Names added through markDeletedByDeny go into
 * a set that can be shared across threads.
 */
package Taltara;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * 插件主类：创建各管理器，注册监听，分发指令与聊天。
 */
public class Main extends JavaPlugin implements Listener {

    private CustomScreenManager customScreenManager;
    private RulesCLIManager rulesCLIManager;
    private WildcardBanManager wildcardBanManager;
    private PVPCustomModeManager pvpCustomModeManager;
    private PVPArenaManager pvpArenaManager;
    private PVPTestManager pvpTestManager;
    private PlayerMessageManager playerMessageManager;
    private TradeLogManager tradeLogManager;
    private AIChatManager aiChatManager;
    private LoginDatabase db;
    // 因拒签被删号的玩家
    private final Set<String> deletedByDeny = ConcurrentHashMap.newKeySet();

    @Override
    public void onEnable() {
        try {
            // If opening fails, the warning is logged and db stays null, so getDb callers receive
            // null while the rest of the plugin still starts.
            db = new LoginDatabase(new File(getDataFolder(), "login.db"));
        } catch (Exception e) {
            getLogger().warning("[登录数据库] 打开失败: " + e.getMessage());
        }
        customScreenManager = new CustomScreenManager(this);
        rulesCLIManager = new RulesCLIManager(this);
        wildcardBanManager = new WildcardBanManager(this);
        // Managers that handle their own events are registered here; the two created inline are
        // held only by the plugin manager.
        getServer().getPluginManager().registerEvents(wildcardBanManager, this);
        getServer().getPluginManager().registerEvents(new NetherPortalManager(this), this);
        getServer().getPluginManager().registerEvents(new StackConfigManager(this), this);
        pvpCustomModeManager = new PVPCustomModeManager(this);
        pvpArenaManager = new PVPArenaManager(this);
        pvpTestManager = new PVPTestManager(this);
        playerMessageManager = new PlayerMessageManager(this);
        // init and onEnable run right after construction, before this class starts forwarding
        // events to these managers at the end of onEnable.
        playerMessageManager.init();
        tradeLogManager = new TradeLogManager(this);
        aiChatManager = new AIChatManager(this);
        aiChatManager.onEnable();
        // Registered last because the handlers below use fields that stay null until the lines
        // above have run.
        getServer().getPluginManager().registerEvents(this, this);
    }

    @Override
    public void onDisable() {
        // Relies on onEnable having completed, since both managers are dereferenced directly.
        aiChatManager.onDisable();
        tradeLogManager.close();
    }

    public CustomScreenManager getCustomScreenManager() { return customScreenManager; }
    public PVPArenaManager getPVPArenaManager() { return pvpArenaManager; }
    public PVPTestManager getPVPTestManager() { return pvpTestManager; }
    public LoginDatabase getDb() { return db; }
    public void markDeletedByDeny(String name) { deletedByDeny.add(name); }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Senders that are not players get a message and true, so no usage text is shown.
        if (!(sender instanceof Player)) {
            sender.sendMessage("§c该指令仅限玩家使用");
            return true;
        }
        Player p = (Player) sender;
        // sub is the first argument lowercased, or empty when there is none, and rest drops it;
        // for example, /taltara accept rules Gus gives sub accept and rest [rules, Gus].
        String sub = args.length > 0 ? args[0].toLowerCase() : "";
        String[] rest = args.length > 0 ? Arrays.copyOfRange(args, 1, args.length) : args;
        // The registered command name is matched rather than the typed label, so aliases route the
        // same way; returning false makes the server show the command's usage text.
        switch (cmd.getName().toLowerCase()) {
            case "sign": return customScreenManager.handleSignCommand(p, args);
            case "deny": return customScreenManager.handleDenyCommand(p, args);
            case "rules": return rulesCLIManager.handleCommand(p, args);
            // Every inner branch returns, so control never falls through into the pvp case.
            case "taltara":
                switch (sub) {
                    case "sign": return customScreenManager.handleSignCommand(p, rest);
                    case "deny": return customScreenManager.handleDenyCommand(p, rest);
                    // rest = [deny, <标题>]，标题为第二个参数
                    case "confirm": customScreenManager.handleConfirmDeny(p, rest); return true;
                    case "cancel": customScreenManager.handleCancelDeny(p); return true;
                    case "accept": return customScreenManager.handleSignAcceptCommand(p, rest);
                    default: return false;
                }
            case "pvp":
                // sub2 is the second argument lowercased. /pvp join custom opens the menu, and
                // /pvp password <pwd> passes the argument as typed. Every other form must start
                // with custom: set needs two more arguments, while reset and start need none.
                String sub2 = args.length > 1 ? args[1].toLowerCase() : "";
                if (sub.equals("join") && sub2.equals("custom")) pvpCustomModeManager.openCustomMenu(p);
                else if (sub.equals("password") && args.length > 1) pvpCustomModeManager.openCustomMenuForPassword(p, args[1]);
                else if (!sub.equals("custom")) return false;
                else if (sub2.equals("set") && args.length > 3) {
                    // setOption returns false for an unrecognised option name, which is echoed
                    // back to the player.
                    if (!pvpCustomModeManager.setOption(p, args[2], args[3])) p.sendMessage("§c未知选项: " + args[2]);
                }
                else if (sub2.equals("reset")) pvpCustomModeManager.reset(p);
                else if (sub2.equals("start")) pvpCustomModeManager.start(p);
                else return false;
                return true;
            default: return false;
        }
    }

    @EventHandler
    public void onChat(PlayerChatEvent e) {
        Player p = e.getPlayer();
        // The trimmed text is used only for matching; the untrimmed original is what gets recorded
        // and sent to the AI.
        String msg = e.getMessage().trim();
        // PVP 自定义配置中：取消 / 数字设击杀换装
        if (pvpCustomModeManager.isConfiguring(p.getName())) {
            if (msg.equals("取消")) { pvpCustomModeManager.cancel(p); e.setCancelled(true); return; }
            // An all-digit message of any length is forwarded as the kills option; other text
            // falls through to normal chat.
            if (msg.matches("\\d+")) { pvpCustomModeManager.setOption(p, "kills", msg); e.setCancelled(true); return; }
        }
        // /rules cli 分页模式：保留词、序号、协议名不显示
        if (rulesCLIManager.isViewing(p.getName())) {
            // own is decided before onChat runs, so the pager always sees the message. Only
            // reserved words, page numbers or a signed agreement name are hidden from public chat.
            boolean own = msg.toLowerCase().matches("quit|q|prev|next|back|\\d+")
                    || rulesCLIManager.matchesSignedAgreement(p.getName(), msg);
            rulesCLIManager.onChat(p, msg);
            if (own) { e.setCancelled(true); return; }
        }
        playerMessageManager.recordMessage(p, e.getMessage());
        aiChatManager.handlePlayerChat(p, e.getMessage());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // The wildcard ban check runs on every join, and a match kicks the player with a fixed
        // message.
        if (wildcardBanManager.isWildcardBanned(p)) p.kick(Component.text("§c您已被封禁，无法进入服务器"));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Drops the player's PVP configuration state and recorded quiz cheat intent, so a
        // returning player starts fresh.
        pvpCustomModeManager.drop(e.getPlayer().getName());
        aiChatManager.clearQuizCheatIntent(e.getPlayer().getName());
    }

    @EventHandler
    public void onPlayerBan(PlayerCommandPreprocessEvent e) {
        // A player's command text begins with a slash, which substring(1) removes so both ban
        // handlers pass the command in the same form; a true result cancels the command.
        if (wildcardBanManager.guardWildcardBan(e.getPlayer(), e.getMessage().substring(1))) e.setCancelled(true);
    }

    @EventHandler
    public void onConsoleBan(ServerCommandEvent e) {
        if (wildcardBanManager.guardWildcardBan(e.getSender(), e.getCommand())) e.setCancelled(true);
    }
}
