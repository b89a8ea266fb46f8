// Stand-in for the Paper API (stubs/), not the real one: only what SKHomes calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    UUID getUniqueId();

    String getName();

    boolean isOnline();
}
