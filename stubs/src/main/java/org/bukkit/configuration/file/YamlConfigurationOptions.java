// Stand-in for the Paper API (stubs/), not the real one: only what SKHomes calls.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {

    private final YamlConfiguration owner;

    YamlConfigurationOptions(YamlConfiguration owner) {
        this.owner = owner;
    }

    public YamlConfigurationOptions pathSeparator(char value) {
        owner.separator(value);
        return this;
    }
}
