// Stand-in for the Paper API (stubs/), not the real one: only what SKHomes calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

public interface RegionScheduler {

    ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task);
}
