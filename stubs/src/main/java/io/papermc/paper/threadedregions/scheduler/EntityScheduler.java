// Stand-in for the Paper API (stubs/), not the real one: only what SKHomes calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface EntityScheduler {

    /** Null when the entity is already gone; {@code retired} runs instead once it goes. */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
}
