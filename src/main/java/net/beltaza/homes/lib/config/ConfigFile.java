package net.beltaza.homes.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * A plugin data file, kept up to date without ever touching the owner's values.
 *
 * <p>The whole tree is merged: anything the user has set wins, everything else
 * is inserted from the packaged defaults together with its comment block.</p>
 *
 * <p>Layout:</p>
 * <pre>
 *   plugins/&lt;Plugin&gt;/
 *       config.yml          ← only the language (and menu toggles)
 *       lang/&lt;CODE&gt;/        ← language dependent files
 *       ...                 ← shared files, independent of the language
 * </pre>
 */
public class ConfigFile {

    /** The language used when none is set. */
    public static final String DEFAULT_LANGUAGE = "EN";

    private static final String TOGGLE = "config.yml";

    /**
     * Keyed by plugin name and never cleared here, so a changed language takes effect only once
     * this class is loaded afresh.
     */
    private static final Map<String, String> LANGUAGES = new ConcurrentHashMap<>();

    /**
     * Keys are "plugin/path", so each stale old file is warned about once.
     */
    private static final Set<String> SCHON_GEMELDET = ConcurrentHashMap.newKeySet();

    private final Plugin plugin;
    private final String path;
    private final String realPath;
    private final File file;
    private boolean kaputt;
    private YamlConfiguration config;

    /** Eine sprachabhaengige Datei ("lang/<CODE>/..."). */
    public ConfigFile(Plugin plugin, String path) {
        this(plugin, path, true);
    }

    private ConfigFile(Plugin plugin, String path, boolean localized) {
        this.plugin = plugin;
        this.path = path;
        // A localized path becomes, for example, "lang/DE/messages.yml". A shared one keeps its
        // path unchanged.
        this.realPath = localized ? "lang/" + language(plugin) + "/" + path : path;
        this.file = new File(plugin.getDataFolder(), realPath);
    }

    /**
     * Eine Datei, die unabhaengig von der Sprache direkt unter ihrem Pfad im
     * Plugin-Ordner liegt.
     */
    public static ConfigFile shared(Plugin plugin, String path) {
        return new ConfigFile(plugin, path, false);
    }

    // ===== Sprache =====

    /** The code this plugin runs in. Read once, from {@code config.yml}. */
    public static String language(Plugin plugin) {
        // computeIfAbsent runs liesSprache at most once per plugin name, even with concurrent
        // callers.
        return LANGUAGES.computeIfAbsent(plugin.getName(), n -> liesSprache(plugin));
    }

    private static String liesSprache(Plugin plugin) {
        File toggle = new File(plugin.getDataFolder(), TOGGLE);

        // An existing config.yml is never rewritten here. Migration and defaults apply only when
        // it is absent.
        if (!toggle.exists()) {
            // The folder must exist before saveResource or writeString can create the file.
            plugin.getDataFolder().mkdirs();

            // Eine Sprachwahl aus dem alten settings.yml uebernehmen.
            String uebernommen = alteSprache(plugin);

            // A config.yml bundled with the plugin is preferred over the generated default.
            if (vorhanden(plugin, TOGGLE)) {
                plugin.saveResource(TOGGLE, false);
                // The language can only be patched in after the file exists with its default text.
                if (uebernommen != null) setzeSprache(plugin, toggle, uebernommen);
            } else {
                // Das Plugin liefert keine eigene config.yml mit; eine
                // Standarddatei schreiben.
                schreibeStandardToggle(plugin, toggle);
                if (uebernommen != null) setzeSprache(plugin, toggle, uebernommen);
            }
        }

        // If writing failed, the missing file loads as empty and the language falls back to EN.
        String lang = YamlConfiguration.loadConfiguration(toggle).getString("language", DEFAULT_LANGUAGE);
        // Normalised so that " de " becomes "DE". A blank value means EN.
        return lang == null || lang.isBlank() ? DEFAULT_LANGUAGE : lang.trim().toUpperCase(Locale.ROOT);
    }

    /** Die Sprache aus dem alten settings.yml, falls nicht EN. */
    private static String alteSprache(Plugin plugin) {
        File alt = new File(plugin.getDataFolder(), "settings.yml");
        if (!alt.isFile()) return null;

        String lang = YamlConfiguration.loadConfiguration(alt).getString("language");
        if (lang == null || lang.isBlank()) return null;

        lang = lang.trim().toUpperCase(Locale.ROOT);
        // EN gives null because a fresh file already says EN.
        return lang.equals(DEFAULT_LANGUAGE) ? null : lang;
    }

    /** Traegt die Sprache in eine gerade angelegte config.yml ein. */
    private static void setzeSprache(Plugin plugin, File toggle, String lang) {
        try {
            String inhalt = Files.readString(toggle.toPath(), StandardCharsets.UTF_8);
            // Plain text replacement keeps the file's comments intact. Every exact occurrence of
            // the line is replaced.
            inhalt = inhalt.replace("language: " + DEFAULT_LANGUAGE, "language: " + lang);
            Files.writeString(toggle.toPath(), inhalt, StandardCharsets.UTF_8);
            plugin.getLogger().info("Carried your old language setting (" + lang + ") over into config.yml.");
        } catch (IOException e) {
            plugin.getLogger().warning("Could not carry the old language setting over: " + e
                    + " - set language: " + lang + " in config.yml yourself.");
        }
    }

    /** Standard-config.yml fuer Plugins, die ohne eigene config.yml ausgeliefert werden. */
    private static void schreibeStandardToggle(Plugin plugin, File toggle) {
        // Must contain "language: EN" literally so setzeSprache can replace it.
        String y = "# =====================================================================\n" +
                   "#  Language / Sprache\n" +
                   "# =====================================================================\n" +
                   "#  EN  everything this plugin writes, and every comment in its config\n" +
                   "#      files, is English.  ->  lang/EN/\n" +
                   "#  DE  alles, was dieses Plugin schreibt, und jeder Kommentar in seinen\n" +
                   "#      Konfigurationsdateien ist deutsch.  ->  lang/DE/\n" +
                   "#\n" +
                   "#  Change this BEFORE you configure anything. Switching later creates\n" +
                   "#  the other folder from scratch - your settings do not move across.\n" +
                   "#\n" +
                   "#  Stelle das um, BEVOR du etwas einrichtest. Ein spaeterer Wechsel legt\n" +
                   "#  den anderen Ordner neu an - deine Einstellungen wandern nicht mit.\n" +
                   "# =====================================================================\n" +
                   "language: " + DEFAULT_LANGUAGE + "\n" +
                   "\n" +
                   "# =====================================================================\n" +
                   "#  Menus / Menues\n" +
                   "# =====================================================================\n" +
                   "menus:\n" +
                   "  #  Hand every menu name, lore line and title to PlaceholderAPI once\n" +
                   "  #  our own %placeholders% are filled in. That is what makes another\n" +
                   "  #  plugin's values - %nexo_ruby%, %vault_eco_balance%,\n" +
                   "  #  %luckperms_prefix% - work in any menu file of this plugin.\n" +
                   "  #  Needs PlaceholderAPI installed; without it this does nothing.\n" +
                   "  #  Costs nothing on lines that hold no percent sign.\n" +
                   "  #\n" +
                   "  #  Uebergibt jeden Menuenamen, jede Lorezeile und jeden Titel an\n" +
                   "  #  PlaceholderAPI, nachdem unsere eigenen %Platzhalter% eingesetzt\n" +
                   "  #  sind. Damit funktionieren fremde Werte in jeder Menuedatei\n" +
                   "  #  dieses Plugins. Ohne PlaceholderAPI passiert nichts.\n" +
                   "  placeholderapi: true\n";
        try {
            Files.writeString(toggle.toPath(), y, StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().warning("config.yml liess sich nicht anlegen: " + e + " - ich bleibe auf EN.");
        }
    }

    // ===== Laden & Mergen =====

    /**
     * Abschnitte, deren Inhalt der Nutzer selbst anlegt. Darunter werden keine
     * Defaults nachgezogen, sobald der Nutzer dort etwas eingetragen hat.
     */
    private String[] eigeneAbschnitte = new String[0];

    /** Wie load(boolean), mit den Abschnitten, die dem Nutzer gehoeren. */
    public ConfigFile load(boolean merge, String... eigeneAbschnitte) {
        // Null becomes an empty array. The roots stay on this instance for any later load(merge)
        // call.
        this.eigeneAbschnitte = eigeneAbschnitte == null ? new String[0] : eigeneAbschnitte;
        return load(merge);
    }

    /** Liegt {@code key} unter einem der eigenen Abschnitte? */
    private static boolean gehoertDemKaeufer(String key, Set<String> eigene) {
        for (String root : eigene) {
            // The dot stops "homes" from matching a key like "homesettings".
            if (key.equals(root) || key.startsWith(root + ".")) return true;
        }
        return false;
    }

    /** Dateien, fuer die nachgezogene Optionen schon gemeldet und gespeichert wurden. */
    private static final Set<String> SCHON_GESCHRIEBEN = ConcurrentHashMap.newKeySet();

    /** Hat der Nutzer hier schon einen eigenen Block stehen? */
    private boolean istBelegt(String root) {
        if (!config.contains(root)) return false;
        // Ein leerer Abschnitt zaehlt nicht.
        ConfigurationSection s = config.getConfigurationSection(root);
        // A null section means the root holds a plain value, which counts as occupied. A section
        // counts only if it has at least one key.
        return s == null || !s.getKeys(false).isEmpty();
    }

    /** Die eigenen Abschnitte, unter denen der Nutzer etwas eingetragen hat. */
    private Set<String> vorhandeneEigeneAbschnitte() {
        Set<String> gefuellt = new HashSet<>();
        for (String root : eigeneAbschnitte) {
            if (istBelegt(root)) gefuellt.add(root);
        }
        return gefuellt;
    }

    public ConfigFile load(boolean merge) {
        // Runs first so that a moved file is loaded instead of a fresh copy from the template.
        holeAlteDatei();

        if (!file.exists()) {
            file.getParentFile().mkdirs();
            String source = quelle();
            // With no template anywhere the file stays absent, and an empty config is used.
            if (source != null) schreibe(source);
        }

        config = new YamlConfiguration();
        // Each load judges the file afresh, so a fixed file merges and saves again.
        kaputt = false;
        try {
            // isFile, because the file may still not exist when no template was found.
            if (file.isFile()) config.load(file);
        } catch (InvalidConfigurationException e) {
            // Being broken blocks both merging and every save until the next load.
            kaputt = true;
            plugin.getLogger().severe(realPath + " has a YAML error and was NOT loaded:");
            plugin.getLogger().severe("  " + e.getMessage());
            plugin.getLogger().severe("Your file is left untouched - the defaults are NOT "
                    + "written over it. Fix the error and reload.");
            // Mit den Defaults im Speicher weitermachen, die Datei aber nie
            // ueberschreiben.
            String source = quelle();
            if (source != null) {
                // The template is loaded into memory so that lookups still find values while the
                // user's file stays untouched.
                try (InputStream in = plugin.getResource(source)) {
                    if (in != null) {
                        config.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    }
                } catch (IOException | InvalidConfigurationException ignore) {}
            }
        } catch (IOException e) {
            // A read failure also counts as broken, so save() never overwrites the unread file.
            kaputt = true;
            plugin.getLogger().severe("Could not read " + realPath + ": " + e);
        }

        // Die Defaults nur nachziehen, wenn die eigene Datei gelesen werden konnte.
        if (merge && !kaputt) {
            ergaenze();
        }
        return this;
    }

    /** Die Vorlage: die sprachabhaengige Datei, sonst die englische, sonst die ohne Sprachordner. */
    private String quelle() {
        // Lookup order: the chosen language, then EN, then the path without a language folder.
        if (vorhanden(plugin, realPath)) return realPath;
        // Fehlt die gewaehlte Sprache im Plugin, auf EN ausweichen.
        String en = "lang/" + DEFAULT_LANGUAGE + "/" + path;
        // When the language is EN the paths are equal, so no fallback warning is logged.
        if (!realPath.equals(en) && vorhanden(plugin, en)) {
            // Einmal pro Sprache und Plugin melden.
            String gemeldet = plugin.getName() + "/" + language(plugin);
            // Keyed by plugin and language, so several files missing a translation warn only once.
            if (gewarnt.add(gemeldet)) {
                plugin.getLogger().warning("No " + language(plugin) + " translation shipped with "
                        + "this plugin - using English. Set language: " + DEFAULT_LANGUAGE
                        + " in config.yml to silence this.");
            }
            return en;
        }
        return vorhanden(plugin, path) ? path : null;
    }

    /** Liegt {@code source} im Plugin? Der Stream wird gleich wieder geschlossen. */
    private static boolean vorhanden(Plugin plugin, String source) {
        try (InputStream in = plugin.getResource(source)) {
            return in != null;
        } catch (IOException e) {
            // Only closing failed, so the resource is there.
            return true;
        }
    }

    private static final Set<String> gewarnt = ConcurrentHashMap.newKeySet();

    private void schreibe(String source) {
        if (source.equals(realPath)) {
            // saveResource with false leaves an existing file in place.
            plugin.saveResource(realPath, false);
            return;
        }
        // Eine andere Vorlage an den Zielort kopieren.
        try (InputStream in = plugin.getResource(source)) {
            // From load() the target never exists yet. The option only lets the copy overwrite.
            if (in != null) Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            plugin.getLogger().warning(realPath + " liess sich nicht anlegen: " + e);
        }
    }

    /** Fehlende Keys (mit Kommentaren) an die bestehende Datei anfuegen. */
    private void ergaenze() {
        boolean geaendert = ergaenzeAus(quelle());

        // Auch aus der englischen Fassung nachziehen, falls einer Uebersetzung
        // Keys fehlen.
        String en = "lang/" + DEFAULT_LANGUAGE + "/" + path;
        if (!en.equals(quelle())) {
            // The |= keeps the flag true once any source has added a key.
            geaendert |= ergaenzeAus(en);
        }

        // Nur beim ersten Laden dieser Datei melden und speichern.
        boolean neu = SCHON_GESCHRIEBEN.add(plugin.getName() + "/" + realPath);
        if (geaendert && neu) {
            plugin.getLogger().info("Added new options to " + realPath + " (your values were kept).");
            save();
        }
    }

    /**
     * Zieht die Keys nach, die in der Datei fehlen und nicht unter einem
     * belegten eigenen Abschnitt des Nutzers liegen.
     */
    private boolean ergaenzeAus(String source) {
            if (source == null) return false;
            InputStream in = plugin.getResource(source);
            if (in == null) return false;
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(in, StandardCharsets.UTF_8));
            // Belegte eigene Abschnitte komplett ueberspringen.
            Set<String> eigene = vorhandeneEigeneAbschnitte();
            boolean geaendert = false;
            for (String key : defaults.getKeys(true)) {
                // An empty section in the defaults therefore never gets added.
                if (defaults.isConfigurationSection(key)) continue; // Abschnitte entstehen mit ihren Blaettern
                if (config.contains(key)) continue;                  // Wert des Nutzers bleibt
                if (gehoertDemKaeufer(key, eigene)) continue;   // seine Daten, keine Option

                config.set(key, defaults.get(key));
                // Each added key carries its comment block, so it appears documented in the saved
                // file.
                config.setComments(key, defaults.getComments(key));
                geaendert = true;
            }
        return geaendert;
    }

    /**
     * Eine Datei, die noch unter ihrem alten Pfad direkt im Plugin-Ordner liegt,
     * nach {@code lang/EN/} verschieben. Liegt dort schon eine, wird einmal
     * gewarnt, dass die alte Datei nicht mehr gelesen wird.
     */
    private void holeAlteDatei() {
        // Shared files have realPath equal to path, so there is nothing to move.
        if (realPath.equals(path)) return;            // sprachunabhaengige Datei
        File alt = new File(plugin.getDataFolder(), path);
        if (!alt.isFile()) return;                    // gibt es gar nicht

        // The target is always lang/EN, whatever language is active.
        File ziel = new File(plugin.getDataFolder(), "lang/EN/" + path);
        // An existing target wins. The old file stays in place and is reported only once.
        if (ziel.exists()) {
            if (SCHON_GEMELDET.add(plugin.getName() + "/" + path)) {
                plugin.getLogger().warning(path + " in the plugin folder is NOT read any more. "
                        + "Edit " + realPath + " instead - your changes there are ignored.");
            }
            return;
        }

        try {
            ziel.getParentFile().mkdirs();
            // ATOMIC_MOVE throws an IOException rather than copying when an atomic move is not
            // possible. The catch below then keeps the packaged defaults.
            Files.move(alt.toPath(), ziel.toPath(), StandardCopyOption.ATOMIC_MOVE);
            plugin.getLogger().info("Moved " + path + " to lang/EN/" + path
                    + " - that is where anything with text in it lives now.");

            // Bei einer anderen Sprache wurde die verschobene Datei nicht die aktive.
            if (!DEFAULT_LANGUAGE.equals(language(plugin))) {
                // The moved file sits under lang/EN, while the active file comes fresh from the
                // template.
                plugin.getLogger().warning("You run language: " + language(plugin) + ", so "
                        + realPath + " was created fresh from the plugin. Anything you had "
                        + "changed is kept in lang/EN/" + path + " - copy it across if you need it.");
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not move " + path + ": " + e
                    + " - starting from the packaged defaults.");
        }
    }

    /**
     * Der gemergte Baum. {@code load(...)} muss zuerst gelaufen sein.
     */
    public YamlConfiguration yaml() {
        // A null config means load() has not run.
        if (config == null) throw new IllegalStateException("load() zuerst aufrufen: " + realPath);
        return config;
    }

    /**
     * Speichert die Datei, ausser sie hat beim Laden einen YAML-Fehler gehabt.
     */
    public void save() {
        // kaputt is set only by load(), so a failed load blocks saves until this file is loaded
        // again successfully.
        if (kaputt) {
            // Die Datei des Nutzers nicht mit den Defaults ueberschreiben.
            plugin.getLogger().warning("Not writing " + realPath + " - it has a YAML error "
                    + "and your version would be lost.");
            return;
        }
        try {
            file.getParentFile().mkdirs();
            // Writes the merged tree, including the comments added by ergaenzeAus.
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Konnte " + realPath + " nicht schreiben: " + e);
        }
    }

    public File file() {
        return file;
    }

    /** Der Pfad ohne Sprachordner. */
    public String path() {
        return path;
    }

    public String realPath() {
        return realPath;
    }
}
