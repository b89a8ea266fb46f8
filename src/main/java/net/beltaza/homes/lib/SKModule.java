package net.beltaza.homes.lib;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Base for individual feature plugins.
 */
public abstract class SKModule extends JavaPlugin {

    /**
     * Disable this module.
     */
    protected final void disableSelf() {
        // Disabling runs this module's onDisable, as with any plugin disable.
        getServer().getPluginManager().disablePlugin(this);
    }

    /**
     * Safety guard for command binding: true only if {@code command} was registered
     * by this module.
     */
    protected final boolean owns(PluginCommand command) {
        // Null, as getCommand returns for a name this plugin does not declare, gives false, and so
        // does a same-named command of another plugin.
        return command != null && this.equals(command.getPlugin());
    }
}
