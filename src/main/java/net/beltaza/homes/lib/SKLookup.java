package net.beltaza.homes.lib;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** Find another plugin by name. */
public final class SKLookup {

    private SKLookup() {
    }

    /** Returns the plugin if installed (may be disabled), otherwise null. */
    public static Plugin find(String name) {
        // Matches by plugin name. Callers check isEnabled() if they need a running plugin.
        return Bukkit.getPluginManager().getPlugin(name);
    }
}
