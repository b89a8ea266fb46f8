package net.beltaza.homes.lib.platform;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Teleportieren, wie es Paper und Folia gleichermassen erlauben. */
public final class Teleports {

    private Teleports() {
    }

    /**
     * Bringt {@code player} per teleportAsync nach {@code to}. Der Callback bekommt das
     * Ergebnis: TRUE angekommen, FALSE abgelehnt, {@code null} gescheitert.
     */
    public static void nach(Plugin plugin, Player player, Location to, Consumer<Boolean> callback) {
        player.teleportAsync(to).whenComplete((moved, fehler) -> {
            if (fehler != null) {
                plugin.getLogger().warning("Teleporting " + player.getName() + " failed: " + fehler);
            }
            callback.accept(fehler == null ? moved : null);
        });
    }
}
