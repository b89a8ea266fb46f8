package net.beltaza.homes.lib.text;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

/** Platzhalter und Farbcodes ({@code &a}, {@code &#rrggbb}) fuer alles, was ein Spieler liest. */
public final class Text {

    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");

    private Text() {
    }

    /** Setzt jedes {@code %key%} der Map ein. */
    public static String apply(String text, Map<String, String> vars) {
        if (text == null) return "";
        for (Map.Entry<String, String> v : vars.entrySet()) {
            text = text.replace("%" + v.getKey() + "%", v.getValue());
        }
        return text;
    }

    /** Die &-Codes als Farben einer Chatzeile. */
    public static String chat(String text) {
        if (text == null) return "";
        // The hex form goes first: "&#" is no code of its own.
        final Matcher m = HEX.matcher(text);
        final StringBuilder out = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(out, Matcher.quoteReplacement(ChatColor.of("#" + m.group(1)).toString()));
        }
        m.appendTail(out);
        return ChatColor.translateAlternateColorCodes('&', out.toString());
    }

    /** Dasselbe fuer Item-Namen und Lore-Zeilen. */
    public static String item(String text) {
        return chat(text);
    }

    /** Der reine Text ohne Codes, fuer das Log. */
    public static String strip(String text) {
        return ChatColor.stripColor(chat(text));
    }

    /**
     * Eine Chatzeile, die beim Klick {@code command} ausfuehrt und, wenn {@code hover} nicht
     * {@code null} ist, diesen Text zeigt.
     */
    public static void sendClickable(Player player, String text, String command, String hover) {
        final BaseComponent zeile = TextComponent.fromLegacy(chat(text));
        zeile.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));
        if (hover != null) {
            zeile.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new net.md_5.bungee.api.chat.hover.content.Text(chat(hover))));
        }
        player.spigot().sendMessage(zeile);
    }
}
