// Stand-in for the Paper API (stubs/), not the real one: only what SKHomes calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.net.URLClassLoader;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

/** How the stand-in host creates, enables and disables a plugin. */
public final class JavaPluginLoader {

    record Setup(Server server, PluginDescriptionFile description, File dataFolder,
                 URLClassLoader classLoader, Logger logger) {}

    /** Read by the JavaPlugin constructor while {@link #create} runs. */
    static Setup setup;

    private JavaPluginLoader() {
    }

    public static JavaPlugin create(Server server, PluginDescriptionFile description, File dataFolder,
                                    URLClassLoader classLoader, Logger logger) throws ReflectiveOperationException {
        setup = new Setup(server, description, dataFolder, classLoader, logger);
        try {
            return Class.forName(description.getMain(), true, classLoader)
                    .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } finally {
            setup = null;
        }
    }

    public static void setEnabled(JavaPlugin plugin, boolean enabled) {
        plugin.setEnabled(enabled);
    }
}
