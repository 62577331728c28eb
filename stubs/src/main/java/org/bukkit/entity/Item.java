// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/** A dropped item. */
public class Item implements Entity {
    private final UUID id = UUID.randomUUID();
    private final ItemStack stack;
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);

    public Item(ItemStack stack, Location location) { this.stack = stack; this.location = location.clone(); }

    public ItemStack getItemStack() { return stack; }
    public Vector getVelocity() { return velocity; }
    public void setVelocity(Vector v) { velocity = v; }
    @Override public UUID getUniqueId() { return id; }
    @Override public String getName() { return stack.getType().name(); }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    /**
     * Always succeeds and returns true in this stub, unlike the server, where teleport can fail
     * and return false.
     */
    @Override public boolean teleport(Location l) { location = l.clone(); return true; }
}
