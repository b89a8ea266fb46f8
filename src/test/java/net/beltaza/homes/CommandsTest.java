/*
 * Drives the home commands on a scripted test server: each test writes settings or data files,
 * starts the plugin, feeds lines such as join, perm, move, tab and cmd to run, and checks the
 * replies with has. Settings written before start are read at startup; a later write takes effect
 * only after the console runs /skhomes, as the rename and reload tests show. In these tests,
 * numbers up to 5 count as slots: one above the player's limit gets the rank refusal, while 6 or 9
 * gets the usage line, whose range is the limit (1-2 by default).
 */
package net.beltaza.homes;

import org.junit.jupiter.api.Test;

class CommandsTest extends ServerTest {

    @Test
    void sethomeTakesTheNextSlotAGivenOneOrAName() throws Exception {
        write("lang/EN/settings.yml", "blocked-worlds: [World_Nether]\n");
        start();
        run("join alex", "perm alex +skhomes.instant");
        has(run("cmd alex /sethome"), "Home 1 set.");
        has(run("cmd alex /sethome 3"), "Your rank does not reach that home.", "alex: sound entity.villager.no");
        has(run("cmd alex /sethome 2"), "Home 2 set.");
        has(run("cmd alex /sethome"), "All your homes are set");
        has(run("cmd alex /sethome 6"), "Usage: /sethome [1-2|name]");
        // With limit 5, a name may take slot 3; a name starting with rename is refused because
        // /home rename is the rename form.
        run("perm alex +skhomes.limit.5");
        has(run("cmd alex /sethome rename me"), "A name cannot begin with rename.");
        has(run("cmd alex /sethome Old Mill"), "Home 3 set as §fOld Mill");
        run("move alex world 8 64 8");
        // Names match without regard to case, so "old mill" moves the existing home 3 to 8 64 8
        // and keeps its stored spelling, as the teleport target shows.
        has(run("cmd alex /sethome old mill"), "Home 3 set as §fOld Mill");
        has(run("cmd alex /home Old Mill"), "teleported to world 8.0 64.0 8.0");
        // The blocked list holds World_Nether, yet world_nether is refused, so the check ignores
        // case.
        has(run("move alex world_nether 0 64 0", "cmd alex /sethome"), "No homes can be set in this world.");
    }

    @Test
    void delhomeByNumberOrName() throws Exception {
        // /sethome then /sethome Den gives home 1 unnamed and home 2 named Den; an unnamed home is
        // shown as HOME n.
        start();
        run("join alex", "cmd alex /sethome", "cmd alex /sethome Den");
        has(run("cmd alex /delhome den"), "Home 2 (§fDen§7) deleted.");
        has(run("cmd alex /delhome 1"), "Home 1 (§fHOME 1§7) deleted.");
        has(run("cmd alex /delhome 1"), "That home is not set.");
        // Den is gone after its deletion, so the name no longer resolves.
        has(run("cmd alex /delhome Den"), "You have no home called Den.");
        has(run("cmd alex /delhome"), "Usage: /delhome <1-2|name>");
    }

    @Test
    void renameAndItsNameRules() throws Exception {
        // The pattern '[a-z' does not compile; the start is only reported, and the renames below
        // still run.
        write("lang/EN/settings.yml", "names:\n  max-length: 10\n  allowed-pattern: '[a-z'\n");
        has(start(), "names.allowed-pattern is not a valid pattern");
        run("join alex", "cmd alex /sethome", "cmd alex /sethome My Base");
        has(run("cmd alex /home rename 1 Den"), "Home 1 is now called §fDen");
        has(run("cmd alex /home rename my base Old Mill"), "Home 2 is now called §fOld Mill");
        // A rename with no new name resets home 2 to its default HOME 2.
        has(run("cmd alex /home rename Old Mill"), "Home 2 is called §fHOME 2§7 again.");
        // "Much Too Long" has 13 characters, above the max-length of 10.
        has(run("cmd alex /home rename 2 Much Too Long"), "A name has at most 10 characters.");
        has(run("cmd alex /home rename 2 42"), "A name cannot be a number.");
        has(run("cmd alex /home rename 2 Rename it"), "A name cannot begin with rename.");
        // a@b is still refused although the configured pattern is broken, so some pattern still
        // applies.
        has(run("cmd alex /home rename 2 a@b"), "a@b holds characters that are not allowed.");
        // DEN clashes with Den on home 1 because names are compared without case.
        has(run("cmd alex /home rename 2 DEN"), "Home 1 already has that name.");
        // Without skhomes.name.colours the &a code is dropped; with it, or with allow-colours
        // after the reload, the colour stays.
        has(run("cmd alex /home rename 2 &aGreen"), "is now called §fGreen§7");
        has(run("perm alex +skhomes.name.colours", "cmd alex /home rename 2 &aGreen"), "is now called §f§aGreen§7");
        write("lang/EN/settings.yml", "names:\n  allow-colours: true\n");
        run("perm alex -skhomes.name.colours", "cmd console /skhomes");
        has(run("cmd alex /home rename 2 &bBlue"), "is now called §f§bBlue§7");
    }

    @Test
    void homeRefusesWhatItCannotReach() throws Exception {
        // Seeds data/homes.yml before start with one entry under a UUID key, its field written
        // flat as 1.world in the yaml storage layout.
        write("data/homes.yml", "8d2e9a24-6c2e-3e2e-9a4b-2f0ed0d7d0c1:\n  1.world: world\n");
        start();
        run("join alex", "cmd alex /sethome");
        has(run("cmd alex /home 2"), "That home is not set.");
        has(run("cmd alex /home Nowhere"), "You have no home called Nowhere.");
        has(run("cmd alex /home 9"), "Usage: /home [1-2|name]");
        has(run("cmd alex /home 3"), "Your rank does not reach that home.");
        has(run("cmd console /home 1"), "Only players can do that.");
        run("cmd alex /home rename 1 Lost");
        host.stop();
        // String.replace changes every 1.world: world line, so alex's home 1 now points at the
        // unloaded world gone after the restart.
        write("data/homes.yml", read("data/homes.yml").replace("1.world: world", "1.world: gone"));
        start();
        has(run("join alex", "cmd alex /home lost"), "The world gone of that home is not loaded.");
    }

    @Test
    void adminsSeeAndDeleteOtherPlayersHomes() throws Exception {
        start();
        // bob is op; Den takes slot 1 and the bare /sethome slot 2, both at 4 70 4.
        run("join alex", "join bob", "join carol", "op bob", "move alex world 4 70 4", "cmd alex /sethome Den",
                "cmd alex /sethome");
        has(run("cmd bob /home alex Den"), "bob: teleported to world 4.0 70.0 4.0", "Teleported to home 1 of alex.");
        // After alex quits, the admin forms still find his homes, and /homes lists them with
        // clickable entries.
        run("quit alex");
        has(run("cmd bob /homes alex"), "Homes of alex (2):", "[click /homes alex 2]");
        has(run("cmd bob /home alex 2"), "bob: teleported to world 4.0 70.0 4.0");
        has(run("cmd bob /home alex 3"), "alex has no home 3.");
        has(run("cmd bob /home nobody"), "No homes known for nobody.");
        // An admin delete also reports who removed which home, with the name without colour codes.
        has(run("cmd bob /home alex delete den"), "Home 1 (§fDen§7) of alex deleted.", "bob deleted home 1 (Den) of alex.");
        has(run("cmd console /home alex delete 2"), "console: ", "Home 2 (§fHOME 2§7) of alex deleted.");
        // The console may delete but not teleport.
        has(run("cmd console /home alex"), "Only players can do that.");
        has(run("cmd bob /home alex"), "No homes known for alex.");
        // carol is no admin, so the words after /home are read as the name of one of her own
        // homes.
        has(run("cmd carol /home bob"), "You have no home called bob.");
        has(run("cmd carol /home bob delete 1"), "You have no home called bob delete 1.");
    }

    @Test
    void skhomesReloadsForAdminsOnly() throws Exception {
        start();
        run("join alex");
        has(run("cmd alex /skhomes"), "You may not do that.");
        write("lang/EN/settings.yml", "slots: 3\n");
        // The placeholder reports 3 only once /skhomes has reread settings.yml.
        has(run("cmd console /skhomes", "papi alex %skhomes_slots%"), "Settings and menus reloaded.", "alex: papi 3");
    }

    @Test
    void tabCompletesSlotsNamesAndAdminForms() throws Exception {
        start();
        run("join alex", "join bob", "op bob", "cmd alex /sethome My Base");
        // Tab offers the slots within the limit, the rename form and set home names.
        has(run("tab alex /home "), "alex: tab [1, 2, rename, My Base]");
        has(run("tab alex /home rename "), "alex: tab [1, My Base]");
        // Only the last word is completed, matched against the home name without case.
        has(run("tab alex /home rename my B"), "alex: tab [Base]");
        has(run("tab alex /delhome "), "alex: tab [1, My Base]");
        has(run("tab alex /sethome "), "alex: tab [1, 2, My Base]");
        has(run("tab alex /skhomes r"), "alex: tab [reload]");
        has(run("tab alex /home alex "), "alex: tab []");
        // The admin word delete is offered only to ops.
        has(run("tab bob /home alex "), "bob: tab [delete]");
        has(run("tab console /home alex delete "), "console: tab [1, My Base]");
    }

    @Test
    void theHighestLimitPermissionWinsElseTheDefault() throws Exception {
        write("lang/EN/settings.yml", "default-limit: 1\n");
        start();
        has(run("join alex", "papi alex %skhomes_limit%"), "alex: papi 1");
        // Of limit.3 and limit.4 the higher wins over default-limit 1, so slot 4 works and slot 5
        // is refused.
        has(run("perm alex +skhomes.limit.3", "perm alex +skhomes.limit.4", "papi alex %skhomes_limit%"), "alex: papi 4");
        has(run("cmd alex /sethome 4"), "Home 4 set.");
        has(run("cmd alex /sethome 5"), "Your rank does not reach that home.");
    }
}
