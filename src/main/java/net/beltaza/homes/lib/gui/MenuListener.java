package net.beltaza.homes.lib.gui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.homes.lib.config.ConfigFile;
import net.beltaza.homes.lib.sound.Sounds;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.plugin.Plugin;

/** Reicht die Klicks in einer {@link Menu}-Karte an diese weiter; herausnehmen laesst sich nichts. */
public final class MenuListener implements Listener {

    /** Die Klaenge je Plugin, aus {@link #useSounds}. */
    private static final Map<Plugin, Sounds> KLAENGE = new ConcurrentHashMap<>();

    private final Plugin plugin;

    public MenuListener(Plugin plugin) {
        this.plugin = plugin;
        // config.yml is read once per start, like the language.
        Menu.placeholderapi = ConfigFile.shared(plugin, "config.yml").load(false)
                .yaml().getBoolean("menus.placeholderapi", false);
    }

    /** Die Klaenge der Einstellungen; ein Klick in eine Karte spielt {@code menu-click}. */
    public static void useSounds(Plugin plugin, Sounds sounds) {
        KLAENGE.put(plugin, sounds);
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!(e.getInventory().getHolder() instanceof Menu menu)) return;
        e.setCancelled(true);
        final Sounds sounds = KLAENGE.get(plugin);
        if (sounds != null && menu.clickedTopInventory(e)) sounds.play(menu.viewer, "menu-click");
        menu.onClick(e);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent e) {
        if (e.getInventory().getHolder() instanceof Menu) e.setCancelled(true);
    }
}
