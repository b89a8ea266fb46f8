// Stand-in for the Paper API (stubs/), not the real one: only what SKHomes calls.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {

    CancelledState cancel();

    enum CancelledState {
        CANCELLED_BY_CALLER, CANCELLED_ALREADY
    }
}
