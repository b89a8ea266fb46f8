package net.beltaza.homes.lib.platform;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Plant Arbeit auf dem richtigen Thread.
 *
 * <p>On Paper everything goes through the Bukkit scheduler. Folia refuses that one, so there
 * the global region, entity and region schedulers take over.</p>
 */
public final class Scheduler {

    /** Ein geplanter Lauf, der sich abbrechen laesst. */
    public interface Task {
        void cancel();
    }

    /** Read once. Only a real Folia server has this class. */
    private static final boolean FOLIA = gibtEs("io.papermc.paper.threadedregions.RegionizedServer");

    private Scheduler() {
    }

    private static boolean gibtEs(String klasse) {
        try {
            Class.forName(klasse);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Laeuft der Server auf Folia? */
    public static boolean folia() {
        return FOLIA;
    }

    /** Alle {@code periodTicks} Ticks, das erste Mal nach {@code delayTicks}. */
    public static Task timer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        if (FOLIA) {
            // Folia's schedulers take no delay below one tick.
            final ScheduledTask t = plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(
                    plugin, x -> task.run(), Math.max(1, delayTicks), Math.max(1, periodTicks));
            return t::cancel;
        }
        return plugin.getServer().getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks)::cancel;
    }

    /** Einmal, nach {@code delayTicks} Ticks. */
    public static Task later(Plugin plugin, Runnable task, long delayTicks) {
        if (FOLIA) {
            final ScheduledTask t = plugin.getServer().getGlobalRegionScheduler().runDelayed(
                    plugin, x -> task.run(), Math.max(1, delayTicks));
            return t::cancel;
        }
        return plugin.getServer().getScheduler().runTaskLater(plugin, task, delayTicks)::cancel;
    }

    /**
     * Auf dem Thread der Entity: sofort, wenn der Aufrufer schon dort ist, sonst im naechsten
     * Tick.
     */
    public static void atEntity(Plugin plugin, Entity entity, Runnable task) {
        if (plugin.getServer().isOwnedByCurrentRegion(entity)) {
            task.run();
        } else if (FOLIA) {
            // Once the entity is gone (the player left) nothing runs.
            entity.getScheduler().run(plugin, x -> task.run(), null);
        } else {
            plugin.getServer().getScheduler().runTask(plugin, task);
        }
    }

    /** Auf dem Thread der Region, in der {@code location} liegt. */
    public static void atLocation(Plugin plugin, Location location, Runnable task) {
        if (FOLIA) {
            plugin.getServer().getRegionScheduler().run(plugin, location, x -> task.run());
        } else {
            plugin.getServer().getScheduler().runTask(plugin, task);
        }
    }
}
