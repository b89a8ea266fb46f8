// Stand-in for the Paper API (stubs/), not the real one: only what SKHomes calls.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
