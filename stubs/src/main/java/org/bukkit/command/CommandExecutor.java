// Stand-in for the Paper API (stubs/), not the real one: only what SKHomes calls.
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
