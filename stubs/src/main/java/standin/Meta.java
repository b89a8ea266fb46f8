// Stand-in for a Paper server (stubs/), not the real one: the host that runs SKHomes here.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.meta.ItemMeta;

/** An item's display name and lore. */
public final class Meta implements ItemMeta {

    private String name;
    private List<String> lore;

    @Override
    public boolean hasDisplayName() {
        return name != null;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public void setDisplayName(String name) {
        this.name = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public Meta clone() {
        Meta m = new Meta();
        m.name = name;
        m.setLore(lore);
        return m;
    }
}
