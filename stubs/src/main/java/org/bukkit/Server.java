// Stand-in for the Paper API (stubs/), not the real one: only what SKHomes calls.
package org.bukkit;

import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    GlobalRegionScheduler getGlobalRegionScheduler();

    RegionScheduler getRegionScheduler();

    boolean isPrimaryThread();

    boolean isOwnedByCurrentRegion(Entity entity);

    World getWorld(String name);

    Player getPlayerExact(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    PluginCommand getPluginCommand(String name);

    Inventory createInventory(InventoryHolder owner, int size, String title);
}
