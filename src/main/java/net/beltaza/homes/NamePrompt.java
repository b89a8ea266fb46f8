package net.beltaza.homes;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.homes.lib.platform.Scheduler;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Fragt im Chat nach dem Namen einer Home.
 *
 * <p>Es gibt genau eine offene Frage pro Spieler. Eine neue Frage ersetzt die
 * vorige.</p>
 *
 * <ul>
 *   <li>Die Frist laeuft - wer sie uebersieht, bekommt eine Meldung.</li>
 *   <li>Quit raeumt auf, damit eine spaetere Nachricht nicht als Name
 *       gelesen wird.</li>
 *   <li>Das Abbruchwort beendet die Frage ohne Namen.</li>
 * </ul>
 *
 * <p>Die Antwort wird im Chat unterdrueckt.</p>
 */
final class NamePrompt implements Listener {

    private final HomesPlugin plugin;

    /** Ein Eintrag pro Spieler. */
    private record Offen(int slot, long bis, Scheduler.Task frist) {}

    /**
     * ConcurrentHashMap because onChat runs on the async chat thread, while frage, onQuit and the
     * timers run elsewhere.
     */
    private final Map<UUID, Offen> offen = new ConcurrentHashMap<>();

    private String abbruchwort = "cancel";
    private long fristTicks = 600L;

    NamePrompt(HomesPlugin plugin) {
        this.plugin = plugin;
    }

    void configure(String abbruchwort, int sekunden) {
        this.abbruchwort = abbruchwort == null || abbruchwort.isBlank() ? "cancel" : abbruchwort.trim();
        // The minimum is 5 seconds, at 20 ticks per second: 30 seconds gives 600 ticks.
        this.fristTicks = Math.max(5, sekunden) * 20L;
    }

    /** Das Wort, mit dem der Spieler die Frage abbricht. */
    String abbruchwort() {
        return abbruchwort;
    }

    void frage(Player player, int slot) {
        UUID uuid = player.getUniqueId();

        // Frist und Ablaufzeit nutzen dieselbe Dauer.
        Offen[] ref = new Offen[1];
        // The timer has to reference the entry that is built after it, hence the one-element
        // array. ref[0] stays null only until the next statement.
        Scheduler.Task frist = Scheduler.later(plugin, () -> {
            // remove(uuid, value) drops only this exact entry, so an older timer never clears a
            // newer prompt that replaced it.
            if (ref[0] != null && offen.remove(uuid, ref[0]) && player.isOnline()) {
                Scheduler.atEntity(plugin, player, () -> plugin.message(player, "rename-timeout"));
            }
        }, fristTicks);

        // A tick is 50 ms, so 600 ticks put the expiry 30000 ms ahead.
        ref[0] = new Offen(slot, System.currentTimeMillis() + fristTicks * 50L, frist);

        Offen vorher = offen.put(uuid, ref[0]);
        // Without the cancel, the replaced prompt's timer would still fire its timeout message.
        if (vorher != null) vorher.frist().cancel();
    }

    // ----- Die Antwort -------------------------------------------------------

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent e) {
        Player player = e.getPlayer();
        // Removing first means only the first message after the prompt is taken as the name.
        Offen o = offen.remove(player.getUniqueId());
        if (o == null) return;
        o.frist().cancel();

        // Schon abgelaufen, aber die Erinnerung war noch nicht weg.
        if (System.currentTimeMillis() > o.bis()) return;

        // Auch bei Abbruch unterdruecken, damit die Eingabe nicht im Chat erscheint.
        e.setCancelled(true);

        String eingabe = e.getMessage().trim();
        // A null name tells nameAusChat that the player cancelled. The comparison ignores case.
        String name = eingabe.equalsIgnoreCase(abbruchwort) ? null : eingabe;

        // Die Antwort auf dem Thread des Spielers verarbeiten.
        Scheduler.atEntity(plugin, player, () -> plugin.nameAusChat(player, o.slot(), name));
    }

    // ----- Aufraeumen --------------------------------------------------------

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        Offen o = offen.remove(e.getPlayer().getUniqueId());
        // Cancelling the timer stops a timeout message for a player who has already left.
        if (o != null) o.frist().cancel();
    }

    void leeren() {
        // Timers are cancelled before clearing so that none fires after the entries are gone.
        for (Offen o : offen.values()) o.frist().cancel();
        offen.clear();
    }
}
