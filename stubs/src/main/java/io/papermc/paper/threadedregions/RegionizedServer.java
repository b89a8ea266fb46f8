// Stand-in for the Paper API (stubs/), not the real one: only what SKHomes calls.
package io.papermc.paper.threadedregions;

/** Folia's own class: the stand-in host lets a plugin load it only in Folia mode. */
public final class RegionizedServer {

    private RegionizedServer() {
    }
}
