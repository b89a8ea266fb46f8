// Stand-in for PlaceholderAPI (stubs/), not the real one: only what SKHomes calls.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.plugin.java.JavaPlugin;

/** The plug-in named PlaceholderAPI: holds the registered expansions while it is enabled. */
public final class PlaceholderAPIPlugin extends JavaPlugin {

    private static PlaceholderAPIPlugin instance;

    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        instance = this;
    }

    @Override
    public void onDisable() {
        instance = null;
    }

    /** False when PlaceholderAPI is not enabled or the identifier is taken. */
    public static boolean register(PlaceholderExpansion expansion) {
        PlaceholderAPIPlugin p = instance;
        return p != null && p.expansions.putIfAbsent(
                expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
    }

    static PlaceholderExpansion expansion(String identifier) {
        PlaceholderAPIPlugin p = instance;
        return p == null ? null : p.expansions.get(identifier.toLowerCase(Locale.ROOT));
    }
}
