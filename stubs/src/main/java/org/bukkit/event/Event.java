// Stand-in for the Paper API (stubs/), not the real one: only what SKHomes calls.
package org.bukkit.event;

public abstract class Event {

    public Event() {
        this(false);
    }

    /** The stand-in fires every event on its main thread, async ones too. */
    public Event(boolean isAsync) {
    }
}
