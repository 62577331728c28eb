// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
