// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();
    void sendMessage(String message);
    boolean isOp();
    boolean hasPermission(String permission);
}
