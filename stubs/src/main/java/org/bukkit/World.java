// Stand-in for the Paper API (stubs/), not the real one: only what SKHomes calls.
package org.bukkit;

public interface World {

    String getName();

    Chunk getChunkAt(Location location);
}
