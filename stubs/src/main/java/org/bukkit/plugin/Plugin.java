// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
    boolean isEnabled();
}
