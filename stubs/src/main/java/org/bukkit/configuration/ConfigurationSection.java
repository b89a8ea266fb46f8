// Stand-in for the Paper API (stubs/), not the real one: only what SKHomes calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

public interface ConfigurationSection {

    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    Object get(String path);

    void set(String path, Object value);

    boolean isConfigurationSection(String path);

    ConfigurationSection getConfigurationSection(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path, int def);

    long getLong(String path, long def);

    double getDouble(String path);

    double getDouble(String path, double def);

    boolean getBoolean(String path, boolean def);

    List<String> getStringList(String path);

    List<Integer> getIntegerList(String path);

    List<String> getComments(String path);

    void setComments(String path, List<String> comments);
}
