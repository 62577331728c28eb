/*
 * Sends a player who returns from the Nether back to the Overworld portal they left through. On
 * each Overworld-to-Nether crossing, onPortalCross stores the player's position in a per-UUID
 * record and clears any stored Nether spot. On the first Nether-to-Overworld crossing after that,
 * it stores the exit position, and later exits within five blocks of that spot count as the same
 * portal. For such exits, if portal blocks still exist around the stored Overworld spot, the
 * event's destination becomes a standable block nearby; otherwise the event is left as it is.
 */
package Taltara;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class NetherPortalManager implements Listener {

    private final Main plugin;

    // 每玩家在本次跨界中的状态：主世界站位(A)、下界首次落点(B)
    private final Map<UUID, PortalRecord> records = new HashMap<>();

    public NetherPortalManager(Main plugin) {
        this.plugin = plugin;
    }

    private static final class PortalRecord {
        Location mainStamp;     // 主世界门A处“站立点”中心（足部=记录Y）
        Location netherStamp;   // 下界第一次出场的站立点中心
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPortalCross(PlayerPortalEvent e) {
        Player p = e.getPlayer();
        Location from = e.getFrom();
        Location to   = e.getTo();
        if (from == null || to == null || from.getWorld() == null || to.getWorld() == null) return;

        // Trips to or from other environments, such as the End, match neither branch below and are
        // ignored.
        World.Environment fEnv = from.getWorld().getEnvironment();
        World.Environment tEnv = to.getWorld().getEnvironment();
        UUID pid = p.getUniqueId();

        // A) 主世界 → 下界（从主世界门A出发）
        if (fEnv == World.Environment.NORMAL && tEnv == World.Environment.NETHER) {
            PortalRecord rec = records.computeIfAbsent(pid, k -> new PortalRecord());
            rec.netherStamp = null;                 // 新一轮，清空下界记录
            // Uses the player's own position rather than the event's from location, so it marks
            // where they stood in portal A.
            rec.mainStamp   = p.getLocation().clone(); // 记录主世界门A处（含足部Y）
            plugin.getLogger().info("[地狱门接管] 玩家 " + p.getName() + " 从主世界门A出发，站位记录: "
                    + rec.mainStamp.toVector());
            return;
        }

        // B) 下界 → 主世界
        if (fEnv == World.Environment.NETHER && tEnv == World.Environment.NORMAL) {
            PortalRecord rec = records.get(pid);
            if (rec == null || rec.mainStamp == null) return; // 无A站位则不干预

            Location here = p.getLocation(); // 下界门出场“站立点”作为落点参考

            // The first return records B and then falls through, so that first exit is already
            // redirected to A.
            if (rec.netherStamp == null) {
                // 首次从下界某个门落点 → 记录为该轮“门B”
                rec.netherStamp = here.clone();
                plugin.getLogger().info("[地狱门接管] 玩家 " + p.getName() + " 记为第1个下界门B，出场瞬间位移: "
                        + here.toVector());
            } else {
                // 已记录门B：以“同一门”为准绳，检查是否同侧
                if (!near(here, rec.netherStamp)) {
                    // 非同一门 → 完全原版交还（日志）
                    plugin.getLogger().info("[地狱门接管] 玩家 " + p.getName() + " 从非记录门出境，交还原版逻辑（截图日志可查）");
                    return;
                }
            }

            // 至此：从门B出境，走接管逻辑（取消原版128搜索，指定“主世界门A前站位”交由原版传送）
            World over = rec.mainStamp.getWorld();
            if (over == null || over.getEnvironment() != World.Environment.NORMAL) {
                plugin.getLogger().info("[地狱门接管] 主世界门所在世界失效，交还原版逻辑");
                return;
            }

            // 门A仍存活时取其门前安全站位；门A已损毁则返回 null
            Location stand = findStandAtOverworld(over, rec.mainStamp);
            if (stand == null) {
                // 不可用且无法重建 → 交还原版
                plugin.getLogger().info("[地狱门接管] 主世界门A不可用且无法重建，交还原版逻辑");
                return;
            }

            // Only the destination changes. B stays recorded, so later exits from the same portal
            // repeat this redirect.
            e.setTo(stand); // 交由原版继续处理
            plugin.getLogger().info("[地狱门接管] 玩家 " + p.getName()
                    + " 从记录门B出境 → 接管：取消原版128搜索，指定主世界门A前站位交由原版传送: " + stand.toVector());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent e) {
        // A player who rejoins starts without A, so their next Nether exit is not redirected until
        // they cross from the Overworld again.
        records.remove(e.getPlayer().getUniqueId());
    }

    // ---------- 工具方法 ----------

    /** 是否在同一“门”附近：同世界 & 水平距离 <= 5 格 */
    private static boolean near(Location a, Location b) {
        if (a == null || b == null) return false;
        World w1 = a.getWorld(), w2 = b.getWorld();
        if (w1 == null || w2 == null || !w1.equals(w2)) return false;
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        // Height is ignored. An offset of dx 3, dz 4 gives exactly 25 and counts as near; dx 4, dz
        // 4 gives 32 and does not.
        return dx*dx + dz*dz <= 25.0;   // 5*5
    }

    /**
     * - 若门A仍存活 → 返回“门A前≤4格的安全站位”
     * - 若门A损毁 → 不重建，返回 null，交由原版逻辑处理
     */
    private Location findStandAtOverworld(World w, Location base) {
        // Radius 3 probes a 7 by 7 area from two blocks below to four above the stamp, 343 blocks
        // in all.
        if (hasPortalNear(w, base, 3)) {
            Location stand = probeStandOutside(w, base);
            plugin.getLogger().info("[地狱门接管] 主世界门A仍存活，门前安全站位: " + stand.toVector());
            return stand;
        } else {
            plugin.getLogger().info("[地狱门接管] 主世界门A已损毁，交还原版逻辑（MC 在 128 格内自行搜索/造门），不重建");
            return null;
        }
    }

    /** 以门A为中心，向四方向外扩最多4格寻找可站位；失败则返回门A格子上方 */
    private Location probeStandOutside(World w, Location base) {
        int bx = base.getBlockX();
        int by = base.getBlockY();
        int bz = base.getBlockZ();

        // Distances run from 4 down to 1, so the farthest candidate is tried first, in the order
        // +x, -x, +z, -z. Every candidate keeps A's block Y. With A at (100, 64, 200), the first
        // try is (104, 64, 200).
        for (int d = 4; d >= 1; d--) {
            int[][] dirs = {{1,0},{-1,0},{0,1},{0,-1}};
            for (int[] dir : dirs) {
                int fx = bx + dir[0]*d;
                int fz = bz + dir[1]*d;
                // Adding 0.5 on each axis centres the player in the block and puts the feet half a
                // block above the probed block's base.
                if (canStandAt(w, fx, by, fz)) return new Location(w, fx + 0.5, by + 0.5, fz + 0.5);
            }
        }
        // This fallback, one block above A's block, is returned without the canStandAt checks.
        return new Location(w, bx + 0.5, by + 1.5, bz + 0.5);
    }

    /** 简单安全：站位格与头部格非实心，站位格非熔岩/传送门/火，上方三格无传送门/熔岩/火，脚下为实心 */
    private static boolean canStandAt(World w, int x, int y, int z) {
        Block foot = w.getBlockAt(x, y, z);
        var fm = foot.getType();
        if (fm.isSolid() || fm == Material.LAVA || fm == Material.NETHER_PORTAL || fm == Material.FIRE) return false;

        // 头部格（上方第一格）也不能是实心，防止窒息；上方三格都不能有传送门/熔岩/火
        for (int dy = 1; dy <= 3; dy++) {
            var t = w.getBlockAt(x, y + dy, z).getType();
            // Only the head block (dy 1) must be non-solid; blocks two and three above may be
            // solid but must not be portal, lava or fire.
            if (t == Material.NETHER_PORTAL || t == Material.LAVA || t == Material.FIRE || (dy == 1 && t.isSolid())) return false;
        }
        var under = w.getBlockAt(x, y - 1, z).getType();
        // 脚下必须是实心方块，避免落入虚空或熔岩
        return under.isSolid();
    }

    /** 仅用于判定A是否还“活着”（任意传送门块即可） */
    private static boolean hasPortalNear(World w, Location loc, int radius) {
        int x = loc.getBlockX();
        int y = loc.getBlockY();
        int z = loc.getBlockZ();
        for (int dx = -radius; dx <= radius; dx++)
            for (int dy = -2; dy <= radius + 1; dy++)
                for (int dz = -radius; dz <= radius; dz++)
                    if (w.getBlockAt(x + dx, y + dy, z + dz).getType() == Material.NETHER_PORTAL)
                        return true;
        return false;
    }
}
