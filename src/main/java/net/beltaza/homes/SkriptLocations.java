package net.beltaza.homes;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a Skript location stored as a hex encoded serialized value.
 *
 * <p>Every field is extracted with its own pattern. Doubles are 8 bytes,
 * floats 4 bytes, both as raw bits in hex. The world name follows its marker
 * as a length byte and then its characters, all in hex.</p>
 */
final class SkriptLocations {

    /** A location read from a Skript value. */
    record Spot(String world, double x, double y, double z, float yaw, float pitch) {}

    private static final Pattern WORLD = Pattern.compile("810468616d65|81046e616d6520(80([0-9a-f]{2}))");
    private static final Pattern X = Pattern.compile("017809([0-9a-f]{16})");
    private static final Pattern Y = Pattern.compile("017909([0-9a-f]{16})");
    private static final Pattern Z = Pattern.compile("017a09([0-9a-f]{16})");
    private static final Pattern PITCH = Pattern.compile("05706974636808([0-9a-f]{8})");
    private static final Pattern YAW = Pattern.compile("0379617708([0-9a-f]{8})");

    private SkriptLocations() {}

    static Spot parse(String raw) {
        // The patterns are written in lowercase hex, so lowercasing lets uppercase input match
        // too.
        String hex = raw.toLowerCase(Locale.ROOT);

        Double x = readDouble(X, hex);
        Double y = readDouble(Y, hex);
        Double z = readDouble(Z, hex);
        // All three coordinates are required. Yaw and pitch are optional and default to 0.
        if (x == null || y == null || z == null) return null;

        Float yaw = readFloat(YAW, hex);
        Float pitch = readFloat(PITCH, hex);

        String world = readWorld(hex);
        if (world == null) return null;

        return new Spot(world, x, y, z,
                yaw == null ? 0f : yaw, pitch == null ? 0f : pitch);
    }

    /** The world name: one hex length byte after the marker, then one hex byte per character. */
    private static String readWorld(String hex) {
        // indexOf finds the first occurrence of the marker only.
        String marker = "81046e616d652080";
        int begin = hex.indexOf(marker);
        if (begin < 0) return null;
        int p = begin + marker.length();
        // Two hex digits are needed for the length byte.
        if (p + 2 > hex.length()) return null;

        int len;
        try {
            len = Integer.parseInt(hex.substring(p, p + 2), 16);
        } catch (NumberFormatException ex) {
            return null;
        }
        p += 2;
        // A zero length or a truncated name gives null. A length byte of "05" needs 10 more hex
        // digits.
        if (len <= 0 || p + len * 2 > hex.length()) return null;

        StringBuilder name = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            // Each byte becomes one char, so only characters up to 0xFF come through unchanged.
            name.append((char) Integer.parseInt(hex.substring(p + i * 2, p + i * 2 + 2), 16));
        }
        return name.toString();
    }

    private static Double readDouble(Pattern pattern, String hex) {
        Matcher m = pattern.matcher(hex);
        if (!m.find()) return null;
        // parseUnsignedLong is needed because 16 hex digits with the top bit set exceed
        // Long.MAX_VALUE, where parseLong would throw.
        return Double.longBitsToDouble(Long.parseUnsignedLong(m.group(1), 16));
    }

    private static Float readFloat(Pattern pattern, String hex) {
        Matcher m = pattern.matcher(hex);
        if (!m.find()) return null;
        // Eight hex digits can exceed the int range, so they are parsed as a long and cast, which
        // keeps the low 32 bits.
        return Float.intBitsToFloat((int) Long.parseUnsignedLong(m.group(1), 16));
    }
}
