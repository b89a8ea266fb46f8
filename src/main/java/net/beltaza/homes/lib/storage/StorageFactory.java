package net.beltaza.homes.lib.storage;

import java.io.File;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/** Baut den Speicher nach dem Abschnitt {@code storage} der Einstellungen. */
public final class StorageFactory {

    private StorageFactory() {
    }

    /** Ohne Abschnitt, und fuer jeden anderen Typ als yaml, gibt es YAML-Dateien unter data/. */
    public static Storage baue(Plugin plugin, ConfigurationSection section) {
        final String typ = section == null ? "yaml" : section.getString("type", "yaml");
        if (!"yaml".equalsIgnoreCase(typ)) {
            plugin.getLogger().warning("storage.type: " + typ + " is not available - using yaml.");
        }
        return new YamlStorage(new File(plugin.getDataFolder(), "data"));
    }
}
