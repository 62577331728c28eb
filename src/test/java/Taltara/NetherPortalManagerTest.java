/*
 * Checks where a player lands on leaving the nether after entering through portal A at (100, 64,
 * 51) in world. Leaving after entering through A puts the player on a standable block beside A. A
 * trip that did not start at A, a trip made after A is removed, or one made after the player
 * rejoins falls back to the vanilla coordinates, eight times the nether ones: (-40, -40) gives
 * (-320, -320) and (30, 30) gives (240, 240).
 */
package Taltara;

import static org.junit.jupiter.api.Assertions.*;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.FakePlayer;

class NetherPortalManagerTest extends HostTest {

    World over, nether;
    FakePlayer p;

    @BeforeEach
    void portalA() {
        over = host.getWorld("world");
        nether = host.getWorld("world_nether");
        over.getBlockAt(100, 64, 51).setType(Material.NETHER_PORTAL);
        p = host.join("Steve");
    }

    /** 从门 A 进下界 */
    void enter() {
        p.teleport(new Location(over, 100.5, 64, 50.5));
        host.portal("Steve");
        assertEquals(nether, p.getWorld());
    }

    /** 进下界，再站到 (x, z) 出下界，返回落点 */
    Location roundTrip(double x, double z) {
        enter();
        return leaveAt(x, z);
    }

    Location leaveAt(double x, double z) {
        p.teleport(new Location(nether, x, 64, z));
        host.portal("Steve");
        return p.getLocation();
    }

    static void assertLanded(Location l, double x, double z) {
        assertEquals("world", l.getWorld().getName());
        assertEquals(x, l.getX(), 0.01);
        assertEquals(z, l.getZ(), 0.01);
    }

    @Test
    void job18_returnThroughFirstPortalLandsBesideA() {
        // Stone at y 63 under x 104, 96 and 103 gives each a floor. A landing needs a solid floor,
        // a free foot block and a free head block, so blocking 104 moves the landing to 96, and
        // then blocking 96's head block moves it to 103.
        for (int x : new int[]{104, 96, 103}) over.getBlockAt(x, 63, 50).setType(Material.STONE);
        assertLanded(roundTrip(30, 30), 104.5, 50.5);
        // 实心方块处不能站
        over.getBlockAt(104, 64, 50).setType(Material.STONE);
        assertLanded(roundTrip(30, 30), 96.5, 50.5);
        // 头顶实心、脚下悬空也不能站
        over.getBlockAt(96, 65, 50).setType(Material.STONE);
        assertLanded(roundTrip(30, 30), 103.5, 50.5);
    }

    @Test
    void otherPortalDestroyedAOrQuitGoVanilla() {
        roundTrip(30, 30);
        assertLanded(leaveAt(-40, -40), -320, -320);
        over.getBlockAt(100, 64, 51).setType(Material.AIR);
        assertLanded(roundTrip(30, 30), 240, 240);
        over.getBlockAt(100, 64, 51).setType(Material.NETHER_PORTAL);
        enter();
        host.quit("Steve");
        p = host.join("Steve");
        assertLanded(leaveAt(30, 30), 240, 240);
    }
}
