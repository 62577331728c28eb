// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package org.bukkit.command;

import java.util.List;

/** A command declared in plugin.yml. */
public class Command {
    private final String name, usage;
    private final List<String> aliases;

    public Command(String name, String usage, List<String> aliases) {
        this.name = name; this.usage = usage; this.aliases = aliases;
    }

    public String getName() { return name; }
    public String getUsage() { return usage; }
    public List<String> getAliases() { return aliases; }
}
