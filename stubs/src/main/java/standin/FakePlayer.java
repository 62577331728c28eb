// Stand-in host for the Paper server (not the real thing): a connected player that records what it sees.
package standin;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.MultiActionType;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;
import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class FakePlayer implements Player {
    private final Host host;
    private final String name;
    private final UUID uuid;
    private final boolean bedrock;
    private final InetSocketAddress address;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final InventoryView ownView = new InventoryView(this, inventory, inventory);
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private volatile Location location;
    private volatile InventoryView view = ownView;
    private volatile ItemStack cursor;
    private volatile Dialog dialog;
    private volatile List<String> book;
    private volatile String kickReason;
    private volatile boolean op;
    volatile boolean online;

    /** Keeps the inventory and position of the previous session, as the server's player data does. */
    FakePlayer(Host host, String name, boolean bedrock, InetSocketAddress address, FakePlayer previous, Location spawn) {
        this.host = host; this.name = name; this.bedrock = bedrock; this.address = address;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = previous != null ? previous.location : spawn;
        if (previous != null) for (int i = 0; i < inventory.getSize(); i++) inventory.setItem(i, previous.inventory.getItem(i));
    }

    // ---- what the player saw (read by tests) ----
    public List<String> messages() { return messages; }
    public Dialog dialog() { return dialog; }
    public String dialogTitle() { return dialog == null ? null : Text.plain(dialog.base().title()); }

    public String dialogBody() {
        if (dialog == null) return null;
        List<String> parts = new ArrayList<>();
        for (DialogBody b : dialog.base().body()) parts.add(Text.plain(b.contents()));
        return String.join("\n", parts);
    }

    public List<String> dialogInputs() {
        List<String> keys = new ArrayList<>();
        if (dialog != null) for (DialogInput i : dialog.base().inputs()) keys.add(i.key());
        return keys;
    }

    public List<String> dialogButtons() {
        List<String> labels = new ArrayList<>();
        if (dialog != null && dialog.type() instanceof MultiActionType t) for (ActionButton b : t.actions()) labels.add(Text.plain(b.label()));
        return labels;
    }

    public List<String> bookPages() { return book; }
    public String kickReason() { return kickReason; }
    public boolean isBedrock() { return bedrock; }
    public void setOp(boolean op) { this.op = op; }

    void receive(String text, boolean echo) {
        if (!online) return; // 离线玩家收不到任何东西
        messages.add(text);
        if (echo) host.show(name + " << " + text);
    }

    void refuse(String reason) {
        kickReason = reason;
        host.show(name + " [refused] " + reason);
    }

    // ---- Player ----
    @Override public String getName() { return name; }
    @Override public String getDisplayName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    /**
     * This always moves the player and returns true without firing a PlayerTeleportEvent, while
     * Paper fires that event and a cancelled one leaves the player in place.
     */
    @Override public boolean teleport(Location to) { location = to.clone(); return true; }
    @Override public boolean isOnline() { return online; }
    @Override public InetSocketAddress getAddress() { return address; }
    @Override public boolean isOp() { return op; }
    /**
     * Any permission is granted exactly when the player is op, whereas Bukkit also grants non-ops
     * the permissions whose default is true and those set through attachments.
     */
    @Override public boolean hasPermission(String permission) { return op; }
    /**
     * This does nothing in this stub, while on Paper it resends the player's inventory to the
     * client.
     */
    @Override public void updateInventory() {}
    @Override public void sendMessage(String message) { receive(Text.strip(message), true); }
    @Override public void sendMessage(Component message) { receive(Text.plain(message), true); }

    @Override
    public void showDialog(DialogLike d) {
        if (!online) return;
        dialog = (Dialog) d;
        host.show(name + " [dialog] " + dialogTitle() + "\n" + dialogBody() + "\n  inputs: " + dialogInputs() + "  buttons: " + dialogButtons());
    }

    @Override public void closeDialog() { dialog = null; }

    @Override
    public void openBook(Book b) {
        if (!online) return;
        List<String> pages = new ArrayList<>();
        for (Component c : b.pages()) pages.add(Text.plain(c));
        book = pages;
        for (int i = 0; i < pages.size(); i++) host.show(name + " [book " + (i + 1) + "/" + pages.size() + "] " + pages.get(i));
    }

    @Override
    public void kick(Component reason) {
        // No PlayerKickEvent fires here, unlike Paper, where a plugin can cancel a kick or change
        // its message; only PlayerQuitEvent comes, through host.disconnect.
        if (!online) return;
        kickReason = Text.plain(reason);
        host.show(name + " [kicked] " + kickReason);
        host.disconnect(this);
    }

    @Override public void kickPlayer(String reason) { kick(Component.text(reason)); }

    @Override
    public BanEntry<String> ban(String reason, Duration duration, String source, boolean kickPlayer) {
        BanEntry<String> e = host.getBanList(BanList.Type.NAME).addBan(name, reason, duration == null ? null : Instant.now().plus(duration), source);
        if (kickPlayer) kickPlayer(reason);
        return e;
    }

    @Override
    public BanEntry<String> banIp(String reason, Duration duration, String source, boolean kickPlayer) {
        BanEntry<String> e = host.getBanList(BanList.Type.IP).addBan(address.getAddress().getHostAddress(), reason,
                duration == null ? null : Instant.now().plus(duration), source);
        if (kickPlayer) kickPlayer(reason);
        return e;
    }

    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public InventoryView getOpenInventory() { return view; }
    @Override public ItemStack getItemOnCursor() { return cursor; }
    @Override public void setItemOnCursor(ItemStack item) { cursor = item; }

    @Override
    public InventoryView openInventory(Inventory inv) {
        closeInventory();
        InventoryView v = new InventoryView(this, inv, inventory);
        InventoryOpenEvent e = new InventoryOpenEvent(v);
        host.getPluginManager().callEvent(e);
        if (e.isCancelled()) return null;
        view = v;
        StringBuilder sb = new StringBuilder(name + " [chest] " + v.getTitle());
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack it = inv.getItem(i);
            if (it == null) continue;
            String label = it.hasItemMeta() && it.getItemMeta().hasDisplayName() ? Text.strip(it.getItemMeta().getDisplayName()) : it.getType().name();
            sb.append("\n  ").append(i).append(": ").append(label).append(" x").append(it.getAmount());
        }
        host.show(sb.toString());
        return v;
    }

    @Override
    public void closeInventory() {
        InventoryView v = view;
        if (v == ownView) return;
        view = ownView;
        host.getPluginManager().callEvent(new InventoryCloseEvent(v));
    }

    @Override
    public String toString() { return name; }
}
