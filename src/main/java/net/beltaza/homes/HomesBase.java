package net.beltaza.homes;

import java.util.Map;

import net.beltaza.homes.lib.SKModule;
import net.beltaza.homes.lib.config.ConfigFile;
import net.beltaza.homes.lib.platform.Startup;
import net.beltaza.homes.lib.text.Text;

import org.bukkit.command.CommandSender;

/**
 * Grundgerüst des Plugins: lädt {@code settings.yml}, startet über {@link #start()} und
 * verschickt Meldungen aus dem Abschnitt {@code messages}.
 */
public abstract class HomesBase extends SKModule {

    private ConfigFile config;

    /** Das eigentliche Starten. Eine Exception hier schaltet das Plugin wieder ab. */
    protected abstract void start() throws Exception;

    /** Das eigentliche Herunterfahren; standardmäßig leer. */
    protected void stop() {}

    @Override
    public final void onEnable() {
        // Settings are loaded before start(), so start() and every message can already use them.
        config = new ConfigFile(this, "settings.yml").load(true);

        try {
            start();
            // The startup notice is sent only after start() returned without an exception.
            Startup.melde(this);
        } catch (Exception e) {
            // Any exception from start() is logged along with the path of the settings file for
            // the current language, and then the plugin disables itself.
            getLogger().severe("Startup failed - check plugins/" + getName()
                    + "/lang/" + ConfigFile.language(this)
                    + "/settings.yml");
            e.printStackTrace();
            disableSelf();
        }
    }

    @Override
    public final void onDisable() {
        stop();
    }

    protected ConfigFile config() {
        return config;
    }

    /** Meldung {@code messages.<key>} mit dem Präfix {@code prefix}. */
    public void message(CommandSender to, String key, Map<String, String> vars) {
        // A missing prefix counts as an empty one.
        sende(to, config.yaml().getString("prefix", ""), key, vars);
    }

    public void message(CommandSender to, String key) {
        message(to, key, Map.of());
    }

    /** Meldung {@code messages.<key>} mit dem Präfix {@code teleport-prefix}. */
    protected void teleportMessage(CommandSender to, String key, Map<String, String> vars) {
        sende(to, config.yaml().getString("teleport-prefix", ""), key, vars);
    }

    /* Eine leere oder fehlende Meldung wird nicht verschickt. */
    private void sende(CommandSender to, String prefix, String key, Map<String, String> vars) {
        final String text = config.yaml().getString("messages." + key, "");
        // A null recipient or an empty or missing message sends nothing, so a prefix is never sent
        // on its own.
        if (to == null || text == null || text.isEmpty()) return;

        // The prefix is joined before placeholders are applied, so placeholders inside the prefix
        // are replaced as well.
        to.sendMessage(Text.chat(Text.apply((prefix == null ? "" : prefix) + text, vars)));
    }
}
