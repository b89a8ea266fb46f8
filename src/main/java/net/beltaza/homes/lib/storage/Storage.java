package net.beltaza.homes.lib.storage;

import java.util.Map;

/**
 * Ein Speicher fuer Eintraege mit flachen Feldern, je Namensraum.
 *
 * <p>Written from one writer thread, read on the main thread.</p>
 */
public interface Storage {

    /** Alle Eintraege: Schluessel -> (Feld -> Wert). */
    Map<String, Map<String, String>> readAll(String namespace);

    /** Ersetzt den Eintrag {@code key} durch diese Felder. */
    void write(String namespace, String key, Map<String, String> fields);

    void delete(String namespace, String key);

    /** Bringt alles Geschriebene auf die Platte; wirft eine RuntimeException, wenn das scheitert. */
    void flush();

    void close();
}
