/*
 * Checks the homes chest menu by opening it with /home, clicking slots and reading the dump of
 * slot number, material, name and lore. Settings in lang/EN/menu-homes.yml shape the layout; an
 * unknown material falls back to BARRIER with a startup warning, and the menu listener cancels
 * every click so no icon leaves the chest.
 */
package net.beltaza.homes;

import org.junit.jupiter.api.Test;

class MenuTest extends ServerTest {

    @Test
    void theMenuShowsSetEmptyAndLockedSlots() throws Exception {
        // %skhomes_set% in the title becomes 1, the number of set homes.
        write("lang/EN/menu-homes.yml", "menu:\n  title: '&6Homes of %skhomes_set%'\n"
                + "items:\n  delete-locked:\n    material: nope\n");
        has(start(), "items.delete-locked: unknown material 'nope'");
        String menu = run("join alex", "cmd alex /sethome Den", "cmd alex /home");
        // Beds at 12 to 14 are set, empty and beyond the limit of 2; the dyes below match them,
        // and 23 shows BARRIER for the bad material.
        has(menu, "alex: sound block.chest.open", "alex: menu \"§6Homes of 1\" 4 rows", "alex:   0 BLACK_STAINED_GLASS_PANE",
                "alex:   12 LIME_BED \"§aDen\" [§7Click to teleport., §8Right click to rename]",
                "alex:   13 WHITE_BED \"§fHOME 2\" [§7Click to set it here.]", "alex:   14 GRAY_BED",
                "alex:   21 RED_DYE \"§cDelete Den\"", "alex:   22 GRAY_DYE", "alex:   23 BARRIER");
        // An empty slot has no rename line in its lore.
        hasNot(menu, "WHITE_BED \"§fHOME 2\" [§7Click to set it here., §8Right");

        // bed-slots moves the beds, so 12 falls back to the filler pane.
        write("lang/EN/menu-homes.yml", "menu:\n  bed-slots: [1, 3, 5, 7, 9]\n");
        run("cmd console /skhomes");
        has(run("cmd alex /home"), "alex:   1 LIME_BED", "alex:   3 WHITE_BED", "alex:   12 BLACK_STAINED");
    }

    @Test
    void aBedSetsAnEmptySlotAndARightClickRenames() throws Exception {
        start();
        run("join alex", "cmd alex /sethome", "cmd alex /home");
        // Clicking an empty bed sets that home and redraws it as a set bed.
        has(run("click alex 13"), "alex: sound ui.button.click", "Home 2 set.", "alex:   13 LIME_BED \"§aHOME 2\"");

        has(run("click alex 12 right"), "alex: menu closed", "Type a name for home 1");
        String named = run("chat alex Den");
        has(named, "Home 1 is now called §fDen", "alex:   12 LIME_BED \"§aDen\"");
        // The typed name is taken by the prompt and not sent as a chat line.
        hasNot(named, "<alex>");

        run("cmd alex /home", "click alex 12 right");
        String cancelled = run("chat alex CANCEL");
        has(cancelled, "Renaming cancelled.");
        hasNot(cancelled, "<alex>", "is now called");
        // After CANCEL the prompt is over, so chat passes through again.
        has(run("chat alex hello"), "<alex> hello");
    }

    @Test
    void aDyeAsksFirstAndDeletesOnlyAfterTheGuardTime() throws Exception {
        start();
        run("join alex", "cmd alex /sethome", "cmd alex /home");
        // The red dye opens a three-row confirm menu with the home's icon at 13; slot 11 goes
        // back.
        has(run("click alex 21"), "alex: menu \"Confirm\" 3 rows", "alex:   13 LIME_BED \"§fHOME 1\" [§7Home 1]");
        has(run("click alex 11"), "alex: menu \"Homes\"");
        run("click alex 21");
        hasNot(run("click alex 15"), "deleted");
        // The guard is measured in real time, so the test sleeps instead of using wait.
        Thread.sleep(350);
        has(run("click alex 15"), "Home 1 (§fHOME 1§7) deleted.", "alex: sound entity.item.break",
                "alex:   12 WHITE_BED");
        has(run("click alex 22"), "Home 2 set.");
    }

    @Test
    void noIconCanBeTakenOut() throws Exception {
        start();
        run("join alex", "cmd alex /home");
        // Clicks on a pane, a locked bed and slot 40 in alex's own inventory, below the 36 slots
        // of the chest, take nothing.
        hasNot(run("click alex 0", "click alex 14", "click alex 40"), "took");
        has(run("show alex"), "alex:   0 BLACK_STAINED_GLASS_PANE", "alex:   14 GRAY_BED");
    }
}
