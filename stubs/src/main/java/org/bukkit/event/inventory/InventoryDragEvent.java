// Stand-in for the Paper API (stubs/), not the real one: only what SKHomes calls.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends InventoryEvent implements Cancellable {

    private boolean cancel;

    public InventoryDragEvent(InventoryView view) {
        super(view);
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
