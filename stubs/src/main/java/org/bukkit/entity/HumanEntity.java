// Stand-in for the Paper API (stubs/), not the real one: only what SKHomes calls.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public interface HumanEntity extends Entity {

    InventoryView openInventory(Inventory inventory);

    void closeInventory();
}
