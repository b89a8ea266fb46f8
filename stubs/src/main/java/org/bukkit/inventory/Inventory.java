// Stand-in for the Paper API (stubs/), not the real one: only what SKHomes calls.
package org.bukkit.inventory;

public interface Inventory {

    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    void clear();

    InventoryHolder getHolder();
}
