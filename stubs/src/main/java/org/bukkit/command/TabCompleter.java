// Stand-in for the Paper API (stubs/), not the real one: only what SKHomes calls.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
