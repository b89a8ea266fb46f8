package net.beltaza.homes.lib.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Eine Datei {@code data/<namespace>.yml} je Namensraum: ein Eintrag je Schluessel, seine Felder
 * flach darunter, so wie sie heissen ({@code 1.world}, {@code 1.x}, ...).
 */
final class YamlStorage implements Storage {

    private final File ordner;
    private final Map<String, YamlConfiguration> dateien = new HashMap<>();
    private final Set<String> geaendert = new LinkedHashSet<>();

    YamlStorage(File ordner) {
        this.ordner = ordner;
    }

    /** Read on first use only, so a file moved aside before that is never read. */
    private YamlConfiguration datei(String namespace) {
        return dateien.computeIfAbsent(namespace, ns -> {
            final YamlConfiguration yml = new YamlConfiguration();
            // Field names carry dots; with a space as separator they stay flat under their key.
            yml.options().pathSeparator(' ');
            final File f = new File(ordner, ns + ".yml");
            try {
                if (f.isFile()) yml.load(f);
            } catch (IOException | InvalidConfigurationException e) {
                throw new IllegalStateException("Could not read " + f + ": " + e.getMessage(), e);
            }
            return yml;
        });
    }

    @Override
    public synchronized Map<String, Map<String, String>> readAll(String namespace) {
        final YamlConfiguration yml = datei(namespace);
        final Map<String, Map<String, String>> alle = new LinkedHashMap<>();
        for (String key : yml.getKeys(false)) {
            final ConfigurationSection eintrag = yml.getConfigurationSection(key);
            if (eintrag == null) continue;
            final Map<String, String> felder = new LinkedHashMap<>();
            for (String feld : eintrag.getKeys(false)) felder.put(feld, eintrag.getString(feld));
            alle.put(key, felder);
        }
        return alle;
    }

    @Override
    public synchronized void write(String namespace, String key, Map<String, String> fields) {
        final YamlConfiguration yml = datei(namespace);
        yml.set(key, null);
        fields.forEach((feld, wert) -> yml.set(key + " " + feld, wert));
        geaendert.add(namespace);
    }

    @Override
    public synchronized void delete(String namespace, String key) {
        datei(namespace).set(key, null);
        geaendert.add(namespace);
    }

    @Override
    public synchronized void flush() {
        // A namespace stays marked until its file is written, so a failed flush is tried again.
        for (Iterator<String> it = geaendert.iterator(); it.hasNext(); ) {
            final String ns = it.next();
            try {
                dateien.get(ns).save(new File(ordner, ns + ".yml"));
            } catch (IOException e) {
                throw new UncheckedIOException("Could not write data/" + ns + ".yml", e);
            }
            it.remove();
        }
    }

    @Override
    public synchronized void close() {
        dateien.clear();
        geaendert.clear();
    }
}
