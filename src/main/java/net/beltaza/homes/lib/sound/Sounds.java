package net.beltaza.homes.lib.sound;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Die Klaenge aus dem Abschnitt {@code sounds}: je Schluessel {@code sound}, {@code volume} und
 * {@code pitch}.
 */
public final class Sounds {

    private record Klang(String sound, float volume, float pitch) {}

    private final Map<String, Klang> klaenge = new HashMap<>();

    /** Ohne Abschnitt bleibt alles still. */
    public Sounds(ConfigurationSection section) {
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            final ConfigurationSection s = section.getConfigurationSection(key);
            // A key set to '' or a sound left empty plays nothing.
            if (s == null || s.getString("sound", "").isBlank()) continue;
            klaenge.put(key, new Klang(s.getString("sound").trim(),
                    (float) s.getDouble("volume", 1.0), (float) s.getDouble("pitch", 1.0)));
        }
    }

    /** Spielt den Klang von {@code key} beim Spieler; ein fehlender spielt nichts. */
    public void play(Player player, String key) {
        final Klang k = klaenge.get(key);
        if (k != null) player.playSound(player.getLocation(), k.sound(), k.volume(), k.pitch());
    }
}
