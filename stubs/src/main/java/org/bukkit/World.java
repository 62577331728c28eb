// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package org.bukkit;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class World {
    public enum Environment { NORMAL, NETHER, THE_END }

    private final String name;
    private final Environment environment;
    private final File folder;
    private final Map<String, Material> blocks = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Location spawn;

    public World(String name, Environment environment, File folder) {
        this.name = name; this.environment = environment; this.folder = folder;
        this.spawn = new Location(this, 0.5, 64, 0.5);
    }

    public String getName() { return name; }
    public Environment getEnvironment() { return environment; }
    public File getWorldFolder() { return folder; }
    public Location getSpawnLocation() { return spawn.clone(); }
    public Block getBlockAt(int x, int y, int z) { return new Block(this, blocks, x, y, z); }
    /** Dropped item entities. */
    public List<Entity> getEntities() { return entities; }

    /**
     * Dropped items are the only entities this world holds. getEntities returns this live list,
     * whereas Bukkit returns a new list of all entities.
     */
    public Item dropItem(Location loc, ItemStack stack) {
        Item i = new Item(stack, loc);
        entities.add(i);
        return i;
    }

    @Override
    public String toString() { return name + "(" + environment + ")"; }
}
