// Stand-in for the Paper API (stubs/), not the real one: only what SKHomes calls.
package org.bukkit.inventory;

public interface InventoryView {

    Inventory getTopInventory();
}
