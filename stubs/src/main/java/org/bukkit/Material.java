// Stand-in for the Paper API (stubs/), not the real one: only what SKHomes calls.
package org.bukkit;

import java.util.Locale;

/** Just the materials of the shipped menu files, and a few more. */
public enum Material {
    AIR, STONE, BARRIER, ARROW, BLACK_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE,
    WHITE_BED, LIME_BED, GRAY_BED, RED_BED, LIME_DYE, RED_DYE, GRAY_DYE, BLACK_DYE,
    LIME_CONCRETE, RED_CONCRETE;

    public static Material matchMaterial(String name) {
        String n = name.trim().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "")
                .replaceAll("\\s+", "_").replaceAll("\\W", "");
        for (Material m : values()) {
            if (m.name().equals(n)) {
                return m;
            }
        }
        return null;
    }
}
