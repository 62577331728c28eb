// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package io.papermc.paper.connection;

import org.bukkit.entity.Player;

public interface PlayerGameConnection extends PlayerCommonConnection {
    Player getPlayer();
}
