/*
 * Checks how messages and sounds reach a player. Messages get the prefix, %number% filled in, and
 * & and &#rrggbb colours turned into § codes. An empty message sends nothing while its sound still
 * plays. The admin home list carries click actions, and its hover disappears once that message is
 * emptied. Configured sounds play with their volume and pitch, and an empty sound plays nothing.
 */
package net.beltaza.homes;

import org.junit.jupiter.api.Test;

class TextTest extends ServerTest {

    @Test
    void messagesCarryPrefixPlaceholdersAndColours() throws Exception {
        write("lang/EN/settings.yml", "prefix: '&8P%number% '\nmessages:\n  set: '&aHome %number% &#ff8800set'\n"
                + "  deleted: ''\n");
        start();
        // &#ff8800 becomes §x followed by § before each of the six hex digits, and the prefix has
        // its own %number% filled too.
        has(run("join alex", "cmd alex /sethome"), "alex: §8P1 §aHome 1 §x§f§f§8§8§0§0set");
        String out = run("cmd alex /delhome 1");
        hasNot(out, "alex: §8P");
        has(out, "alex: sound entity.item.break");
    }

    @Test
    void theAdminListIsClickable() throws Exception {
        start();
        run("join alex", "join bob", "op bob", "move alex world 3.7 64 -2.2", "cmd alex /sethome", "cmd alex /sethome 2");
        // Coordinates are floored to whole blocks: 3.7 shows as 3 and -2.2 as -3.
        has(run("cmd bob /home alex"), "Homes of alex (2):",
                "1. HOME 1 §8- §7world 3 64 -3 §c [click /homes alex 1] [hover Click to teleport there]",
                "[click /homes alex 2]");
        write("lang/EN/settings.yml", "messages:\n  admin-entry-hover: ''\n");
        run("cmd console /skhomes");
        String out = run("cmd bob /home alex");
        has(out, "[click /homes alex 1]");
        hasNot(out, "[hover");
    }

    @Test
    void soundsPlayAsConfiguredAndEmptyOnesStaySilent() throws Exception {
        write("lang/EN/settings.yml", "sounds:\n  set:\n    sound: block.bell.use\n    volume: 0.5\n    pitch: 2\n"
                + "  deleted:\n    sound: ''\n  deny:\n    sound: ''\n");
        start();
        has(run("join alex", "cmd alex /sethome"), "alex: sound block.bell.use 0.5 2.0");
        // The second /delhome finds an empty slot, so the deny sound, also empty, stays silent as
        // well.
        hasNot(run("cmd alex /delhome 1", "cmd alex /delhome 1"), "alex: sound");
    }
}
