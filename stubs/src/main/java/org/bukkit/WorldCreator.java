// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package org.bukkit;

public class WorldCreator {
    private final String name;

    public WorldCreator(String name) { this.name = name; }

    public String name() { return name; }
}
