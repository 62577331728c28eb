// Stand-in host for the Paper server (not the real thing): loads a plugin the way Paper does and acts for players.
package standin;

import io.papermc.paper.connection.PlayerGameConnection;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.event.player.PlayerCustomClickEvent;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.MultiActionType;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipFile;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.geysermc.geyser.api.GeyserApi;

public class Host implements Server {
    private record PluginCommand(JavaPlugin plugin, Command command) {}

    private final File dir;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ItemFactory itemFactory = new ItemFactory();
    private final Map<String, World> worlds = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, FakePlayer> players = new ConcurrentHashMap<>();
    private final Map<String, InetSocketAddress> addresses = new ConcurrentHashMap<>();
    private final List<FakePlayer> online = new CopyOnWriteArrayList<>();
    private final BanList nameBans, ipBans = new BanList(null);
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<JavaPlugin> loaded = new CopyOnWriteArrayList<>();
    private volatile Consumer<String> out = s -> {};
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override public String getName() { return "CONSOLE"; }
        @Override public void sendMessage(String m) { show("CONSOLE << " + Text.strip(m)); }
        @Override public void sendMessage(Component m) { show("CONSOLE << " + Text.plain(m)); }
        @Override public boolean isOp() { return true; }
        @Override public boolean hasPermission(String p) { return true; }
    };

    /** A server in serverDir with the worlds world, world_nether and world_the_end and an enabled Geyser-Spigot. */
    public Host(File serverDir) {
        dir = serverDir.getAbsoluteFile();
        dir.mkdirs();
        nameBans = new BanList(new File(dir, "banned-players.json"));
        Bukkit.setServer(this);
        GeyserApi.bedrock = u -> online.stream().anyMatch(p -> p.isBedrock() && p.getUniqueId().equals(u));
        // This Geyser-Spigot answers only with its name and an enabled flag; no Geyser plugin runs
        // behind it, and Bedrock status comes from the predicate set above.
        pluginManager.addPlugin(new Plugin() {
            @Override public String getName() { return "Geyser-Spigot"; }
            @Override public boolean isEnabled() { return true; }
        });
        addWorld("world", World.Environment.NORMAL);
        addWorld("world_nether", World.Environment.NETHER);
        addWorld("world_the_end", World.Environment.THE_END);
    }

    /** Receives one line for each thing a player sees. */
    public void setOutput(Consumer<String> sink) { out = sink; }

    void show(String line) { out.accept(line); }

    // ---- plugin loading ----

    /** Loads a plugin jar or classes directory: plugin.yml, data folder plugins/<name>/, main class, onEnable. */
    public JavaPlugin load(File jarOrClassesDir) throws Exception {
        File f = jarOrClassesDir.getAbsoluteFile();
        String yml;
        if (f.isDirectory()) yml = Files.readString(new File(f, "plugin.yml").toPath());
        else try (ZipFile z = new ZipFile(f)) { yml = new String(z.getInputStream(z.getEntry("plugin.yml")).readAllBytes(), StandardCharsets.UTF_8); }
        Map<String, String> top = new HashMap<>();
        Map<String, Map<String, String>> cmds = new LinkedHashMap<>();
        parsePluginYml(yml, top, cmds);
        ClassLoader cl = new URLClassLoader(new URL[]{f.toURI().toURL()}, Host.class.getClassLoader()) {
            @Override public URL getResource(String name) { return findResource(name); }
        };
        String name = top.get("name");
        File data = new File(dir, "plugins/" + name);
        data.mkdirs();
        JavaPlugin p = (JavaPlugin) Class.forName(top.get("main"), true, cl).getDeclaredConstructor().newInstance();
        p.init(this, name, data, cl);
        cmds.forEach((label, props) -> {
            String a = props.getOrDefault("aliases", "").replaceAll("[\\[\\]]", "");
            List<String> aliases = new ArrayList<>();
            for (String s : a.split(",")) if (!s.isBlank()) aliases.add(s.trim().toLowerCase(Locale.ROOT));
            PluginCommand pc = new PluginCommand(p, new Command(label, props.getOrDefault("usage", ""), aliases));
            commands.put(label.toLowerCase(Locale.ROOT), pc);
            for (String s : aliases) commands.putIfAbsent(s, pc);
        });
        pluginManager.addPlugin(p);
        loaded.add(p);
        // onEnable runs right after loading, with no onLoad call and no dependency ordering,
        // whereas Paper loads every plugin and calls onLoad before enabling them in dependency
        // order.
        p.setEnabled(true);
        return p;
    }

    /** Reads the plugin.yml shape: top-level scalars and commands with their scalar/list properties. */
    private static void parsePluginYml(String yml, Map<String, String> top, Map<String, Map<String, String>> cmds) {
        String section = "", key = null;
        Map<String, String> cmd = null;
        int cmdIndent = -1;
        for (String raw : yml.split("\\r?\\n")) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int indent = raw.length() - raw.stripLeading().length();
            if (line.startsWith("- ")) {
                if (cmd != null && key != null) cmd.merge(key, unquote(line.substring(2)), (x, y) -> x.isEmpty() ? y : x + "," + y);
                continue;
            }
            int c = line.indexOf(':');
            if (c < 0) continue;
            // Values are kept as written once one pair of quotes is stripped, so escapes, block
            // scalars, flow maps and anchors are not read the way a YAML parser such as Bukkit's
            // would read them.
            String k = unquote(line.substring(0, c)), v = unquote(line.substring(c + 1));
            if (indent == 0) {
                section = k; cmd = null; cmdIndent = -1;
                top.put(k, v);
            } else if (section.equals("commands") && (cmdIndent < 0 || indent <= cmdIndent)) {
                cmdIndent = indent;
                cmd = new HashMap<>();
                cmds.put(k, cmd);
            } else if (cmd != null) {
                key = k;
                cmd.put(k, v);
            }
        }
    }

    private static String unquote(String s) {
        s = s.strip();
        return s.length() >= 2 && (s.startsWith("\"") && s.endsWith("\"") || s.startsWith("'") && s.endsWith("'")) ? s.substring(1, s.length() - 1) : s;
    }

    // ---- player actions ----

    public FakePlayer join(String name) { return join(name, false); }

    /** Lets a player in (refused with a kick reason while its name or address is banned) and fires PlayerJoinEvent. */
    public synchronized FakePlayer join(String name, boolean bedrock) {
        String k = name.toLowerCase(Locale.ROOT);
        FakePlayer old = players.get(k);
        if (old != null && old.isOnline()) throw new IllegalStateException(name + " is already online");
        int n = addresses.size() + 1;
        InetSocketAddress a = addresses.computeIfAbsent(k, x -> new InetSocketAddress(address(n), 50000 + n));
        FakePlayer p = new FakePlayer(this, name, bedrock, a, old, getWorld("world").getSpawnLocation());
        players.put(k, p);
        // Bans are checked here without any login event, whereas Paper fires
        // AsyncPlayerPreLoginEvent and PlayerLoginEvent before PlayerJoinEvent, where plugins can
        // also refuse or allow the login.
        BanEntry<String> ban = nameBans.getBanEntry(name);
        if (ban == null) ban = ipBans.getBanEntry(a.getAddress().getHostAddress());
        if (ban != null) {
            p.refuse("You are banned from this server. Reason: " + ban.getReason());
            return p;
        }
        p.online = true;
        online.add(p);
        pluginManager.callEvent(new PlayerJoinEvent(p));
        return p;
    }

    private static InetAddress address(int n) {
        try { return InetAddress.getByAddress(new byte[]{10, 0, (byte) (n >> 8), (byte) n}); }
        catch (Exception e) { throw new RuntimeException(e); }
    }

    /** The player of that name (online, or as it was when it left); null if it never joined. */
    public FakePlayer player(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }

    private FakePlayer need(String name) {
        FakePlayer p = player(name);
        if (p == null || !p.isOnline()) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    /** PlayerChatEvent; unless cancelled, "<name> message" goes to everyone. */
    public void chat(String name, String message) {
        FakePlayer p = need(name);
        PlayerChatEvent e = new PlayerChatEvent(p, message);
        // Only the legacy PlayerChatEvent is fired here, while Paper's chat goes through
        // AsyncChatEvent off the main thread.
        pluginManager.callEvent(e);
        if (!e.isCancelled()) broadcast(Component.text("<" + p.getDisplayName() + "> " + e.getMessage()));
    }

    /** A typed command, line without "/": PlayerCommandPreprocessEvent, then the command unless cancelled. */
    public void command(String name, String line) {
        FakePlayer p = need(name);
        PlayerCommandPreprocessEvent e = new PlayerCommandPreprocessEvent(p, "/" + line);
        pluginManager.callEvent(e);
        if (!e.isCancelled()) dispatchCommand(p, e.getMessage().substring(1));
    }

    /** A console command: ServerCommandEvent, then the command unless cancelled. */
    public void console(String line) {
        ServerCommandEvent e = new ServerCommandEvent(console, line);
        pluginManager.callEvent(e);
        if (!e.isCancelled()) dispatchCommand(console, e.getCommand());
    }

    /** A left click on the top inventory the player has open (its own inventory if none); unless cancelled the cursor and slot swap or merge. */
    public void click(String name, int slot) {
        FakePlayer p = need(name);
        InventoryClickEvent e = new InventoryClickEvent(p.getOpenInventory(), slot, true, false);
        pluginManager.callEvent(e);
        Inventory inv = e.getClickedInventory();
        if (e.isCancelled() || inv == null) return;
        ItemStack cur = inv.getItem(e.getSlot()), cursor = p.getItemOnCursor();
        if (cursor != null && cur != null && cur.isSimilar(cursor)) {
            int n = Math.min(cursor.getAmount(), cur.getMaxStackSize() - cur.getAmount());
            cur.setAmount(cur.getAmount() + Math.max(0, n));
            cursor.setAmount(cursor.getAmount() - Math.max(0, n));
            if (cursor.getAmount() <= 0) p.setItemOnCursor(null);
        } else {
            inv.setItem(e.getSlot(), cursor);
            p.setItemOnCursor(cur);
        }
    }

    /** Presses button #index of the player's dialog with every text input set to input. */
    public void button(String name, int index, String input) {
        FakePlayer p = need(name);
        Dialog d = p.dialog();
        if (d == null) throw new IllegalStateException(name + " has no dialog open");
        ActionButton b = ((MultiActionType) d.type()).actions().get(index);
        Map<String, String> texts = new HashMap<>();
        for (DialogInput i : d.base().inputs()) texts.put(i.key(), input);
        if (d.base().afterAction() != DialogBase.DialogAfterAction.NONE) p.closeDialog();
        if (b.action() != null) b.action().click(new DialogResponseView(texts), p);
    }

    /** PlayerCustomClickEvent from the player's game connection carrying a dialog response; an open dialog closes unless its after-action is NONE. */
    public void customClick(String name, String key, Map<String, String> inputs) {
        FakePlayer p = need(name);
        Dialog d = p.dialog();
        if (d != null && d.base().afterAction() != DialogBase.DialogAfterAction.NONE) p.closeDialog();
        PlayerGameConnection connection = () -> p;
        pluginManager.callEvent(new PlayerCustomClickEvent(Key.key(key), new DialogResponseView(inputs), connection));
    }

    /** Uses a portal where the player stands: overworld to world_nether (x/8, z/8), otherwise to world (x*8, z*8). */
    public void portal(String name) {
        Location l = need(name).getLocation();
        boolean toNether = l.getWorld().getEnvironment() == World.Environment.NORMAL;
        double f = toNether ? 1 / 8.0 : 8;
        // Only x and z are scaled, y stays, no portal is searched for or built, and a location in
        // the end also goes to world; on Paper the player lands at a found or new portal, and an
        // end exit portal leads to the player's respawn point.
        portal(name, new Location(getWorld(toNether ? "world_nether" : "world"), l.getX() * f, l.getY(), l.getZ() * f));
    }

    /** PlayerPortalEvent from the player's location to to; unless cancelled the player goes to the event's getTo(). */
    public void portal(String name, Location to) {
        FakePlayer p = need(name);
        PlayerPortalEvent e = new PlayerPortalEvent(p, p.getLocation(), to);
        pluginManager.callEvent(e);
        if (!e.isCancelled() && e.getTo() != null) p.teleport(e.getTo());
    }

    /** Puts the item into the player's inventory. */
    public void give(String name, ItemStack item) { need(name).getInventory().addItem(item); }

    /** EntityPickupItemEvent; unless cancelled the item goes into the inventory. */
    public void pickup(String name, ItemStack item) {
        FakePlayer p = need(name);
        Item entity = new Item(item, p.getLocation());
        // Only EntityPickupItemEvent fires here, with no item entity in a world, while Paper also
        // fires PlayerAttemptPickupItemEvent and the legacy PlayerPickupItemEvent.
        EntityPickupItemEvent e = new EntityPickupItemEvent(p, entity, 0);
        pluginManager.callEvent(e);
        if (!e.isCancelled()) p.getInventory().addItem(entity.getItemStack());
    }

    /** CraftItemEvent on a crafting grid whose result is that item; unless cancelled the result goes into the inventory. */
    public void craft(String name, ItemStack result) {
        FakePlayer p = need(name);
        CraftingInventory grid = new CraftingInventory(p, result);
        CraftItemEvent e = new CraftItemEvent(new InventoryView(p, grid, p.getInventory()), 0, true, false);
        pluginManager.callEvent(e);
        if (!e.isCancelled() && grid.getResult() != null) p.getInventory().addItem(grid.getResult());
    }

    /** Fires PlayerQuitEvent and takes the player offline. */
    public void quit(String name) { disconnect(need(name)); }

    void disconnect(FakePlayer p) {
        if (!online.remove(p)) return;
        p.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(p));
        p.online = false;
    }

    /** Fires any event through the plugin manager. */
    public <T extends Event> T fire(T event) {
        pluginManager.callEvent(event);
        return event;
    }

    /** Lets n ticks pass; sync tasks run on this thread. */
    public void tick(int n) { for (int i = 0; i < n; i++) scheduler.tick(); }

    /** Waits for the async tasks started so far. */
    public void awaitAsync() throws Exception { scheduler.awaitAsync(); }

    /** onDisable for every plugin, then the scheduler stops. */
    public void shutdown() {
        for (JavaPlugin p : loaded) {
            try { p.setEnabled(false); }
            catch (Throwable e) { Logger.getLogger("Server").log(Level.SEVERE, "Error disabling " + p.getName(), e); }
        }
        scheduler.shutdown();
    }

    public File getServerDir() { return dir; }

    private World addWorld(String name, World.Environment env) {
        return worlds.computeIfAbsent(name, n -> new World(n, env, new File(dir, n)));
    }

    // ---- Server ----

    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public List<FakePlayer> getOnlinePlayers() { return Collections.unmodifiableList(online); }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public ItemFactory getItemFactory() { return itemFactory; }
    @Override public World getWorld(String name) { return worlds.get(name); }
    /**
     * The creator's environment is ignored, so a new world is always NORMAL, while Paper builds
     * the world with the environment set on the creator.
     */
    @Override public World createWorld(WorldCreator c) { return addWorld(c.name(), World.Environment.NORMAL); }
    @Override public Inventory createInventory(InventoryHolder owner, int size, String title) { return new Inventory(owner, size, title); }
    @Override public BanList getBanList(BanList.Type type) { return type == BanList.Type.IP ? ipBans : nameBans; }
    @Override public File getWorldContainer() { return dir; }

    @Override
    public List<World> getWorlds() {
        synchronized (worlds) { return new ArrayList<>(worlds.values()); }
    }

    @Override
    public Player getPlayerExact(String name) {
        for (FakePlayer p : online) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override public int broadcastMessage(String message) { return broadcast(Component.text(message)); }

    @Override
    public int broadcast(Component message) {
        String text = Text.plain(message);
        for (FakePlayer p : online) p.receive(text, false);
        show("[broadcast] " + text);
        return online.size();
    }

    /** Plugin commands from plugin.yml (usage shown when onCommand returns false), then ban, pardon and ban-ip. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split("\\s+");
        String label = parts[0].toLowerCase(Locale.ROOT);
        // Any prefix before a colon is dropped, so x:label reaches the same command for any x,
        // while Paper accepts only the plugin's own name as the prefix of a plugin command.
        label = label.substring(label.indexOf(':') + 1);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand pc = commands.get(label);
        if (pc != null) {
            boolean ok;
            try {
                ok = pc.plugin().onCommand(sender, pc.command(), label, args);
            } catch (Throwable e) {
                Logger.getLogger("Server").log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "'", e);
                sender.sendMessage("An internal error occurred while attempting to perform this command");
                return false;
            }
            if (!ok && !pc.command().getUsage().isEmpty()) {
                for (String u : pc.command().getUsage().replace("<command>", label).split("\n")) sender.sendMessage(u);
            }
            return true;
        }
        // Besides plugin commands, only ban, pardon and ban-ip exist here; other vanilla commands
        // such as op or kick answer Unknown command.
        if (!List.of("ban", "pardon", "ban-ip").contains(label)) {
            sender.sendMessage("Unknown command: " + label);
            return false;
        }
        // Op status stands in for the vanilla permission nodes that these commands check on Paper.
        if (!sender.isOp()) {
            sender.sendMessage("You do not have permission to use this command");
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage("Usage: /" + label + " <target> [reason]");
            return true;
        }
        String reason = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "Banned by an operator.";
        Player target = getPlayerExact(args[0]);
        switch (label) {
            case "ban" -> {
                nameBans.addBan(args[0], reason, null, sender.getName());
                if (target != null) target.kick(Component.text("You are banned from this server."));
                sender.sendMessage("Banned " + args[0] + ": " + reason);
            }
            case "pardon" -> {
                nameBans.pardon(args[0]);
                sender.sendMessage("Unbanned " + args[0]);
            }
            default -> {
                String ip = target != null ? target.getAddress().getAddress().getHostAddress() : args[0];
                ipBans.addBan(ip, reason, null, sender.getName());
                for (FakePlayer p : online) if (p.getAddress().getAddress().getHostAddress().equals(ip)) p.kick(Component.text("You have been IP banned."));
                sender.sendMessage("Banned IP " + ip + ": " + reason);
            }
        }
        return true;
    }
}
