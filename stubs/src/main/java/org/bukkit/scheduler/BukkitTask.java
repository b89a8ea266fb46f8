// Stand-in for the Paper API (stubs/), not the real one: only what SKHomes calls.
package org.bukkit.scheduler;

public interface BukkitTask {

    void cancel();
}
