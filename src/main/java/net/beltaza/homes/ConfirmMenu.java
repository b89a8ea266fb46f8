/*
 * Asks the viewer to confirm deleting one numbered home before the plugin deletes it. draw lays an
 * optional filler over every slot, then places the cancel, subject and confirm items, with the
 * home's number and name as variables. onClick sends the cancel slot back to the homes menu. A
 * click on the accept slot deletes the home, but only once the plugin's guard time has passed
 * since this menu object was built.
 */
package net.beltaza.homes;

import java.util.Map;

import net.beltaza.homes.lib.gui.ItemSpec;
import net.beltaza.homes.lib.gui.Menu;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/** Rückfrage vor dem Löschen. */
final class ConfirmMenu extends Menu {

    private final HomesPlugin plugin;
    private final int home;

    /**
     * Wann die Karte aufgegangen ist. Ein Bestätigen-Klick zählt erst, wenn seitdem
     * mindestens {@code confirmGuardMillis()} vergangen sind.
     */
    private final long openedAt;

    ConfirmMenu(Player viewer, HomesPlugin plugin, int home) {
        super(viewer);
        this.plugin = plugin;
        this.home = home;
        // The guard time counts from construction, not from the moment the inventory is shown.
        this.openedAt = System.currentTimeMillis();
    }

    @Override
    protected String title() {
        return plugin.confirmTitle()
                .replace("%number%", String.valueOf(home))
                .replace("%name%", plugin.homeName(viewer.getUniqueId(), home));
    }

    @Override
    protected int rows() {
        return plugin.confirmRows();
    }

    @Override
    protected void draw() {
        final Inventory inv = getInventory();
        inv.clear();

        final ItemSpec filler = plugin.confirmItem("filler");
        if (filler != null) {
            // The filler goes in first, so the three items below overwrite it in their own slots.
            for (int slot = 0; slot < inv.getSize(); slot++) inv.setItem(slot, filler.build());
        }

        final Map<String, String> vars = Map.of(
                "number", String.valueOf(home),
                "name", plugin.homeName(viewer.getUniqueId(), home));

        put(plugin.confirmCancelSlot(), plugin.confirmItem("cancel"), vars);
        put(plugin.confirmSubjectSlot(), plugin.confirmItem("subject"), vars);
        put(plugin.confirmAcceptSlot(), plugin.confirmItem("confirm"), vars);
    }

    private void put(int slot, ItemSpec spec, Map<String, String> vars) {
        // An unconfigured item or an out-of-range slot is skipped, not reported: with getSize()
        // 27, a slot of 27 is skipped because valid slots run 0 to 26.
        if (spec == null || slot < 0 || slot >= getInventory().getSize()) return;
        getInventory().setItem(slot, spec.build(vars));
    }

    @Override
    protected void onClick(InventoryClickEvent e) {
        // Clicks in the player's own inventory below the menu are ignored.
        if (!clickedTopInventory(e)) return;
        final int slot = e.getSlot();

        // Cancel is checked before accept, so if both share one slot, the click cancels.
        if (slot == plugin.confirmCancelSlot()) {
            HomesMenu.open(viewer, plugin);
            return;
        }
        if (slot != plugin.confirmAcceptSlot()) return;

        // With a 500 ms guard, a click 300 ms after opening is dropped and the menu stays open,
        // while a click at 600 ms deletes the home.
        if (System.currentTimeMillis() - openedAt < plugin.confirmGuardMillis()) return;
        plugin.deleteHome(viewer, home);
    }
}
