/*
 * Checks how homes are stored and carried over. Homes survive a restart as flat slot.field keys
 * under the player's offline UUID. An old nested homes.yml is converted once and kept as
 * homes.yml.old, and homes from Skript's variables.csv are taken over once. A failed write is
 * retried in full. The final save at shutdown is not overtaken by an older queued one. Most tests
 * drive the server by console lines, while the last one calls HomeStore directly with a Storage
 * that records what is written.
 */
package net.beltaza.homes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.homes.lib.storage.Storage;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

class StorageTest extends ServerTest {

    /**
     * The UUID an offline-mode server gives a name, a version 3 UUID of "OfflinePlayer:" plus the
     * name, so the tests can find a player's entries in the data file.
     */
    private static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Test
    void homesAreBackAfterARestart() throws Exception {
        start();
        // alex ends with only home 1, renamed Cozy, after Den is deleted; bob sets and deletes his
        // only home, leaving him none.
        run("join alex", "join bob", "move alex world 5 70 5", "cmd alex /sethome", "cmd alex /sethome Den",
                "cmd alex /home rename 1 Cozy", "cmd alex /delhome Den", "cmd bob /sethome", "cmd bob /delhome 1");
        restart();
        has(run("join alex", "papi alex %skhomes_names%|%skhomes_set_2%"), "alex: papi Cozy|false");
        // Lower-case "cozy" still finds the home named Cozy.
        has(run("perm alex +skhomes.instant", "cmd alex /home cozy"), "teleported to world 5.0 70.0 5.0");
        String file = read("data/homes.yml");
        // Fields are stored flat as slot.field, and a player with no homes left has no entry at
        // all.
        has(file, uuid("alex") + ":\n  1.world: world\n");
        hasNot(file, uuid("bob"));
    }

    @Test
    void anOldDataFileIsMovedInAndANewOneLeftAlone() throws Exception {
        // Old layout: one nested map per slot, plus a stray non-map key inside alex's entry and a
        // top key that is not a UUID; only alex is counted.
        write("data/homes.yml", uuid("alex") + ":\n  1:\n    world: world_nether\n    x: 1.5\n    y: 60\n"
                + "    z: -3\n    yaw: 90\n    pitch: 0\n    name: Old Mill\n  oops: 1\nnot-a-uuid: {}\n");
        has(start(), "Moved the homes of 1 players out of the old data/homes.yml");
        // The original file is kept beside the new one as homes.yml.old.
        has(read("data/homes.yml.old"), "name: Old Mill");
        has(read("data/homes.yml"), "1.name: Old Mill");
        has(run("join alex", "perm alex +skhomes.instant", "cmd alex /home old mill"),
                "teleported to world_nether 1.5 60.0 -3.0");
        String moved = read("data/homes.yml");
        // A second start finds the new layout, moves nothing and leaves the file exactly as it
        // was.
        hasNot(restart(), "Moved the homes");
        assertEquals(moved, read("data/homes.yml"));
    }

    /**
     * Lowercase hex, zero-padded to the width: hex(5, 2) gives "05".
     */
    private static String hex(long bits, int digits) {
        return String.format("%0" + digits + "x", bits);
    }

    @Test
    void skriptHomesAreImportedOnce() throws Exception {
        // The hex() pieces put the bit patterns of 12.5, 65, -7.25 and 45f into the row; the
        // teleport check below expects those coordinates back.
        String loc = "81046e616d652080" + hex(5, 2) + "776f726c64"
                + "017809" + hex(Double.doubleToLongBits(12.5), 16)
                + "017909" + hex(Double.doubleToLongBits(65), 16)
                + "017a09" + hex(Double.doubleToLongBits(-7.25), 16)
                + "0379617708" + hex(Float.floatToIntBits(45f), 8);
        Files.createDirectories(dir.resolve("plugins/Skript"));
        // alex's row carries the location in upper-case hex for slot 2; bob's row is the one
        // counted as unreadable, and the comment line is not counted at all.
        Files.writeString(dir.resolve("plugins/Skript/variables.csv"),
                "# comment\nhome::" + uuid("alex") + "::2, location, " + loc.toUpperCase() + "\n"
                        + "home::" + uuid("bob") + "::1, location, 0102\n");
        has(start(), "Took over 1 home(s) from the Skript version, 1 row(s) were unreadable");
        assertTrue(Files.exists(data("data/skript-import.done")));
        has(run("join alex", "perm alex +skhomes.instant", "cmd alex /home 2"), "teleported to world 12.5 65.0 -7.25");
        run("cmd alex /delhome 2");
        // After the home was deleted, a restart imports nothing, so slot 2 stays empty.
        hasNot(restart(), "Took over");
        has(run("join alex", "cmd alex /home 2"), "That home is not set.");
    }

    @Test
    void aFailedWriteIsRetriedInFullOnTheNextSave() throws Exception {
        // Saves repeat every 30 seconds, matching the wait 30 line below that lets the next save
        // run.
        write("lang/EN/settings.yml", "data:\n  save-interval-seconds: 30\n");
        start();
        // A folder where the data file belongs makes the write fail.
        Files.createDirectories(data("data/homes.yml"));
        String log = run("join alex", "cmd alex /sethome");
        // The failure is printed asynchronously, so the log is polled up to 100 times at 50 ms,
        // about 5 seconds in all.
        for (int i = 0; i < 100 && !log.contains("Could not save homes"); i++) {
            Thread.sleep(50);
            log += run();
        }
        has(log, "Could not save homes - will retry on the next save");
        // Removing the folder lets the next save succeed; it must write alex's home even though
        // nothing changed since the failed attempt.
        Files.delete(data("data/homes.yml"));
        run("wait 30");
        String file = "";
        // Polls until the file holds the 1.pitch field too, so the check does not read a partly
        // written file.
        for (int i = 0; i < 100 && !file.contains("1.pitch"); i++) {
            Thread.sleep(50);
            file = Files.isRegularFile(data("data/homes.yml")) ? read("data/homes.yml") : "";
        }
        has(file, uuid("alex") + ":\n  1.world: world");
    }

    @Test
    void theFinalSaveAtShutdownLandsAfterAQueuedOlderOne() throws Exception {
        start();
        Map<String, String> stored = new ConcurrentHashMap<>();
        // Records 1.x for each key, and only on the SKHomes-Save thread waits 300 ms per write, so
        // the queued save is still running when shutdown saves.
        Storage slowWriter = new Storage() {
            public Map<String, Map<String, String>> readAll(String namespace) {
                return Map.of();
            }

            public void write(String namespace, String key, Map<String, String> fields) {
                if (Thread.currentThread().getName().equals("SKHomes-Save")) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                stored.put(key, fields.get("1.x"));
            }

            public void delete(String namespace, String key) { }

            public void flush() { }

            public void close() { }
        };
        HomeStore store = new HomeStore(Bukkit.getPluginManager().getPlugin("SKHomes"), slowWriter);
        World world = Bukkit.getWorld("world");
        UUID alex = UUID.randomUUID();
        store.set(alex, 1, new Location(world, 1, 64, 1));
        // Starts a save while x is 1; on the save thread the writer holds it back for 300 ms.
        store.save(false, false);
        store.set(alex, 1, new Location(world, 2, 64, 2));
        store.shutdown();
        // Shutdown saved x as 2; reading "2.0" shows the older write of 1.0 did not land after it.
        assertEquals("2.0", stored.get(alex.toString()));
    }
}
