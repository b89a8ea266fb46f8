// Stand-in for the Paper API (stubs/), not the real one: only what SKHomes calls.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, SHIFT_LEFT, RIGHT, SHIFT_RIGHT;

    public boolean isRightClick() {
        return this == RIGHT || this == SHIFT_RIGHT;
    }
}
