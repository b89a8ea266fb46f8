// Stand-in for a Paper server (stubs/), not the real one: the host that runs SKHomes here.
package standin;

import java.util.Arrays;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** A chest inventory with its holder and title. */
record Box(InventoryHolder getHolder, String title, ItemStack[] items) implements Inventory {

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return items[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item;
    }

    @Override
    public void clear() {
        Arrays.fill(items, null);
    }
}
