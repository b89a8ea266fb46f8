// Stand-in for the Paper API (stubs/), not the real one: only what SKHomes calls.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {

    String getName();

    File getDataFolder();

    PluginDescriptionFile getDescription();

    InputStream getResource(String filename);

    void saveResource(String resourcePath, boolean replace);

    Logger getLogger();

    boolean isEnabled();

    Server getServer();

    void onEnable();

    void onDisable();
}
