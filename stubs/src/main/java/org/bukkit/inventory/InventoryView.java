// Stand-in for the Paper API (stubs/), not the real one: only what SKHomes calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {

    Inventory getTopInventory();

    HumanEntity getPlayer();
}
