package net.beltaza.homes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.beltaza.homes.lib.config.ConfigFile;
import net.beltaza.homes.lib.gui.ItemSpec;
import net.beltaza.homes.lib.gui.MenuListener;
import net.beltaza.homes.lib.platform.Scheduler;
import net.beltaza.homes.lib.platform.Teleports;
import net.beltaza.homes.lib.sound.Sounds;
import net.beltaza.homes.lib.storage.StorageFactory;
import net.beltaza.homes.lib.text.Text;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * <h2>SKHomes</h2>
 * <p>Home points with a chest menu, fully configurable.</p>
 *
 * <ul>
 *   <li><tt>/home</tt> opens the menu - one bed per home.</li>
 *   <li><tt>/home &lt;number&gt;</tt> teleports straight away.</li>
 *   <li><tt>/sethome &lt;number&gt;</tt> sets a home by hand.</li>
 *   <li><tt>/delhome &lt;number&gt;</tt> deletes one.</li>
 *   <li><tt>/skhomes</tt> reloads everything.</li>
 * </ul>
 */
public final class HomesPlugin extends HomesBase
		implements CommandExecutor, TabCompleter, Listener {

	private HomeStore homes;
	private Sounds sounds;

	private ConfigFile menuFile;
	private ConfigFile confirmFile;

	// settings (settings.yml)
	/** Existing slots. */
	private int homeSlots;
	/** Slots a player holds without the permission. */
	private int defaultLimit;
	/** Prefix of the rank permissions. */
	private String limitPermission;
	private int countdownSeconds;
	private double cancelDistance;
	private boolean preloadDestination;
	/** The default name; <tt>%number%</tt> expands. */
	private String defaultName;
	/** The length cap for names, no matter where they come from. */
	private int nameMaxLength;
	/** Whether names may carry colour codes for everyone. */
	private boolean nameColours;
	/**
	 * The default pattern for names, used when <tt>names.allowed-pattern</tt>
	 * is missing or invalid.
	 *
	 * <p>Checked against the <em>visible</em> name - colour codes are cut off
	 * beforehand.</p>
	 */
	private static final String STANDARD_MUSTER = "[\\p{L}\\p{N} _'&!?.,+#()-]+";
	private Pattern nameMuster = Pattern.compile(STANDARD_MUSTER);

	/** The rename sub-command word - reserved, no home may be named so. */
	private static final String RENAME = "rename";

	private NamePrompt namePrompt;

	private Set<String> gesperrteWelten = Set.of();

	// the menu (menu-homes.yml)
	private ConfigurationSection menu;
	/** Explicit bed slots; empty means consecutive slots. */
	private List<Integer> bedSlots = List.of();
	private List<Integer> dyeSlots = List.of();

	// the confirmation dialog (menu-confirm.yml)
	private ConfigurationSection confirm;

	// the icons (the items.<name> node of the file that displays them)
	private final Map<String, ItemSpec> menuItems = new HashMap<>();
	private final Map<String, ItemSpec> confirmItems = new HashMap<>();

	/** Who is currently counting down - at most one teleport per player. */
	private final Map<UUID, Warmup> warmups = new ConcurrentHashMap<>();

	private Scheduler.Task saveTask;

	@Override
	protected void start() {
		// the menus live in their own files
		menuFile = new ConfigFile(this, "menu-homes.yml").load(true);
		confirmFile = new ConfigFile(this, "menu-confirm.yml").load(true);

		// The store is built and loaded before the settings and the save task, because the timer
		// calls homes.save.
		homes = new HomeStore(this, StorageFactory.baue(
				this, config().yaml().getConfigurationSection("storage")));
		homes.load();

		// Must exist before applySettings, which configures it.
		namePrompt = new NamePrompt(this);
		getServer().getPluginManager().registerEvents(namePrompt, this);

		applySettings();
		startSaveTask();

		getServer().getPluginManager().registerEvents(new MenuListener(this), this);
		getServer().getPluginManager().registerEvents(this, this);

		// PlaceholderAPI is not required - where it is, its placeholders work
		if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
			if (HomesPlaceholders.register(this)) {
				getLogger().info("PlaceholderAPI hooked: %skhomes_...% is available.");
			} else {
				getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
			}
		}

		// wire up the four commands from plugin.yml
		for (String name : new String[] {"home", "sethome", "delhome", "skhomes"}) {
			PluginCommand cmd = getCommand(name);
			if (cmd == null) {
				getLogger().warning("Command /" + name + " is missing from plugin.yml.");
				continue;
			}
			cmd.setExecutor(this);
			cmd.setTabCompleter(this);
		}

		getLogger().info("SKHomes ready - " + homeSlots + " slots per player"
				+ (Scheduler.folia() ? ", running on Folia." : "."));
	}

	@Override
	protected void stop() {
		// end running countdowns and pending chat prompts
		for (Warmup w : warmups.values()) {
			w.stoppe();
		}
		warmups.clear();
		if (namePrompt != null) {
			namePrompt.leeren();
		}
		if (saveTask != null) {
			saveTask.cancel();
			saveTask = null;
		}
		// flush the homes on shutdown
		if (homes != null) {
			homes.shutdown();
		}
	}

	private void applySettings() {
		final YamlConfiguration c = config().yaml();

		final Set<String> blocked = new HashSet<>();
		for (String world : c.getStringList("blocked-worlds")) {
			blocked.add(world.trim().toLowerCase(Locale.ROOT));
		}
		// Names are trimmed and lowercased here, and setHome lowercases the current world the same
		// way.
		gesperrteWelten = blocked;

		// how many homes
		homeSlots = Math.max(1, c.getInt("slots", 5));

		// how many homes without a rank
		defaultLimit = Math.max(0, c.getInt("default-limit", 2));
		limitPermission = c.getString("limit-permission", "skhomes.limit.");

		// the teleport
		countdownSeconds = Math.max(0, c.getInt("teleport.countdown-seconds", 5));
		// a check cannot trip over an inch
		cancelDistance = Math.max(0.1, c.getDouble("teleport.cancel-distance", 0.7));
		preloadDestination = c.getBoolean("teleport.preload-destination", true);

		// the names
		defaultName = c.getString("names.default", "HOME %number%");
		nameMaxLength = Math.max(1, c.getInt("names.max-length", 24));
		nameColours = c.getBoolean("names.allow-colours", false);
		nameMuster = muster(c.getString("names.allowed-pattern", STANDARD_MUSTER));
		namePrompt.configure(
				c.getString("names.chat-input.cancel-word", "cancel"),
				c.getInt("names.chat-input.timeout-seconds", 30));

		sounds = new Sounds(c.getConfigurationSection("sounds"));

		// the menu plays the configured sounds too
		MenuListener.useSounds(this, sounds);

		// the menus, each from its own file
		menu = menuFile.yaml().getConfigurationSection("menu");
		bedSlots = slotListe("bed-slots");
		dyeSlots = slotListe("dye-slots");
		confirm = confirmFile.yaml().getConfigurationSection("menu");

		// Cleared first, so icons removed from a file disappear on reload.
		menuItems.clear();
		confirmItems.clear();
		loadItems(menuFile.yaml().getConfigurationSection("items"), menuItems);
		loadItems(confirmFile.yaml().getConfigurationSection("items"), confirmItems);
	}

	/**
	 * Compiles the name pattern from the settings.
	 *
	 * <p>A missing value uses the standard pattern; an invalid one falls back
	 * to it with a warning.</p>
	 */
	private Pattern muster(String src) {
		if (src == null || src.isBlank()) {
			return Pattern.compile(STANDARD_MUSTER);
		}
		try {
			return Pattern.compile(src);
		} catch (PatternSyntaxException e) {
			getLogger().warning("names.allowed-pattern is not a valid pattern ("
					+ e.getDescription() + ") - using the default "
					+ STANDARD_MUSTER + " instead.");
			return Pattern.compile(STANDARD_MUSTER);
		}
	}

	/**
	 * Reads a slot list and warns when it holds fewer slots than there are
	 * homes.
	 *
	 * <p>The read values are returned unchanged: {@link #slotFor(List, int, int)}
	 * tells a listed slot from a missing list apart.</p>
	 */
	private List<Integer> slotListe(String key) {
		// Relies on menu and homeSlots already being set for this reload; applySettings assigns
		// both before calling here. A missing menu section gives an empty list, which means
		// consecutive slots.
		final List<Integer> read = menu == null ? List.of() : List.copyOf(menu.getIntegerList(key));
		if (!read.isEmpty() && read.size() < homeSlots) {
			getLogger().warning("menu-homes.yml: " + key + " lists " + read.size()
					+ " slots but there are " + homeSlots
					+ " homes (slots: in settings.yml) - homes above "
					+ read.size() + " are not shown in the menu.");
		}
		return read;
	}

	private void loadItems(ConfigurationSection items, Map<String, ItemSpec> target) {
		if (items == null) {
			return;
		}
		for (String key : items.getKeys(false)) {
			ConfigurationSection item = items.getConfigurationSection(key);
			if (item == null) {
				continue;
			}
			target.put(key, ItemSpec.from(item, key, getLogger()));
		}
	}

	private void startSaveTask() {
		// The old timer is cancelled first so a reload never leaves two saves running.
		if (saveTask != null) {
			saveTask.cancel();
		}
		// The interval is at least 30 seconds; the default 300 gives 6000 ticks.
		final long ticks = Math.max(30, config().yaml().getInt("data.save-interval-seconds", 300)) * 20L;
		saveTask = Scheduler.timer(this, () -> homes.save(false, false), ticks, ticks);
	}

	/**
	 * Re-reads the settings and both menu files, then restarts the save task.
	 */
	private void reload() {
		// The files are re-read before applySettings uses them, and the save task restarts with
		// the new interval.
		config().load(true);
		menuFile.load(true);
		confirmFile.load(true);
		applySettings();
		startSaveTask();
	}

	// accessors for the menus

	/** The home store, read by the menus. */
	HomeStore homes() {
		return homes;
	}

	/** The number of home slots. */
	int homeSlots() {
		return homeSlots;
	}

	/** The title of the menu. */
	String menuTitle() {
		return menu == null ? "Homes" : menu.getString("title", "Homes");
	}

	/** The number of rows - clamped to a real Minecraft chest. */
	int menuRows() {
		// A chest has 1 to 6 rows, so the configured value is clamped to that range.
		return menu == null ? 4 : Math.min(6, Math.max(1, menu.getInt("rows", 4)));
	}

	/** An item of the menu by name, or {@code null}. */
	ItemSpec menuItem(String name) {
		return menuItems.get(name);
	}

	/** The rename hint shown in the menu. */
	String renameHint() {
		return menu == null ? "" : menu.getString("rename-hint", "");
	}

	/**
	 * Which slot shows the bed of home <tt>home</tt> (1-based).
	 *
	 * <p>Without <tt>bed-slots</tt> the beds fill consecutive slots from
	 * <tt>first-bed-slot</tt>; {@code -1} means the home has no listed slot.</p>
	 */
	int bedSlot(int home) {
		return slotFor(bedSlots, home, menu == null ? 12 : menu.getInt("first-bed-slot", 12));
	}

	/** Which slot shows the dye of home <tt>home</tt> (1-based), analogous to the bed. */
	int dyeSlot(int home) {
		return slotFor(dyeSlots, home, menu == null ? 21 : menu.getInt("first-dye-slot", 21));
	}

	/** The shared look-up of the slot tables - an explicit list beats consecutive slots. */
	private static int slotFor(List<Integer> slots, int home, int firstSlot) {
		if (slots.isEmpty()) {
			// no list: consecutive slots from the first one
			return firstSlot + home - 1;
		}
		// With a list, a home beyond its end gets -1. That is why slotListe warns when the list is
		// shorter than homeSlots.
		return home <= slots.size() ? slots.get(home - 1) : -1;
	}

	/**
	 * The placeholders for usage messages: the player's effective maximum.
	 */
	private Map<String, String> eigeneGrenze(Player player) {
		// Clamped to 1..homeSlots for display. With 5 slots and a limit of 0 it shows 1; with a
		// limit of 7 it shows 5.
		return Map.of("max", String.valueOf(Math.max(1, Math.min(homeSlots, homeLimit(player)))));
	}

	/** The title of the confirmation menu. */
	String confirmTitle() {
		return confirm == null ? "Confirm" : confirm.getString("title", "Confirm");
	}

	/** The number of rows - clamped to a real Minecraft chest. */
	int confirmRows() {
		return confirm == null ? 3 : Math.min(6, Math.max(1, confirm.getInt("rows", 3)));
	}

	/** An icon of the confirmation menu by name. */
	ItemSpec confirmItem(String name) {
		return confirmItems.get(name);
	}

	/** The slot of the cancel button. */
	int confirmCancelSlot() {
		return confirm == null ? 11 : confirm.getInt("cancel-slot", 11);
	}

	/** The slot of the subject item. */
	int confirmSubjectSlot() {
		return confirm == null ? 13 : confirm.getInt("subject-slot", 13);
	}

	/** The slot of the accept button. */
	int confirmAcceptSlot() {
		return confirm == null ? 15 : confirm.getInt("confirm-slot", 15);
	}

	/** Anti double-click time window in milliseconds. */
	long confirmGuardMillis() {
		// A negative guard window is raised to 0.
		return confirm == null ? 300L : Math.max(0L, confirm.getLong("guard-millis", 300L));
	}

	// limits - how many slots <player> may open

	/**
	 * The highest home number this player may open.
	 *
	 * <p>A rank grants <em>all</em> slots up to its number: a player with
	 * <tt>skhomes.limit.5</tt> has homes 1 to 5. The highest permission wins.</p>
	 */
	int homeLimit(Player player) {
		// Scans from max(10, homeSlots) downwards, so the first hit is the highest rank. With 5
		// slots, skhomes.limit.7 returns 7, which is above homeSlots; callers clamp with
		// homeSlots. A permission number above that start value is never seen.
		for (int n = Math.max(10, homeSlots); n >= 1; n--) {
			if (player.hasPermission(limitPermission + n)) {
				return n;
			}
		}
		return defaultLimit;
	}

	/** The number of slots a player has without a limit permission. */
	int defaultLimit() {
		return defaultLimit;
	}

	/** The name to show - the player's own, or the default with the number. */
	String homeName(UUID uuid, int slot) {
		final String mine = homes.nameOf(uuid, slot);
		// An empty stored name counts as no name.
		if (mine != null && !mine.isEmpty()) {
			return mine;
		}
		// With "HOME %number%" and slot 3 this gives "HOME 3".
		return defaultName.replace("%number%", String.valueOf(slot));
	}

	/**
	 * A player clicked a slot - teleport or set, depending on what is
	 * there - or, with <tt>rename</tt>, rename.
	 *
	 * <p>An empty slot is set on a click, under its default name. Renaming
	 * needs a home that is set.</p>
	 */
	void clickHome(Player player, int slot, boolean rename) {
		// The rank is checked on every click, since permissions can change while the menu is open.
		if (slot > homeLimit(player)) {
			deny(player, "rank-too-low");
			return;
		}

		if (homes.isSet(player.getUniqueId(), slot)) {
			if (rename) {
				frageNamen(player, slot);
				return;
			}
			player.closeInventory();
			teleport(player, slot);
		} else {
			setHome(player, slot, null);
			// Reopened so the new home shows up at once.
			HomesMenu.open(player, this);
		}
	}

	/**
	 * Closes the menu and starts the chat prompt, on the player's thread.
	 */
	private void frageNamen(Player player, int slot) {
		// The menu close, the prompt and the message run on the player's thread, in that order.
		Scheduler.atEntity(this, player, () -> {
			// first close the menu, then ask
			player.closeInventory();
			namePrompt.frage(player, slot);
			message(player, "rename-prompt", Map.of(
					"number", String.valueOf(slot),
					"name", homeName(player.getUniqueId(), slot),
					"cancel", namePrompt.abbruchwort()));
		});
	}

	/**
	 * Takes a name from the chat prompt; {@code null} means the prompt was
	 * cancelled.
	 */
	void nameAusChat(Player player, int slot, String name) {
		// The chat answer can arrive after the player left, or after the home was deleted.
		if (!player.isOnline()) {
			return;
		}
		if (name == null) {
			message(player, "rename-cancelled");
			return;
		}
		if (!homes.isSet(player.getUniqueId(), slot)) {
			// the home may have been deleted in the meantime
			deny(player, "not-set");
			return;
		}
		if (benenne(player, slot, name)) {
			HomesMenu.open(player, this);
		}
	}

	/**
	 * A delete click: a set home asks for confirmation, an empty slot is
	 * set instead.
	 */
	void clickDelete(Player player, int slot) {
		if (slot > homeLimit(player)) {
			// Above the rank a delete click does nothing, with no message.
			return;
		}
		if (homes.isSet(player.getUniqueId(), slot)) {
			// open the confirmation on the player's thread
			Scheduler.atEntity(this, player, () -> new ConfirmMenu(player, this, slot).open());
		} else {
			// an empty slot has nothing to delete - set it instead
			setHome(player, slot, null);
			HomesMenu.open(player, this);
		}
	}

	/** Deletes and saves a home, after confirmation. */
	void deleteHome(Player player, int slot) {
		// Taken before the delete, since afterwards homeName would return the default name.
		final String name = homeName(player.getUniqueId(), slot);
		homes.delete(player.getUniqueId(), slot);
		// save right away
		homes.save(false, false);

		message(player, "deleted", Map.of(
				"number", String.valueOf(slot),
				"name", name));
		sounds.play(player, "deleted");

		// refresh the menu
		HomesMenu.open(player, this);
	}

	/**
	 * Sets a home - or reports why it does not go.
	 *
	 * @param name the name to hand out, or {@code null} for the default
	 */
	private boolean setHome(Player player, int slot, String name) {
		final String world = player.getWorld().getName().toLowerCase(Locale.ROOT);
		if (gesperrteWelten.contains(world)) {
			deny(player, "world-blocked");
			return false;
		}

		final UUID uuid = player.getUniqueId();
		// The home is the player's current location. Saving right away keeps it if the server
		// stops before the next save tick.
		homes.set(uuid, slot, player.getLocation());
		if (name != null) {
			homes.rename(uuid, slot, name);
		}
		// save right away, not only on the next save tick
		homes.save(false, false);
		final String custom = homes.nameOf(uuid, slot);
		if (custom != null && !custom.isEmpty()) {
			message(player, "set-named", Map.of("number", String.valueOf(slot), "name", custom));
		} else {
			message(player, "set", Map.of("number", String.valueOf(slot)));
		}
		sounds.play(player, "set");
		return true;
	}

	/** Teleports a player to their own home - with or without a countdown. */
	private void teleport(Player player, int slot) {
		final HomeStore.Home home = homes.get(player.getUniqueId(), slot);
		if (home == null) {
			deny(player, "not-set");
			return;
		}

		final Location to = home.toLocation();
		if (to == null) {
			deny(player, "world-missing", Map.of("world", home.world()));
			return;
		}

		// one home at a time - a second /home aborts the first countdown, rather
		// than the two running against each other
		final Warmup old = warmups.remove(player.getUniqueId());
		if (old != null) {
			old.stoppe();
		}

		// no countdown configured, or the player may skip it
		if (countdownSeconds <= 0 || player.hasPermission("skhomes.instant")) {
			arrive(player, to);
			return;
		}

		if (preloadDestination) {
			// The chunk starts loading while the countdown runs, so the final teleport finds it
			// ready.
			heizeVor(to);
		}
		final Warmup w = new Warmup(player, to, countdownSeconds);
		warmups.put(player.getUniqueId(), w);
		w.starte();
	}

	/**
	 * Teleports and sends the success message.
	 */
	private void arrive(Player player, Location to) {
		springe(player, to, () -> {
			teleportMessage(player, "teleported", Map.of());
			sounds.play(player, "teleported");
		});
	}

	/**
	 * Teleports a player on their own thread and runs {@code onArrival} there
	 * once the teleport succeeded.
	 */
	private void springe(Player player, Location to, Runnable onArrival) {
		Scheduler.atEntity(this, player, () -> Teleports.nach(this, player, to, moved -> {
			// The callback only reports success when moved is exactly TRUE; false or null sends no
			// message and plays no sound. onArrival is scheduled again because the callback may
			// not run on the player's thread.
			if (!Boolean.TRUE.equals(moved)) {
				return;
			}
			Scheduler.atEntity(this, player, onArrival);
		}));
	}

	/**
	 * Loads the target chunk ahead of the teleport; skipped on Folia.
	 */
	private void heizeVor(Location at) {
		// Skipped when the target world is not loaded.
		if (Scheduler.folia() || at.getWorld() == null) {
			return;
		}
		Scheduler.atLocation(this, at, () -> {
			try {
				at.getWorld().getChunkAt(at);
			} catch (RuntimeException ignored) {
				// a failed preload is harmless - the teleport loads the chunk itself
			}
		});
	}

	/**
	 * Counting down, then teleporting - one run per player.
	 *
	 * <p>A countdown that is no longer the registered one for its player
	 * stops without teleporting.</p>
	 */
	private final class Warmup {
		private final Player player;
		private final Location ziel;

		/** Where the counting down started - that is where standing still is checked. */
		private Location start;
		private int rest;

		/** Aborted - then no further step may teleport. */
		private volatile boolean beendet;
		private volatile Scheduler.Task naechster;

		Warmup(Player player, Location ziel, int seconds) {
			this.player = player;
			this.ziel = ziel;
			this.rest = seconds;
		}

		void starte() {
			schritt();
		}

		/** One countdown second, on the player's thread. */
		private void schritt() {
			Scheduler.atEntity(HomesPlugin.this, player, () -> {
				// A step already queued by the scheduler can still run after its countdown was
				// stopped or replaced. The flag and the map check make such a step return without
				// messaging or teleporting.
				if (beendet || warmups.get(player.getUniqueId()) != this) {
					return;
				}
				if (!player.isOnline()) {
					stoppe();
					return;
				}

				final Location now = player.getLocation();
				// The start point is taken on the first step, on the player's thread, not when the
				// countdown is built. Worlds are compared before measuring because Bukkit's
				// Location.distance throws when the two locations are in different worlds.
				if (start == null) {
					start = now.clone();
				} else if (now.getWorld() != start.getWorld() || now.distance(start) > cancelDistance) {
					teleportMessage(player, "teleport-cancelled", Map.of());
					sounds.play(player, "deny");
					stoppe();
					return;
				}

				// With 5 seconds the steps show 5, 4, 3, 2 and 1, and the sixth step teleports,
				// 100 ticks after the first one.
				if (rest <= 0) {
					stoppe();
					arrive(player, ziel);
					return;
				}

				teleportMessage(player, "teleport-countdown", Map.of("seconds", String.valueOf(rest)));
				sounds.play(player, "countdown");
				rest--;
				// the next second
				naechster = Scheduler.later(HomesPlugin.this, this::schritt, 20L);
			});
		}

		/** Ends the countdown and cancels the pending step. */
		void stoppe() {
			beendet = true;
			// The two-argument remove only drops the entry while it still maps to this countdown,
			// so stopping an old countdown never unregisters a newer one for the same player.
			warmups.remove(player.getUniqueId(), this);
			// The pending task is read once and cleared before it is cancelled, so two calls to
			// stoppe cancel it at most once.
			final Scheduler.Task t = naechster;
			naechster = null;
			if (t != null) {
				t.cancel();
			}
		}
	}

	/** A player who quits ends their countdown. */
	@EventHandler
	public void onQuit(PlayerQuitEvent event) {
		// stoppe is also safe after the entry is gone, and a step that still runs checks isOnline.
		final Warmup w = warmups.remove(event.getPlayer().getUniqueId());
		if (w != null) {
			w.stoppe();
		}
	}

	// the commands

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		final String name = command.getName().toLowerCase(Locale.ROOT);

		if (name.equals("skhomes")) {
			if (!sender.hasPermission("skhomes.admin")) {
				message(sender, "no-permission");
				return true;
			}
			reload();
			message(sender, "reloaded");
			return true;
		}

		// admin delete: /home <player> delete <slot|name>
		if (name.equals("home")
				&& args.length >= 2
				&& args[1].equalsIgnoreCase("delete")
				&& !args[0].equalsIgnoreCase(RENAME)
				&& sender.hasPermission("skhomes.admin")) {
			// Reached only when the first word is not rename, so /home rename x delete stays a
			// rename. It runs before the players-only check, so the console can delete homes too.
			fremdesLoeschen(sender, args);
			return true;
		}

		if (!(sender instanceof Player player)) {
			message(sender, "players-only");
			return true;
		}

		if (!player.hasPermission("skhomes.use")) {
			message(player, "no-permission");
			return true;
		}

		if (name.equals("sethome")) {
			sethome(player, args);
			return true;
		}

		if (name.equals("delhome")) {
			delhome(player, args);
			return true;
		}

		// no argument: the menu
		if (args.length == 0) {
			sounds.play(player, "menu-open");
			new HomesMenu(player, this).open();
			return true;
		}

		// rename with a new name
		if (args[0].equalsIgnoreCase(RENAME)) {
			rename(player, args);
			return true;
		}

		// direct teleport - a number, or the name of the player's own home;
		// /homes for an admin always means another player's homes
		final Integer slot = number(args[0]);
		// An admin typing /homes skips the lookup of their own home names, so a word is always
		// read as a player name. The clickable list entries send /homes for that reason. A number
		// is still read as one of the admin's own slots.
		final boolean fremd = label.equalsIgnoreCase("homes") && player.hasPermission("skhomes.admin");

		Integer nummer = slot;
		if (slot == null && !fremd) {
			// All arguments are joined, so a name with spaces such as "My Base" matches.
			final int benannt = homes.slotNamed(player.getUniqueId(), String.join(" ", args));
			if (benannt > 0) {
				nummer = benannt;
			}
		}

		// neither a number nor the name of an own home: for an admin, the
		// first word names a player
		if (nummer == null && player.hasPermission("skhomes.admin")) {
			fremdeHomes(player, args);
			return true;
		}

		if (nummer == null) {
			deny(player, "name-unknown", Map.of(
					"name", HomeStore.sichtbar(String.join(" ", args))));
			return true;
		}
		// The range is checked before the rank, so a number outside 1..homeSlots gets the usage
		// text instead of rank-too-low.
		if (nummer < 1 || nummer > homeSlots) {
			message(player, "usage-home", eigeneGrenze(player));
			return true;
		}

		if (nummer > homeLimit(player)) {
			deny(player, "rank-too-low");
			return true;
		}

		if (!homes.isSet(player.getUniqueId(), nummer)) {
			deny(player, "not-set");
			return true;
		}

		teleport(player, nummer);
		return true;
	}

	/**
	 * /home rename &lt;number|name&gt; [new name]
	 *
	 * <p>Without a number, the longest run of leading words that names an
	 * own home picks the home. Without a new name, the default name returns.</p>
	 */
	private void rename(Player player, String[] args) {
		final Map<String, String> limit = eigeneGrenze(player);
		if (args.length < 2) {
			message(player, "usage-rename", limit);
			return;
		}

		final UUID uuid = player.getUniqueId();

		int slot;
		int nameAb;
		final Integer vorne = number(args[1]);
		if (vorne != null) {
			if (vorne < 1 || vorne > homeSlots) {
				message(player, "usage-rename", limit);
				return;
			}
			slot = vorne;
			nameAb = 2;
		} else {
			final int[] treffer = benanntAb(uuid, args, 1);
			if (treffer == null) {
				deny(player, "name-unknown", Map.of(
						"name", HomeStore.sichtbar(
								String.join(" ", Arrays.copyOfRange(args, 1, args.length)))));
				return;
			}
			slot = treffer[0];
			nameAb = treffer[1];
		}

		// a home must stand before it can be named
		if (!homes.isSet(uuid, slot)) {
			deny(player, "not-set");
			return;
		}

		// Nothing left after the number or name means the name is cleared, and homeName falls back
		// to the default.
		if (nameAb >= args.length) {
			// no name given - back to the default
			homes.rename(uuid, slot, null);
			homes.save(false, false);
			message(player, "renamed-reset", Map.of(
					"number", String.valueOf(slot),
					"name", homeName(uuid, slot)));
			sounds.play(player, "set");
			return;
		}

		benenne(player, slot, String.join(" ", Arrays.copyOfRange(args, nameAb, args.length)));
	}

	/**
	 * Finds the longest run of words from {@code start} that is a taken name.
	 *
	 * @return {@code [0] slot, [1] first index of the remainder} or {@code null}
	 */
	private int[] benanntAb(UUID uuid, String[] args, int start) {
		// Tries the longest run first. For /home rename My Base Old with a home called "My Base",
		// "My Base Old" fails, "My Base" matches, and the result is {slot, 3}, so "Old" becomes
		// the new name.
		for (int ende = args.length; ende > start; ende--) {
			final int slot = homes.slotNamed(uuid, String.join(" ", Arrays.copyOfRange(args, start, ende)));
			if (slot > 0) {
				return new int[] {slot, ende};
			}
		}
		return null;
	}

	/** Checks a name and sets it. */
	private boolean benenne(Player player, int slot, String raw) {
		final String name = pruefeName(player, slot, raw);
		if (name == null) {
			return false;
		}

		homes.rename(player.getUniqueId(), slot, name);
		homes.save(false, false);
		message(player, "renamed", Map.of(
				"number", String.valueOf(slot),
				"name", name));
		sounds.play(player, "set");
		return true;
	}

	/**
	 * Checks a name and tells the player what is wrong with it.
	 *
	 * <p>Checks run against the visible name, as the player sees it.</p>
	 *
	 * @return the name to save, or {@code null} - then an answer has already been given.
	 */
	private String pruefeName(Player player, int slot, String roh) {
		String name = roh == null ? "" : roh;
		// collapse whitespace
		name = name.replaceAll("\\s+", " ").trim();

		// strip colour codes unless they are allowed
		if (!nameColours && !player.hasPermission("skhomes.name.colours")) {
			// Names may be stored with colour codes when allowed. Every check below still runs on
			// the visible text, so codes never count towards the length cap.
			name = HomeStore.sichtbar(name);
		}

		final String sichtbar = HomeStore.sichtbar(name);
		if (sichtbar.isEmpty()) {
			message(player, "usage-rename", eigeneGrenze(player));
			return null;
		}
		if (sichtbar.length() > nameMaxLength) {
			deny(player, "name-too-long", Map.of("max", String.valueOf(nameMaxLength)));
			return null;
		}

		// a name must not read as a slot number
		if (number(sichtbar) != null) {
			deny(player, "name-is-number");
			return null;
		}

		// the rename sub-command word is reserved
		if (sichtbar.split(" ")[0].equalsIgnoreCase(RENAME)) {
			deny(player, "name-reserved", Map.of("word", RENAME));
			return null;
		}

		// matches() needs the whole visible name to fit the pattern, not just a part of it.
		if (!nameMuster.matcher(sichtbar).matches()) {
			deny(player, "name-invalid", Map.of("name", sichtbar));
			return null;
		}

		// names are unique per player
		final int belegt = homes.slotNamed(player.getUniqueId(), sichtbar);
		// The slot being renamed may keep its own name; only another slot holding it is a clash.
		if (belegt > 0 && belegt != slot) {
			deny(player, "name-taken", Map.of("number", String.valueOf(belegt)));
			return null;
		}
		return name;
	}

	// admin command: the homes of other players

	/**
	 * /home &lt;player&gt; [slot|name] - lists another player's homes, or
	 * teleports to one of them.
	 */
	private void fremdeHomes(Player player, String[] args) {
		final Besitzer besitzer = findeBesitzer(args[0]);
		if (besitzer == null) {
			message(player, "admin-unknown-player", Map.of("player", args[0]));
			return;
		}

		final UUID uuid = besitzer.uuid();
		final String owner = besitzer.name();

		if (args.length > 1) {
			Integer slot = number(args[1]);
			if (slot == null) {
				final int benannt = homes.slotNamed(uuid, String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
				slot = benannt > 0 ? benannt : null;
			}
			if (slot == null || !homes.isSet(uuid, slot)) {
				message(player, "admin-not-set", Map.of("player", owner, "home", args[1]));
				return;
			}

			final Location to = homes.get(uuid, slot).toLocation();
			if (to == null) {
				message(player, "admin-world-gone", Map.of("player", owner, "home", String.valueOf(slot)));
				return;
			}

			final int home = slot;
			springe(player, to, () -> {
				sounds.play(player, "teleported");
				message(player, "admin-teleported", Map.of("player", owner, "home", String.valueOf(home)));
			});
			getLogger().info(player.getName() + " teleported to home " + slot + " of " + owner + ".");
			return;
		}

		// no home given: list the set ones
		final List<Integer> gesetzt = new ArrayList<>();
		for (int slot = 1; slot <= homeSlots; slot++) {
			if (homes.isSet(uuid, slot)) {
				gesetzt.add(slot);
			}
		}
		if (gesetzt.isEmpty()) {
			message(player, "admin-none", Map.of("player", owner));
			return;
		}

		message(player, "admin-header", Map.of("player", owner, "amount", String.valueOf(gesetzt.size())));
		final String hoverText = config().yaml().getString("messages.admin-entry-hover", "");
		// An empty hover text becomes null, so entries are sent without a hover.
		final String hover = hoverText != null && !hoverText.isEmpty() ? hoverText : null;
		for (int slot : gesetzt) {
			final HomeStore.Home home = homes.get(uuid, slot);
			final String entry = config().yaml().getString("messages.admin-entry", "");
			// An empty entry format sends nothing per home, but the header above has already gone
			// out.
			if (entry == null || entry.isEmpty()) {
				continue;
			}
			// A null location means the home's world is not loaded, which the status placeholder
			// reports.
			final Location at = home.toLocation();
			Text.sendClickable(player,
					Text.apply(entry, Map.of(
							"player", owner,
							"home", String.valueOf(slot),
							"name", homeName(uuid, slot),
							"world", home.world(),
							"x", String.valueOf((int) Math.floor(home.x())),
							"y", String.valueOf((int) Math.floor(home.y())),
							"z", String.valueOf((int) Math.floor(home.z())),
							"status", at == null
									? config().yaml().getString("formats.home-world-gone", "world missing")
									: "")),
					"/homes " + owner + " " + slot, hover);
		}
	}

	/** An owner of homes, resolved from a name. */
	private record Besitzer(UUID uuid, String name) {}

	/** Resolves a name to the owner whose homes are meant - or {@code null}. */
	private Besitzer findeBesitzer(String eingabe) {
		// An online player is matched by exact name first. Offline players are found only among
		// owners the store knows, compared ignoring case, and getName may be null for a player the
		// server never saw.
		final Player online = getServer().getPlayerExact(eingabe);
		if (online != null) {
			return new Besitzer(online.getUniqueId(), online.getName());
		}
		// offline: only owners known to the store
		for (UUID id : homes.owners()) {
			final String bekannt = getServer().getOfflinePlayer(id).getName();
			if (bekannt != null && bekannt.equalsIgnoreCase(eingabe)) {
				return new Besitzer(id, bekannt);
			}
		}
		return null;
	}

	/**
	 * /home &lt;player&gt; delete &lt;slot|name&gt;
	 */
	private void fremdesLoeschen(CommandSender sender, String[] args) {
		if (args.length < 3) {
			message(sender, "admin-usage-delete");
			return;
		}

		final Besitzer besitzer = findeBesitzer(args[0]);
		if (besitzer == null) {
			message(sender, "admin-unknown-player", Map.of("player", args[0]));
			return;
		}

		// slot number first, then a home name
		final String wahl = String.join(" ", Arrays.copyOfRange(args, 2, args.length)).trim();
		Integer slot = number(wahl);
		if (slot == null) {
			final int benannt = homes.slotNamed(besitzer.uuid(), wahl);
			slot = benannt > 0 ? benannt : null;
		}
		// A number outside 1..homeSlots is reported as not set, the same as an empty slot.
		if (slot == null || slot < 1 || slot > homeSlots || !homes.isSet(besitzer.uuid(), slot)) {
			message(sender, "admin-not-set", Map.of("player", besitzer.name(), "home", wahl));
			return;
		}

		// Captured before the delete for the same reason: the message and log need the old name.
		final String name = homeName(besitzer.uuid(), slot);
		homes.delete(besitzer.uuid(), slot);
		// save right away
		homes.save(false, false);

		message(sender, "admin-deleted", Map.of(
				"player", besitzer.name(),
				"home", String.valueOf(slot),
				"name", name));
		// The console gets only the message, since a sound needs a player.
		if (sender instanceof Player pruefender) {
			sounds.play(pruefender, "deleted");
		}
		getLogger().info(sender.getName() + " deleted home " + slot
				+ " (" + Text.strip(name) + ") of " + besitzer.name() + ".");
	}

	/** /sethome [Number|Name] */
	private void sethome(Player player, String[] args) {
		final int limit = homeLimit(player);
		final UUID uuid = player.getUniqueId();

		// no argument: the next free slot
		if (args.length == 0) {
			// The search is capped at the smaller of rank and homeSlots; a negative result means
			// every allowed slot is taken.
			final int freier = homes.firstFree(uuid, Math.min(limit, homeSlots));
			if (freier < 0) {
				deny(player, "all-set");
				return;
			}
			setHome(player, freier, null);
			return;
		}

		final Integer slot = number(args[0]);
		if (slot != null) {
			if (slot < 1 || slot > homeSlots) {
				message(player, "usage-sethome", eigeneGrenze(player));
				return;
			}
			if (slot > limit) {
				deny(player, "rank-too-low");
				return;
			}
			setHome(player, slot, null);
			return;
		}

		// A name: an existing home is moved - but only within the rank.
		final String wahl = String.join(" ", args);
		final int belegt = homes.slotNamed(uuid, wahl);
		// An existing name moves that home to the player's position. A null name is passed, so no
		// rename call is made.
		if (belegt > 0) {
			if (belegt > limit) {
				deny(player, "rank-too-low");
				return;
			}
			setHome(player, belegt, null);
			return;
		}
		final int freier = homes.firstFree(uuid, Math.min(limit, homeSlots));
		if (freier < 0) {
			deny(player, "all-set");
			return;
		}

		// The name is checked before anything is set, so a rejected name leaves no home behind.
		// The free slot is passed only for the uniqueness check.
		final String name = pruefeName(player, freier, wahl);
		if (name == null) {
			return;
		}
		setHome(player, freier, name);
	}

	/** /delhome &lt;Number|Name&gt; */
	private void delhome(Player player, String[] args) {
		final Map<String, String> limit = eigeneGrenze(player);
		if (args.length == 0) {
			message(player, "usage-delhome", limit);
			return;
		}

		final UUID uuid = player.getUniqueId();
		Integer slot = number(args[0]);
		if (slot == null) {
			final String wahl = String.join(" ", args);
			final int benannt = homes.slotNamed(uuid, wahl);
			if (benannt < 0) {
				deny(player, "name-unknown", Map.of("name", HomeStore.sichtbar(wahl)));
				return;
			}
			slot = benannt;
		}

		if (slot < 1 || slot > homeSlots) {
			message(player, "usage-delhome", limit);
			return;
		}

		if (!homes.isSet(uuid, slot)) {
			deny(player, "not-set");
			return;
		}

		final String name = homeName(uuid, slot);
		homes.delete(uuid, slot);
		// save right away
		homes.save(false, false);

		message(player, "deleted", Map.of("number", String.valueOf(slot), "name", name));
		sounds.play(player, "deleted");
	}

	// tab completion

	@Override
	public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
		if (command.getName().equalsIgnoreCase("skhomes")) {
			return args.length == 1 && "reload".startsWith(args[0].toLowerCase(Locale.ROOT))
					? List.of("reload")
					: List.of();
		}

		final String name = command.getName().toLowerCase(Locale.ROOT);
		// Admin completion needs a player name and at least a second word.
		final boolean aufsicht = name.equals("home")
				&& args.length >= 2
				&& sender.hasPermission("skhomes.admin");

		// the console only gets the admin completions
		if (!(sender instanceof Player player)) {
			return aufsicht ? aufsichtVorschlaege(args) : List.of();
		}

		if (args.length == 0) {
			return List.of();
		}

		final UUID uuid = player.getUniqueId();
		final List<String> liste = new ArrayList<>();
		// Only the last word is matched; earlier words are already fixed on the line.
		final String praefix = args[args.length - 1].toLowerCase(Locale.ROOT);

		// /home rename <Number> | <Name>
		if (name.equals("home") && args[0].equalsIgnoreCase(RENAME)) {
			if (args.length == 2) {
				liste.addAll(gesetztePlaetze(uuid, praefix));
			}
			if (args.length >= 2) {
				liste.addAll(namensVorschlaege(uuid, args, 1));
			}
			return liste;
		}

		switch (name) {
			case "home", "sethome" -> {
				if (args.length == 1) {
					final int max = Math.min(homeSlots, homeLimit(player));
					for (int i = 1; i <= max; i++) {
						if (String.valueOf(i).startsWith(praefix)) {
							// Only slots within the player's rank and homeSlots are suggested.
							liste.add(String.valueOf(i));
						}
					}
					if (name.equals("home") && RENAME.startsWith(praefix)) {
						liste.add(RENAME);
					}
				}
				// beide Formen gelten: der Name kann schon vorne mitgereicht werden
				liste.addAll(namensVorschlaege(uuid, args, 0));
				if (aufsicht) {
					// admin completions for /home <player> delete <slot|name>
					liste.addAll(aufsichtVorschlaege(args));
				}
			}
			case "delhome" -> {
				if (args.length == 1) {
					liste.addAll(gesetztePlaetze(uuid, praefix));
				}
				liste.addAll(namensVorschlaege(uuid, args, 0));
			}
			default -> {
				return List.of();
			}
		}
		return liste;
	}

	/** The numbers of own set slots that match the prefix. */
	private List<String> gesetztePlaetze(UUID uuid, String praefix) {
		final List<String> liste = new ArrayList<>();
		for (int slot = 1; slot <= homeSlots; slot++) {
			if (homes.isSet(uuid, slot) && String.valueOf(slot).startsWith(praefix)) {
				liste.add(String.valueOf(slot));
			}
		}
		return liste;
	}

	/**
	 * Own home names as completion.
	 *
	 * <p>The <em>visible</em> name is matched against everything typed from
	 * {@code from} on; the suggestion starts at the current word.</p>
	 */
	private List<String> namensVorschlaege(UUID uuid, String[] args, int from) {
		final List<String> liste = new ArrayList<>();
		if (args.length <= from) {
			return liste;
		}
		// Everything before the word in line has to have been typed already.
		final String vorne = String.join(" ", Arrays.copyOfRange(args, from, args.length - 1));
		// For args [My, Ba] from 0, the prefix part is "My " and the full text is "My Ba". A home
		// "My Base" matches and "Base" is suggested, since the client replaces only the last word.
		final String schonGetippt = vorne.isEmpty() ? "" : vorne + " ";
		final String gesamt = schonGetippt + args[args.length - 1];

		for (int slot = 1; slot <= homeSlots; slot++) {
			final String sicht = HomeStore.sichtbar(homes.nameOf(uuid, slot));
			// A slot without a name of its own offers nothing.
			if (!sicht.isEmpty() && sicht.length() >= gesamt.length()
					&& sicht.regionMatches(true, 0, gesamt, 0, gesamt.length())) {
				liste.add(sicht.substring(schonGetippt.length()));
			}
		}
		return liste;
	}

	/**
	 * Admin tab completion: "delete" after a player name, then that player's
	 * set slots and home names.
	 */
	private List<String> aufsichtVorschlaege(String[] args) {
		final List<String> liste = new ArrayList<>();
		// "delete" is offered only when the first word is not a number, because /home <number> is
		// an own home.
		if (args.length == 2 && number(args[0]) == null) {
			liste.add("delete");
		} else if (args.length == 3 && args[1].equalsIgnoreCase("delete")) {
			final Besitzer besitzer = findeBesitzer(args[0]);
			if (besitzer != null) {
				for (int slot = 1; slot <= homeSlots; slot++) {
					if (homes.isSet(besitzer.uuid(), slot)) {
						liste.add(String.valueOf(slot));
						final String name = homes.nameOf(besitzer.uuid(), slot);
						if (name != null && !name.isEmpty()) {
							liste.add(name);
						}
					}
				}
			}
		}
		// keep only what matches the current word
		final String praefix = args[args.length - 1].toLowerCase(Locale.ROOT);
		// Filters case-insensitively on the word being typed, so "DEL" still offers delete.
		liste.removeIf(treffer -> !treffer.toLowerCase(Locale.ROOT).startsWith(praefix));
		return liste;
	}

	/** A string as a number, and {@code null} if it is none. */
	private Integer number(String text) {
		try {
			// Integer.valueOf also accepts a leading + or -, so "-1" is a number and fails the
			// range checks. A value too large for an int throws and is treated as a name.
			return Integer.valueOf(text.trim());
		} catch (NumberFormatException ignored) {
			return null;
		}
	}

	/** A message plus the deny sound. */
	private void deny(Player player, String path) {
		deny(player, path, Map.of());
	}

	/** A message with placeholders plus the deny sound. */
	private void deny(Player player, String path, Map<String, String> inputs) {
		message(player, path, inputs);
		sounds.play(player, "deny");
	}
}
