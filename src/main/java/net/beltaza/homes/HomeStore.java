package net.beltaza.homes;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.beltaza.homes.lib.storage.Storage;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Speicher für alle Home-Positionen aller Spieler.
 *
 * Gespeichert wird über den {@link Storage} im Namensraum {@code homes}, ein Eintrag je Spieler.
 * Geschrieben werden nur die Spieler aus {@link #schmutzig}, deren Homes sich geändert haben.
 */
public final class HomeStore {

    /** Eine Heimposition, die Welt über ihren Namen. */
    public record Home(String world,
                       double x, double y, double z,
                       float yaw, float pitch,
                       /* vom Spieler vergebener Name, sonst null */
                       String name) {

        /** Die Position, oder {@code null}, wenn die Welt gerade nicht geladen ist. */
        public Location toLocation() {
            final World w = Bukkit.getWorld(world);
            if (w == null) return null;
            return new Location(w, x, y, z, yaw, pitch);
        }

        static Home of(Location l) {
            // A new Home always starts without a name.
            return new Home(l.getWorld().getName(), l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch(), null);
        }

        Home renamed(String newName) {
            return new Home(world, x, y, z, yaw, pitch, newName);
        }
    }

    private static final String NS = "homes";

    /* Eine Zeile der Skript-CSV: home::<uuid>::<nr>, location, <hex> */
    private static final Pattern SKRIPT_ROW =
            Pattern.compile("^home::([0-9a-fA-F-]{36})::(\\d+), location, ([0-9A-Fa-f]+)\\s*$");

    private final Plugin plugin;
    private final Storage storage;

    /* Spieler -> Nummer -> Home */
    private final Map<UUID, Map<Integer, Home>> homes = new ConcurrentHashMap<>();

    /** Wessen Homes sich geändert haben. Nur diese werden gespeichert, nicht der ganze Bestand. */
    private final Set<UUID> schmutzig = ConcurrentHashMap.newKeySet();

    /* Ein Thread, damit die Schreibvorgänge nacheinander in der richtigen Reihenfolge laufen. */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(
            r -> new Thread(r, "SKHomes-Save"));

    /* Ein gescheiterter Schreibvorgang darf nicht heißen, daß die Homes für immer nur im RAM liegen. Beim nächsten Versuch wird dann wieder alles geschrieben, nicht nur das, was sich seitdem geändert hat. */
    private volatile boolean writeFailed;

    public HomeStore(Plugin plugin, Storage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    public Home get(UUID player, int number) {
        final Map<Integer, Home> mine = homes.get(player);
        return mine == null ? null : mine.get(number);
    }

    public boolean isSet(UUID player, int number) {
        return get(player, number) != null;
    }

    public void set(UUID player, int number, Location location) {
        final Map<Integer, Home> mine = homes.computeIfAbsent(player, p -> new ConcurrentHashMap<>());
        final Home old = mine.get(number);
        /* Ein Name überlebt das Überschreiben. */
        final Home neu = Home.of(location);
        // When a named home is set again, it keeps its name. For example, home 2 named "Base" set
        // at a new spot is still "Base".
        mine.put(number, old != null && old.name() != null ? neu.renamed(old.name()) : neu);
        schmutzig.add(player);
    }

    public void delete(UUID player, int number) {
        final Map<Integer, Home> mine = homes.get(player);
        // The player is marked only if something was actually removed, so deleting an unset number
        // queues no write.
        if (mine != null && mine.remove(number) != null) schmutzig.add(player);
    }

    /**
     * Der gesetzte Name, oder {@code null} wenn das Home keinen hat.
     */
    public String nameOf(UUID player, int number) {
        final Home h = get(player, number);
        return h == null ? null : h.name();
    }

    /**
     * Setzt den Namen, läßt aber Position, Welt und Blickrichtung unangetastet.
     *
     * @return {@code false}, wenn hier kein Home steht. Dann wurde nichts geschrieben.
     */
    public boolean rename(UUID player, int number, String name) {
        final Home alt = get(player, number);
        if (alt == null) return false;
        homes.get(player).put(number, alt.renamed(name));
        schmutzig.add(player);
        return true;
    }

    /**
     * Sucht das Home mit diesem Namen. Verglichen wird der {@link #sichtbar sichtbare} Teil ohne
     * Rücksicht auf Groß- und Kleinschreibung; bei mehreren Treffern gewinnt die kleinste Nummer.
     *
     * @return Slot, oder {@code -1}
     */
    public int slotNamed(UUID player, String name) {
        final Map<Integer, Home> mine = homes.get(player);
        // A name that is empty once codes are stripped never matches. Searching for "&a" returns
        // -1.
        final String gesucht = sichtbar(name);
        if (mine == null || gesucht.isEmpty()) return -1;
        // The TreeMap copy walks the numbers in ascending order, which is why the smallest
        // matching number wins.
        for (Map.Entry<Integer, Home> n : new TreeMap<>(mine).entrySet()) {
            if (gesucht.equalsIgnoreCase(sichtbar(n.getValue().name()))) return n.getKey();
        }
        return -1;
    }

    /**
     * Der Name, wie er auf dem Bildschirm steht: ohne Farb- und Formatcodes, Leerraum
     * zusammengefaßt und an den Rändern entfernt. {@code null} ergibt {@code ""}.
     */
    public static String sichtbar(String name) {
        if (name == null) return "";
        // For example, "&aMy  &lHome " becomes "My Home".
        return name.replaceAll("(?i)&#[0-9a-f]{6}", "")
                .replaceAll("(?i)[&§][0-9a-fk-orx]", "")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Der freie Slot mit der kleinsten Nummer.
     *
     * @return Slot, oder {@code -1} wenn alles belegt ist.
     */
    public int firstFree(UUID player, int slots) {
        // Numbers run from 1 to slots inclusive. With slots of 0 or less the result is always -1.
        for (int slot = 1; slot <= slots; slot++) {
            if (!isSet(player, slot)) return slot;
        }
        return -1;
    }

    /** Wie viele Slots sind belegt? */
    public int countSet(UUID player, int slots) {
        int n = 0;
        for (int slot = 1; slot <= slots; slot++) {
            if (isSet(player, slot)) n++;
        }
        return n;
    }

    /** Wem gehört überhaupt etwas. */
    public Set<UUID> owners() {
        // This is the live key set of the map, not a copy. It can include players whose last home
        // was deleted, until the next save removes them.
        return homes.keySet();
    }

    public int size() {
        return homes.size();
    }

    // ------------------------------------------------------------------ I/O

    /**
     * Lädt alles in den Speicher. Vorher wird eine alte {@code data/homes.yml} übernommen,
     * und gibt es danach gar keine Homes, einmalig die Skript-CSV.
     */
    public void load() {
        // Loading replaces the whole in-memory state; nothing from before survives.
        homes.clear();
        // The old file is moved into storage before storage is read, so the moved homes are picked
        // up by the loop below.
        uebernehmeAlteDatei();

        int kaputt = 0;
        for (Map.Entry<String, Map<String, String>> zeile : storage.readAll(NS).entrySet()) {
            final UUID spieler;
            try {
                spieler = UUID.fromString(zeile.getKey());
            } catch (IllegalArgumentException e) {
                kaputt++;
                continue;
            }

            final Map<String, String> f = zeile.getValue();
            final Map<Integer, Home> mine = new ConcurrentHashMap<>();

            for (String schluessel : f.keySet()) {
                // Only ".world" keys define a home. The other fields are looked up by that
                // number's prefix, and a missing or unreadable coordinate becomes 0.
                if (!schluessel.endsWith(".world")) continue;
                final String n = schluessel.substring(0, schluessel.length() - ".world".length());
                final int number;
                try {
                    number = Integer.parseInt(n);
                } catch (NumberFormatException e) {
                    kaputt++;
                    continue;
                }
                final String welt = f.get(n + ".world");
                if (welt == null || welt.isEmpty()) {
                    kaputt++;
                    continue;
                }

                mine.put(number, new Home(welt,
                        zahl(f.get(n + ".x")), zahl(f.get(n + ".y")), zahl(f.get(n + ".z")),
                        (float) zahl(f.get(n + ".yaw")), (float) zahl(f.get(n + ".pitch")),
                        f.get(n + ".name")));   /* fehlt in alten Dateien -> null, also kein erfundener Name */
            }

            // Players left with no readable home are not kept in memory.
            if (!mine.isEmpty()) homes.put(spieler, mine);
        }

        /* Gibt es noch gar keine Homes, einmalig die Homes der Skript-Vorgängerversion übernehmen. */
        if (homes.isEmpty()) uebernehmeSkript();

        plugin.getLogger().info("Loaded homes for " + homes.size() + " players"
                + (kaputt > 0 ? " (" + kaputt + " unreadable entries skipped)" : "") + ".");
    }

    private static double zahl(String s) {
        if (s == null || s.isEmpty()) return 0;
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Schreibt geänderte Spieler heraus; mit {@code force} alle, mit {@code sync} im aufrufenden
     * Thread statt im Writer-Thread.
     *
     * Die Felder werden <em>hier</em> zusammengestellt, nicht im Writer-Thread.
     */
    public void save(boolean force, boolean sync) {
        /* Nach einem gescheiterten Schreiben wird alles geschrieben. */
        if (writeFailed) force = true;

        if (!force && schmutzig.isEmpty()) return;

        // Both lists are snapshots, so changes made while this loop runs do not disturb the
        // iteration.
        final Collection<UUID> wer = force ? new ArrayList<>(homes.keySet()) : new ArrayList<>(schmutzig);

        final Map<String, Map<String, String>> zeilen = new LinkedHashMap<>();
        final List<String> weg = new ArrayList<>();

        for (UUID spieler : wer) {
            // The mark is cleared before the map is read. A change made after this point marks the
            // player again and is written by a later save.
            schmutzig.remove(spieler);              // spätere Änderungen markieren den Spieler wieder

            final Map<Integer, Home> nummern = homes.get(spieler);
            if (nummern == null) continue;

            if (nummern.isEmpty()) {
                /* Beim Löschen des letzten Homes muß auch der Eintrag des Spielers weg. */
                weg.add(spieler.toString());
                // The two-argument remove only removes the entry if the player still maps to this
                // map.
                homes.remove(spieler, nummern);
                continue;
            }

            // The fields are copied into strings on the calling thread. The writer thread
            // therefore only sees a finished snapshot and never the live maps.
            zeilen.put(spieler.toString(), felderVon(nummern));
        }

        // If there is nothing to write, no task is queued.
        if (zeilen.isEmpty() && weg.isEmpty()) return;

        final Runnable schreiben = () -> schreibe(zeilen, weg);
        if (sync) schreiben.run();
        else writer.execute(schreiben);
    }

    private static Map<String, String> felderVon(Map<Integer, Home> nummern) {
        final Map<String, String> f = new LinkedHashMap<>();
        // Sorting keeps the stored order 1, 2, 10 instead of hash order.
        for (Map.Entry<Integer, Home> n : new TreeMap<>(nummern).entrySet()) {
            final String s = n.getKey() + ".";
            final Home h = n.getValue();
            f.put(s + "world", h.world());
            f.put(s + "x", String.valueOf(h.x()));
            f.put(s + "y", String.valueOf(h.y()));
            f.put(s + "z", String.valueOf(h.z()));
            f.put(s + "yaw", String.valueOf(h.yaw()));
            f.put(s + "pitch", String.valueOf(h.pitch()));
            /* nur ein gesetzter Name kommt auf die Platte */
            if (h.name() != null && !h.name().isEmpty()) f.put(s + "name", h.name());
        }
        return f;
    }

    private void schreibe(Map<String, Map<String, String>> zeilen, List<String> weg) {
        try {
            // Writes go first and deletions after, then a single flush.
            zeilen.forEach((spieler, f) -> storage.write(NS, spieler, f));

            weg.forEach(spieler -> storage.delete(NS, spieler));

            storage.flush();
            // The failure flag is cleared only after the flush has succeeded.
            writeFailed = false;
        } catch (RuntimeException e) {
            // Any RuntimeException from storage ends this write. The next save() then writes every
            // player again.
            writeFailed = true;
            // A player whose last home was deleted is back as empty, so that the retry deletes
            // the entry.
            weg.forEach(spieler -> homes.putIfAbsent(UUID.fromString(spieler), new ConcurrentHashMap<>()));
            plugin.getLogger().log(Level.SEVERE, "Could not save homes - will retry on the next save", e);
        }
    }

    /** Beim Herunterfahren: alles, nicht nur was gerade schmutzig ist. */
    public void shutdown() {
        // Already queued writes finish first, so none of their older snapshots lands after the
        // final save.
        writer.shutdown();
        try {
            // The wait is at most 10 seconds. The final save and the close follow whether or not
            // the writer has finished.
            if (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Saving homes did not finish within 10s.");
            }
        } catch (InterruptedException e) {
            // This restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
        // The final full save runs on the calling thread.
        save(true, true);
        storage.close();
    }

    // ------------------------------------------------- einmal übernehmen

    /**
     * Übernimmt die alte {@code data/homes.yml} in den Storage und benennt sie dabei in
     * {@code homes.yml.old} um.
     */
    private void uebernehmeAlteDatei() {
        final File alt = new File(plugin.getDataFolder(), "data/homes.yml");
        if (!alt.isFile()) return;

        final YamlConfiguration yml = new YamlConfiguration();
        yml.options().pathSeparator(' ');   /* Punkte in Schlüsseln ergeben keine Verschachtelung */
        try {
            yml.load(alt);
        } catch (IOException | InvalidConfigurationException e) {
            /* Lesen scheiterte: die Datei bleibt unangetastet. */
            plugin.getLogger().warning("data/homes.yml could not be read (" + e + ") - it was left untouched.");
            return;
        }

        final Map<String, Map<String, String>> alle = new LinkedHashMap<>();

        for (String spieler : yml.getKeys(false)) {
            try {
                UUID.fromString(spieler);
            } catch (IllegalArgumentException e) {
                continue;               /* kein Spielerschlüssel */
            }
            final ConfigurationSection homesSection = yml.getConfigurationSection(spieler);
            if (homesSection == null) continue;

            final Map<String, String> felder = new LinkedHashMap<>();

            for (String n : homesSection.getKeys(false)) {
                final ConfigurationSection h = homesSection.getConfigurationSection(n);
                if (h == null) continue;
                try {
                    // Non-numeric home keys are skipped.
                    Integer.parseInt(n);
                } catch (NumberFormatException e) {
                    continue;
                }

                // The empty default means a home without a world is skipped instead of moved.
                final String welt = h.getString("world", "");
                if (welt == null || welt.isEmpty()) continue;

                final String s = n + ".";
                felder.put(s + "world", welt);
                felder.put(s + "x", String.valueOf(h.getDouble("x")));
                felder.put(s + "y", String.valueOf(h.getDouble("y")));
                felder.put(s + "z", String.valueOf(h.getDouble("z")));
                // Yaw and pitch pass through float, the same precision Home keeps.
                felder.put(s + "yaw", String.valueOf((float) h.getDouble("yaw")));
                felder.put(s + "pitch", String.valueOf((float) h.getDouble("pitch")));
                final String name = h.getString("name");
                if (name != null && !name.isEmpty()) felder.put(s + "name", name);
            }

            if (!felder.isEmpty()) alle.put(spieler, felder);
        }

        // If nothing was usable, the file is neither renamed nor moved.
        if (alle.isEmpty()) return;

        /* Erst umbenennen, dann schreiben. */
        final File beiseite = new File(alt.getParentFile(), "homes.yml.old");
        // An existing homes.yml.old blocks the move, so an earlier backup is never overwritten.
        if (!beiseite.exists() && alt.renameTo(beiseite)) {
            alle.forEach((spieler, felder) -> storage.write(NS, spieler, felder));
            storage.flush();
            plugin.getLogger().info("Moved the homes of " + alle.size()
                    + " players out of the old data/homes.yml (kept as homes.yml.old).");
        } else {
            /* Umbenennen scheiterte: nichts übernehmen, die alte Datei bleibt liegen. */
            plugin.getLogger().severe("data/homes.yml looks like the old format but could not be renamed to"
                    + " homes.yml.old - nothing was moved, because writing the new format over it would destroy"
                    + " it. Move the file aside by hand.");
        }
    }

    /**
     * Übernimmt die Homes aus {@code Skript/variables.csv}, pro Zeile ein
     * {@code home::<uuid>::<nr>, location, <hex>}.
     *
     * Danach wird {@code data/skript-import.done} angelegt; solange es existiert, wird die CSV
     * nicht noch einmal gelesen.
     */
    private void uebernehmeSkript() {
        final File done = new File(plugin.getDataFolder(), "data/skript-import.done");
        // While the marker exists, the CSV is never read again.
        if (done.exists()) return;

        // The CSV is looked up in a Skript folder next to this plugin's data folder.
        final File csv = new File(plugin.getDataFolder().getParentFile(), "Skript/variables.csv");
        if (!csv.isFile()) return;

        int angenommen = 0, kaputt = 0;
        final Map<String, Map<String, String>> alle = new LinkedHashMap<>();

        try {
            for (String zeile : Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8)) {
                final Matcher m = SKRIPT_ROW.matcher(zeile);
                // Lines that do not match are skipped without being counted as unreadable.
                if (!m.matches()) continue;

                final SkriptLocations.Spot ort = SkriptLocations.parse(m.group(3));
                if (ort == null) {
                    kaputt++;
                    continue;
                }
                // Parsing normalises the number, so "007" is stored under the prefix "7.".
                final String s = Integer.parseInt(m.group(2)) + ".";
                // All rows for the same id are collected in one map. A later row with the same
                // number overwrites the earlier one.
                final Map<String, String> felder = alle.computeIfAbsent(m.group(1),
                        p -> new LinkedHashMap<>());

                felder.put(s + "world", ort.world());
                felder.put(s + "x", String.valueOf(ort.x()));
                felder.put(s + "y", String.valueOf(ort.y()));
                felder.put(s + "z", String.valueOf(ort.z()));
                felder.put(s + "yaw", String.valueOf(ort.yaw()));
                felder.put(s + "pitch", String.valueOf(ort.pitch()));
                angenommen++;
            }
        } catch (IOException e) {
            /* Lesen scheiterte: nichts übernehmen */
            plugin.getLogger().log(Level.WARNING, "Could not read Skript/variables.csv - starting empty.", e);
            return;
        }

        // Each player is written to storage and also loaded into memory, so the moved homes are
        // usable without another load().
        if (angenommen > 0) {
            alle.forEach((spieler, felder) -> {
                storage.write(NS, spieler, felder);
                final Map<Integer, Home> mine = new ConcurrentHashMap<>();
                homes.put(UUID.fromString(spieler), mine);
                lies(mine, felder);
            });
            storage.flush();
        }

        // The marker is written even when no home was accepted, so the CSV is scanned only once. A
        // read failure returns before this point, so the import is retried on the next start.
        merke(done);

        plugin.getLogger().info("Took over " + angenommen + " home(s) from the Skript version"
                + (kaputt > 0 ? ", " + kaputt + " row(s) were unreadable and skipped" : "") + ".");
    }

    private static void lies(Map<Integer, Home> mine, Map<String, String> f) {
        for (String k : f.keySet()) {
            if (!k.endsWith(".world")) continue;
            final String n = k.substring(0, k.length() - ".world".length());
            mine.put(Integer.parseInt(n), new Home(f.get(k),
                    zahl(f.get(n + ".x")), zahl(f.get(n + ".y")), zahl(f.get(n + ".z")),
                    (float) zahl(f.get(n + ".yaw")), (float) zahl(f.get(n + ".pitch")),
                    f.get(n + ".name")));   /* fehlt in der Skript-Datei */
        }
    }

    private void merke(File done) {
        try {
            // The data folder may not exist yet on a first start.
            done.getParentFile().mkdirs();
            Files.writeString(done.toPath(),
                    "Skript/variables.csv has been read once. Delete this file to read it again.\n",
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not write " + done.getName()
                    + " - the Skript import would run again on the next start: " + e);
        }
    }
}
