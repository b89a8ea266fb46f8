// Stand-in for the Paper API (stubs/), not the real one: only what SKHomes calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

    private final Server server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final URLClassLoader classLoader;
    private final Logger logger;
    private boolean enabled;

    /** As on a real server, only the plugin loader may create a plugin. */
    public JavaPlugin() {
        JavaPluginLoader.Setup s = JavaPluginLoader.setup;
        if (s == null) {
            throw new IllegalStateException("JavaPlugin requires the plugin loader");
        }
        this.server = s.server();
        this.description = s.description();
        this.dataFolder = s.dataFolder();
        this.classLoader = s.classLoader();
        this.logger = s.logger();
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public InputStream getResource(String filename) {
        URL url = classLoader.findResource(filename);
        if (url == null) {
            return null;
        }
        try {
            URLConnection c = url.openConnection();
            c.setUseCaches(false);
            return c.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void saveResource(String resourcePath, boolean replace) {
        InputStream in = getResource(resourcePath);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
        }
        File out = new File(dataFolder, resourcePath);
        try (in) {
            if (replace || !out.exists()) {
                out.getParentFile().mkdirs();
                Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            logger.severe("Could not save " + out + ": " + e);
        }
    }

    /** Only a command of this plugin, else null. */
    public PluginCommand getCommand(String name) {
        PluginCommand c = server.getPluginCommand(name);
        return c != null && c.getPlugin() == this ? c : null;
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    protected final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }
}
