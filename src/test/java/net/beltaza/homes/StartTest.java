/*
 * Starts SKHomes against different folder contents and checks both the printed lines and the files
 * left behind. A clean start writes config.yml and the EN language files and registers the
 * commands. Missing options are merged into a user's settings while their values and comments
 * stay. A settings file with a YAML error is left untouched and the defaults run until it parses.
 * A broken data file disables the plug-in, an unknown language falls back to English, and an old
 * root settings.yml moves into lang/EN.
 */
package net.beltaza.homes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class StartTest extends ServerTest {

    @Test
    void startWritesItsFilesAndRegistersTheCommands() throws Exception {
        has(start(), "SKHomes ready - 5 slots per player.", "SKHomes 1.0.0 is running - language EN.");
        has(read("config.yml"), "language: EN", "placeholderapi: true");
        for (String f : new String[] {"settings.yml", "menu-homes.yml", "menu-confirm.yml"}) {
            assertTrue(Files.isRegularFile(data("lang/EN/" + f)), f);
        }
        // The reply arrives for the console sender, showing that /skhomes reloads settings and
        // menus.
        has(run("cmd console /skhomes"), "console: ", "Settings and menus reloaded.");
        has(run("join alex", "cmd alex /sethome"), "Home 1 set.");
        has(run("cmd alex /delhome 1"), "Home 1 (", "deleted.");
        has(run("cmd alex /homes"), "alex: menu \"Homes\" 4 rows");
    }

    @Test
    void mergeBringsBackMissingOptionsWithCommentsAndKeepsTheUsersValues() throws Exception {
        write("lang/EN/settings.yml", "# mine\nslots: 7\n");
        has(start(), "Added new options to lang/EN/settings.yml", "SKHomes ready - 7 slots per player.");
        String merged = read("lang/EN/settings.yml");
        // The user's comment and value stay at the top; the missing cancel-distance option returns
        // with its shipped comment, indented under its section.
        has(merged, "# mine\nslots: 7", "# Walking farther than this many blocks cancels the countdown.\n  cancel-distance: 0.7");
    }

    @Test
    void aFileWithAYamlErrorIsLeftAloneAndTheDefaultsRunUntilItIsFixed() throws Exception {
        String broken = "slots: 7\nprefix: [oops\n";
        write("lang/EN/settings.yml", broken);
        has(start(), "has a YAML error", "SKHomes ready - 5 slots per player.");
        has(run("join alex", "cmd alex /sethome"), "Home 1 set.");
        // The unparsable file is unchanged byte for byte, so no merge ran on it.
        assertEquals(broken, read("lang/EN/settings.yml"));

        write("lang/EN/settings.yml", "slots: 7\n");
        // Once the file parses, a reload merges in the missing options just as a start does.
        has(run("cmd console /skhomes"), "Added new options to lang/EN/settings.yml", "Settings and menus reloaded.");
        has(read("lang/EN/settings.yml"), "slots: 7", "cancel-distance: 0.7");
    }

    @Test
    void aFailingStartDisablesThePlugin() throws Exception {
        // An unclosed flow list makes the homes file unparsable, so enabling fails and /home is no
        // longer a known command.
        write("data/homes.yml", "a: [\n");
        has(start(), "Startup failed - check plugins/SKHomes/lang/EN/settings.yml", "Disabling SKHomes");
        has(run("join alex", "cmd alex /home"), "alex: Unknown command.");
    }

    @Test
    void aMissingTranslationFallsBackToEnglishOnceAndAnOldFileMoves() throws Exception {
        write("config.yml", "language: de\n");
        String log = start();
        // Splitting on the warning gives one more piece than it has occurrences, so a length of 2
        // means it was printed exactly once.
        assertEquals(1, log.split("No DE translation shipped").length - 1, log);
        // The DE folder still gets its files, filled with the English contents.
        has(read("lang/DE/menu-homes.yml"), "first-bed-slot: 12");
        host.stop();

        write("config.yml", "language: EN\n");
        write("settings.yml", "slots: 3\n");
        // The root settings.yml is moved into lang/EN, and its slots value of 3 takes effect at
        // once.
        has(start(), "Moved settings.yml to lang/EN/settings.yml", "SKHomes ready - 3 slots per player.");
        assertFalse(Files.exists(data("settings.yml")));
    }
}
