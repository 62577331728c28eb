// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    UUID getUniqueId();
    String getName();
    Location getLocation();
    World getWorld();
    boolean teleport(Location location);
}
