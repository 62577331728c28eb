// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.time.Duration;
import net.kyori.adventure.text.Component;
import org.bukkit.BanEntry;
import org.bukkit.command.CommandSender;

/** sendMessage(Component), showDialog and openBook come from the adventure Audience. */
public interface Player extends HumanEntity, CommandSender {
    String getDisplayName();
    boolean isOnline();
    InetSocketAddress getAddress();
    void kick(Component reason);
    void kickPlayer(String reason);
    BanEntry<String> ban(String reason, Duration duration, String source, boolean kickPlayer);
    BanEntry<String> banIp(String reason, Duration duration, String source, boolean kickPlayer);
    void updateInventory();
}
