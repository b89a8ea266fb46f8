package net.beltaza.homes.lib.platform;

import net.beltaza.homes.lib.config.ConfigFile;

import org.bukkit.plugin.Plugin;

/** Die Startmeldung. */
public final class Startup {

    private Startup() {
    }

    /** Meldet nach einem erfolgreichen Start Name, Version und Sprache im Log. */
    public static void melde(Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " " + plugin.getDescription().getVersion()
                + " is running - language " + ConfigFile.language(plugin) + ".");
    }
}
