// Stand-in for the Paper API (stubs/), not the real one: only what SKHomes calls.
package org.bukkit;

/** A loaded chunk; nothing of it is read here. */
public interface Chunk {
}
