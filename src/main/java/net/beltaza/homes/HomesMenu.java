/*
 * Draws one bed and one dye item for each home slot, each in one of three states, and sends clicks
 * on them back to the plugin. For each home, the state picks the menu items named "home-" or
 * "delete-" plus the state. A set bed also gets the plugin's rename hint as an extra lore line.
 * onClick scans the home numbers to map the clicked slot back to a home. It passes a bed click,
 * with the right-click flag, to clickHome and a dye click to clickDelete. open builds and opens
 * the menu through the scheduler tied to the viewer.
 */
package net.beltaza.homes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.beltaza.homes.lib.gui.ItemSpec;
import net.beltaza.homes.lib.gui.Menu;
import net.beltaza.homes.lib.platform.Scheduler;
import net.beltaza.homes.lib.text.Text;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Bettenkarte. */
final class HomesMenu extends Menu {

    private final HomesPlugin plugin;

    HomesMenu(Player viewer, HomesPlugin plugin) {
        super(viewer);
        this.plugin = plugin;
    }

    @Override
    protected String title() {
        return plugin.menuTitle();
    }

    @Override
    protected int rows() {
        return plugin.menuRows();
    }

    @Override
    protected void draw() {
        final int frei = plugin.homeLimit(viewer);
        final Inventory inv = getInventory();

        inv.clear();

        final ItemSpec filler = plugin.menuItem("filler");
        if (filler != null) {
            for (int slot = 0; slot < inv.getSize(); slot++) inv.setItem(slot, filler.build());
        }

        /* je Home ein Bett und ein Farbstoff; über dem Limit gesperrt */
        for (int home = 1; home <= plugin.homeSlots(); home++) {
            // Locked is tested first, so a stored home above the limit still shows as locked. With
            // a limit of 3 and 5 home slots, homes 4 and 5 are locked, and homes 1 to 3 are set or
            // empty depending on the store.
            final String state = home > frei ? "locked" : plugin.homes().isSet(viewer.getUniqueId(), home) ? "set" : "empty";

            final Map<String, String> vars = Map.of(
                    "number", String.valueOf(home),
                    "name", plugin.homeName(viewer.getUniqueId(), home));

            // Only set beds carry the rename hint; empty and locked beds, and every dye, get none.
            put(plugin.bedSlot(home), plugin.menuItem("home-" + state), vars,
                    state.equals("set") ? plugin.renameHint() : null);
            put(plugin.dyeSlot(home), plugin.menuItem("delete-" + state), vars, null);
        }
    }

    private void put(int slot, ItemSpec spec, Map<String, String> vars, String hint) {
        if (spec == null || slot < 0 || slot >= getInventory().getSize()) return;

        final ItemStack stack = spec.build(vars);

        /* Ein Hinweis wird als letzte Zeile an die Lore gehängt. */
        if (hint != null && !hint.isEmpty()) {
            final ItemMeta meta = stack.getItemMeta();
            if (meta != null) {
                // The lore is copied into a new list before the hint is added; an item with no
                // lore ends up with the hint as its only line.
                final List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
                // The hint is filled with the same number and name values as the item it hangs on.
                lore.add(Text.item(Text.apply(hint, vars)));
                meta.setLore(lore);
                stack.setItemMeta(meta);
            }
        }

        getInventory().setItem(slot, stack);
    }

    @Override
    protected void onClick(InventoryClickEvent e) {
        if (!clickedTopInventory(e)) return;
        final int slot = e.getSlot();

        // The scan stops at the first match, so if slots overlap, the lowest home number wins, and
        // its bed wins over its dye.
        for (int home = 1; home <= plugin.homeSlots(); home++) {
            if (slot == plugin.bedSlot(home)) {
                plugin.clickHome(viewer, home, e.getClick().isRightClick());
                return;
            }
            if (slot == plugin.dyeSlot(home)) {
                plugin.clickDelete(viewer, home);
                return;
            }
        }
    }

    /** Öffnet die Karte im Thread des Spielers. */
    static void open(Player viewer, HomesPlugin plugin) {
        // The menu is built and drawn inside the scheduled task, so it shows the homes and limit
        // as they stand when that task runs.
        Scheduler.atEntity(plugin, viewer, () -> new HomesMenu(viewer, plugin).open());
    }
}
