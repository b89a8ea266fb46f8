// Stand-in for the Paper API (stubs/), not the real one: only what SKHomes calls.
package org.bukkit.inventory.meta;

import java.util.List;

public interface ItemMeta extends Cloneable {

    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    boolean hasLore();

    List<String> getLore();

    void setLore(List<String> lore);

    ItemMeta clone();
}
