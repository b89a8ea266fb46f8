/*
 * Times the delayed teleport and the rename chat prompt with wait lines that split the seconds
 * around each deadline, so a step just before and one just at the deadline show when it fires.
 * Runs on the Bukkit scheduler path and, through start(true), on the Folia region schedulers.
 */
package net.beltaza.homes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CountdownTest extends ServerTest {

    /**
     * Sets home 1 where alex joins, the 0 64 0 seen as the teleport target below.
     */
    private void homeAtSpawn(boolean folia) throws Exception {
        start(folia);
        run("join alex", "cmd alex /sethome");
    }

    @Test
    void countdownCountsFiveToOneThenTeleports() throws Exception {
        homeAtSpawn(false);
        // Moving off first makes the teleport show up in the output.
        run("move alex world 30 64 30");
        has(run("cmd alex /home 1"), "Teleporting in §f5", "alex: sound block.note_block.hat 1.0 1.0");
        // 4.95 seconds bring the ticks 4 to 1 but not the jump; the last 0.05 reaches 5 seconds
        // and teleports.
        String counting = run("wait 4.95");
        has(counting, "§f4", "§f3", "§f2", "§f1");
        hasNot(counting, "teleported");
        has(run("wait 0.05"), "alex: teleported to world 0.0 64.0 0.0", "Welcome home.",
                "alex: sound entity.enderman.teleport");
    }

    @Test
    void walkingAwayCancels() throws Exception {
        homeAtSpawn(false);
        // One block of movement during the count cancels it, and no teleport follows even after
        // six more seconds.
        run("move alex world 30 64 30", "cmd alex /home 1", "move alex world 31 64 30");
        has(run("wait 1"), "You moved - teleport cancelled.", "alex: sound entity.villager.no");
        hasNot(run("wait 6"), "teleported");
    }

    @Test
    void instantSkipsTheCountdown() throws Exception {
        homeAtSpawn(false);
        String out = run("perm alex +skhomes.instant", "cmd alex /home 1");
        has(out, "alex: teleported to world 0.0 64.0 0.0");
        hasNot(out, "Teleporting in");
    }

    @Test
    void aSecondHomeReplacesTheFirstCountdown() throws Exception {
        homeAtSpawn(false);
        run("move alex world 10 64 10", "cmd alex /sethome 2", "cmd alex /home 1", "wait 2");
        has(run("cmd alex /home 2"), "Teleporting in §f5");
        String out = run("wait 6");
        // Splitting on the phrase counts its occurrences: "x teleported to y" gives two parts, so
        // one teleport; the first countdown never fires.
        assertEquals(1, out.split("teleported to").length - 1, out);
        has(out, "teleported to world 10.0 64.0 10.0");
    }

    @Test
    void quittingEndsTheCountdownAndThePrompt() throws Exception {
        homeAtSpawn(false);
        // click 12 right opens the rename prompt on home 1; quitting then ends both the prompt and
        // the new countdown, so neither reports in 40 seconds.
        run("move alex world 30 64 30", "cmd alex /home", "click alex 12 right", "cmd alex /home 1", "quit alex");
        hasNot(run("wait 40"), "teleported", "No name came in time");
    }

    @Test
    void thePromptTimesOut() throws Exception {
        // A five second timeout makes the prompt end exactly at the 4.95 plus 0.05 boundary.
        write("lang/EN/settings.yml", "names:\n  chat-input:\n    timeout-seconds: 5\n");
        homeAtSpawn(false);
        has(run("cmd alex /home", "click alex 12 right"), "Type a name for home 1");
        hasNot(run("wait 4.95"), "No name came in time");
        has(run("wait 0.05"), "No name came in time - renaming cancelled.");
    }

    @Test
    void onFoliaTheCountdownRunsThroughTheRegionSchedulers() throws Exception {
        homeAtSpawn(true);
        run("move alex world 30 64 30", "cmd alex /home 1");
        has(run("wait 5"), "§f1", "alex: teleported to world 0.0 64.0 0.0", "Welcome home.");
        // With the default timeout the prompt ends within the 30 seconds waited, on Folia too.
        has(run("cmd alex /home", "click alex 12 right", "wait 30"), "No name came in time");
    }
}
