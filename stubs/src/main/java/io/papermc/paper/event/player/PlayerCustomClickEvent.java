// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package io.papermc.paper.event.player;

import io.papermc.paper.connection.PlayerCommonConnection;
import io.papermc.paper.dialog.DialogResponseView;
import net.kyori.adventure.key.Key;
import org.bukkit.event.Event;

public class PlayerCustomClickEvent extends Event {
    private final Key identifier;
    private final DialogResponseView response;
    private final PlayerCommonConnection connection;

    public PlayerCustomClickEvent(Key identifier, DialogResponseView response, PlayerCommonConnection connection) {
        this.identifier = identifier; this.response = response; this.connection = connection;
    }

    public Key getIdentifier() { return identifier; }
    public DialogResponseView getDialogResponseView() { return response; }
    public PlayerCommonConnection getCommonConnection() { return connection; }
}
