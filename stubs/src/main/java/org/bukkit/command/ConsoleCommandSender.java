// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {}
