// Stand-in for the Paper API (stubs/), not the real one: only what SKHomes calls.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends InventoryEvent implements Cancellable {

    private final int slot;
    private final ClickType click;
    private boolean cancel;

    /** Simpler than Bukkit's: the stand-in knows only the top inventory and its slots. */
    public InventoryClickEvent(InventoryView view, int slot, ClickType click) {
        super(view);
        this.slot = slot;
        this.click = click;
    }

    public int getSlot() {
        return slot;
    }

    public ClickType getClick() {
        return click;
    }

    /** The top inventory for its own slots, else null (the stand-in player has no inventory). */
    public Inventory getClickedInventory() {
        return slot >= 0 && slot < getInventory().getSize() ? getInventory() : null;
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }
}
