// Stand-in for the Paper API (stubs/), not the real one: only what SKHomes calls.
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    String getName();

    boolean hasPermission(String name);
}
