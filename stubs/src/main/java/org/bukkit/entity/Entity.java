// Stand-in for the Paper API (stubs/), not the real one: only what SKHomes calls.
package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {

    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    CompletableFuture<Boolean> teleportAsync(Location location);

    EntityScheduler getScheduler();
}
