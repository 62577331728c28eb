// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayerExact(String name);
    ConsoleCommandSender getConsoleSender();
    ItemFactory getItemFactory();
    int broadcast(Component message);
    int broadcastMessage(String message);
    World getWorld(String name);
    World createWorld(WorldCreator creator);
    List<World> getWorlds();
    Inventory createInventory(InventoryHolder owner, int size, String title);
    BanList getBanList(BanList.Type type);
    java.io.File getWorldContainer();
    boolean dispatchCommand(CommandSender sender, String commandLine);
}
