package net.beltaza.homes.lib.gui;

import me.clip.placeholderapi.PlaceholderAPI;

import net.beltaza.homes.lib.SKLookup;
import net.beltaza.homes.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/**
 * Eine Truhenkarte fuer einen Spieler. Die Unterklassen liefern Titel, Zeilen, Inhalt und was
 * ein Klick tut; {@link MenuListener} reicht die Klicks weiter.
 */
public abstract class Menu implements InventoryHolder {

    /** config.yml {@code menus.placeholderapi}, set by {@link MenuListener}. */
    static boolean placeholderapi;

    /** Wer die Karte sieht. */
    protected final Player viewer;

    private Inventory inventory;

    protected Menu(Player viewer) {
        this.viewer = viewer;
    }

    protected abstract String title();

    protected abstract int rows();

    /** Fuellt {@link #getInventory()}. */
    protected abstract void draw();

    /** Ein Klick, schon abgebrochen, damit nichts herausgenommen wird. */
    protected abstract void onClick(InventoryClickEvent e);

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** Traf der Klick die Karte selbst, nicht das Inventar des Spielers? */
    protected boolean clickedTopInventory(InventoryClickEvent e) {
        return e.getClickedInventory() != null && e.getClickedInventory() == inventory;
    }

    /** Baut die Karte, zeichnet sie und zeigt sie dem Spieler. */
    public void open() {
        final boolean papi = placeholderapi && papiLaeuft();
        inventory = Bukkit.createInventory(this, rows() * 9, Text.chat(papi ? fremde(title()) : title()));
        draw();
        if (papi) {
            // Our own %placeholders% are already in; now those of other plugins.
            for (int slot = 0; slot < inventory.getSize(); slot++) {
                final ItemStack item = inventory.getItem(slot);
                final ItemMeta meta = item == null ? null : item.getItemMeta();
                if (meta == null) continue;
                if (meta.hasDisplayName()) meta.setDisplayName(Text.item(fremde(meta.getDisplayName())));
                if (meta.hasLore()) meta.setLore(meta.getLore().stream().map(l -> Text.item(fremde(l))).toList());
                item.setItemMeta(meta);
            }
        }
        viewer.openInventory(inventory);
    }

    private static boolean papiLaeuft() {
        final Plugin papi = SKLookup.find("PlaceholderAPI");
        return papi != null && papi.isEnabled();
    }

    /** Die Platzhalter anderer Plugins; eine Zeile ohne Prozentzeichen kostet nichts. */
    private String fremde(String text) {
        return text.indexOf('%') < 0 ? text : PlaceholderAPI.setPlaceholders(viewer, text);
    }
}
