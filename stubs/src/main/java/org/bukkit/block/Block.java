// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package org.bukkit.block;

import java.util.Map;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/** A view on one position of a world's block map (missing positions are air). */
public class Block {
    private final World world;
    private final Map<String, Material> blocks;
    private final int x, y, z;

    public Block(World world, Map<String, Material> blocks, int x, int y, int z) {
        this.world = world; this.blocks = blocks; this.x = x; this.y = y; this.z = z;
    }

    public Material getType() { return blocks.getOrDefault(x + "," + y + "," + z, Material.AIR); }

    public void setType(Material m) {
        if (m == Material.AIR) blocks.remove(x + "," + y + "," + z); else blocks.put(x + "," + y + "," + z, m);
    }

    public World getWorld() { return world; }
    public Location getLocation() { return new Location(world, x, y, z); }
}
