package net.beltaza.homes;

import java.util.Locale;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * PlaceholderAPI expansion. Lets scoreboards, tab lists and chat plugins show
 * someone's home state without running a command.
 *
 * <p>Placeholders:</p>
 * <ul>
 *   <li>{@code %skhomes_set%} &mdash; how many homes are set</li>
 *   <li>{@code %skhomes_limit%} &mdash; how many this player may have</li>
 *   <li>{@code %skhomes_free%} &mdash; how many can still be placed</li>
 *   <li>{@code %skhomes_names%} &mdash; comma separated list of their names</li>
 *   <li>{@code %skhomes_name_<slot>%} &mdash; the player's name for that slot</li>
 *   <li>{@code %skhomes_set_<slot>%} &mdash; whether that slot is filled</li>
 *   <li>{@code %skhomes_world_<slot>%} &mdash; the world a home is in</li>
 *   <li>{@code %skhomes_slots%} &mdash; how many slots the GUI offers</li>
 * </ul>
 */
final class HomesPlaceholders extends PlaceholderExpansion {

    private final HomesPlugin plugin;

    private HomesPlaceholders(HomesPlugin plugin) {
        this.plugin = plugin;
    }

    /** Registers the expansion. Returns whether registration went through. */
    static boolean register(HomesPlugin plugin) {
        return new HomesPlaceholders(plugin).register();
    }

    @Override
    public String getIdentifier() {
        return "skhomes";
    }

    @Override
    public String getAuthor() {
        return "Example Author";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    // Keep the expansion registered across PlaceholderAPI reloads.
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Locale.ROOT keeps matching independent of the server locale, so "SET_2" and "set_2"
        // resolve the same.
        String request = params.toLowerCase(Locale.ROOT);

        // Answered before the null check because the slot count does not depend on a player.
        if (request.equals("slots")) {
            return String.valueOf(plugin.homeSlots());
        }
        if (player == null) {
            return "";
        }

        UUID uuid = player.getUniqueId();
        int limit = grenze(player);
        int set = plugin.homes().countSet(uuid, plugin.homeSlots());

        switch (request) {
            case "set":
                return String.valueOf(set);
            case "limit":
                return String.valueOf(limit);
            case "free":
                // The limit never counts beyond the number of slots.
                int usable = Math.min(limit, plugin.homeSlots());
                // Math.max keeps the result at zero or above. For example, with limit 2 and 4
                // slots, usable is 2, and a count of 2 gives 0.
                return String.valueOf(Math.max(0, usable - plugin.homes().countSet(uuid, usable)));
            case "names":
                StringBuilder names = new StringBuilder();
                for (int slot = 1; slot <= plugin.homeSlots(); slot++) {
                    if (plugin.homes().isSet(uuid, slot)) {
                        // The separator goes only between entries, so there is no leading comma.
                        // With no slot set the result is an empty string.
                        names.append(names.length() == 0 ? "" : ", ").append(plugin.homeName(uuid, slot));
                    }
                }
                return names.toString();
            default:
                break;
        }

        // The slot-bound forms carry their slot after the last underscore.
        int split = request.lastIndexOf('_');
        // A result of -1 means there is no underscore, and 0 means there is nothing before it.
        // Either way there is no aspect, so the result is empty.
        if (split <= 0) {
            return "";
        }

        int slot;
        try {
            // "set_" with no digits, or text like "world_home", throws here and yields an empty
            // string.
            slot = Integer.parseInt(request.substring(split + 1));
        } catch (NumberFormatException notANumber) {
            return "";
        }
        // Slots are 1-based and run up to homeSlots inclusive.
        if (slot < 1 || slot > plugin.homeSlots()) {
            return "";
        }

        String aspect = request.substring(0, split);
        HomeStore.Home home = plugin.homes().get(uuid, slot);
        switch (aspect) {
            case "set":
                // Yields the text "true" or "false".
                return String.valueOf(home != null);
            case "name":
                return plugin.homeName(uuid, slot);
            case "world":
                return home == null ? "" : home.world();
            default:
                return "";
        }
    }

    /**
     * The cap works for offline players as well. An online player gets their
     * own limit, anybody else the default limit.
     */
    private int grenze(OfflinePlayer player) {
        // Only an online Player has a limit of its own. Any other OfflinePlayer falls back to the
        // default.
        return player instanceof Player online ? plugin.homeLimit(online) : plugin.defaultLimit();
    }
}
