/*
 * Checks the skhomes placeholders as PlaceholderAPI resolves them after alex sets an unnamed home
 * and a nether home named Den.
 */
package net.beltaza.homes;

import org.junit.jupiter.api.Test;

class PlaceholdersTest extends ServerTest {

    @Test
    void placeholdersAnswerThroughPlaceholderApi() throws Exception {
        has(start(), "PlaceholderAPI hooked");
        run("join alex", "cmd alex /sethome", "move alex world_nether 1 2 3", "cmd alex /sethome Den");
        // Slot 9 is unset, so name_9 gives an empty string; other_x has no registered expansion
        // and comes back unchanged.
        has(run("papi alex %skhomes_set%|%skhomes_names%|%skhomes_free%|%skhomes_name_2%|%skhomes_world_2%"
                        + "|%skhomes_set_3%|%skhomes_limit%|%skhomes_slots%|%skhomes_name_9%|%other_x%"),
                "alex: papi 2|HOME 1, Den|0|Den|world_nether|false|2|5||%other_x%");
    }
}
