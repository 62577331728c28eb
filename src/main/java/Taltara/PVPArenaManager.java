/*
 * Sends players into arena worlds chosen by their custom PVP configuration. Public rooms are
 * shared: each distinct configuration description maps to one numbered world, remembered for the
 * life of this object. Private and password rooms both use a world named after the owner, so one
 * owner always returns to the same world. enter loads that world, creates it when the server has
 * none by that name, and teleports the player to its spawn.
 */
package Taltara;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.entity.Player;

/**
 * PVP 房间：公开房间进 pvp_arena_<n>（同配置的玩家共用一个），私人/密码房间进 pvp_private_<房主>。
 */
public class PVPArenaManager {
    /** 配置描述 -> 公开房间世界名 */
    private final Map<String, String> publicRooms = new HashMap<>();

    public PVPArenaManager(Main plugin) {
    }

    /** 按配置的房间类型入场 */
    public void joinArena(Player p, PVPCustomModeManager.CustomConfig cfg) {
        boolean priv = cfg.roomType == PVPCustomModeManager.RoomType.PRIVATE;
        String world = priv ? "pvp_private_" + p.getName()
                : publicRooms.computeIfAbsent(cfg.describe(), k -> "pvp_arena_" + (publicRooms.size() + 1));
        enter(p, world, cfg);
        p.sendMessage("§a已进入" + (priv ? "私人" : "公开") + "房间 §e" + world + "§a: §f" + cfg.describe()
                + (priv ? " §7(用 /tpahere <玩家> 邀请他人)" : ""));
    }

    /** 创建带密码的私人房间并把房主传送进去 */
    public void createPasswordRoom(Player owner, String pwd, PVPCustomModeManager.CustomConfig cfg) {
        // Same name as a private room from joinArena, so both paths lead the owner into one world.
        String world = "pvp_private_" + owner.getName();
        enter(owner, world, cfg);
        owner.sendMessage("§a已创建密码房间 §e" + world + "§a，密码: §e" + pwd + "§a；用 /tpahere <玩家> 邀请他人加入");
    }

    private void enter(Player p, String world, PVPCustomModeManager.CustomConfig cfg) {
        World w = Bukkit.getWorld(world);
        if (w == null) w = Bukkit.createWorld(new WorldCreator(world));
        p.teleport(w.getSpawnLocation());
    }
}
