package net.beltaza.homes.lib.gui;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.homes.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Ein Symbol aus {@code items.<key>}: material, name und lore. */
public final class ItemSpec {

    private final Material material;
    private final String name;
    private final List<String> lore;

    private ItemSpec(Material material, String name, List<String> lore) {
        this.material = material;
        this.name = name;
        this.lore = lore;
    }

    /** Ein unbekanntes Material wird mit dem Schluessel gemeldet und als BARRIER gezeigt. */
    public static ItemSpec from(ConfigurationSection section, String key, Logger logger) {
        final String was = section.getString("material", "");
        Material material = Material.matchMaterial(was);
        if (material == null) {
            logger.warning("items." + key + ": unknown material '" + was + "' - showing BARRIER instead.");
            material = Material.BARRIER;
        }
        return new ItemSpec(material, section.getString("name"), section.getStringList("lore"));
    }

    public ItemStack build() {
        return build(Map.of());
    }

    /** Jedes Mal ein neuer Stack; Name und Lore mit den Platzhaltern und ihren Farben. */
    public ItemStack build(Map<String, String> vars) {
        final ItemStack stack = new ItemStack(material);
        final ItemMeta meta = stack.getItemMeta();
        if (meta == null) return stack;
        if (name != null) meta.setDisplayName(Text.item(Text.apply(name, vars)));
        if (!lore.isEmpty()) meta.setLore(lore.stream().map(l -> Text.item(Text.apply(l, vars))).toList());
        stack.setItemMeta(meta);
        return stack;
    }
}
