/*
 * Converts loosely typed stored values into strings, booleans, longs and ints. flag and both
 * integer overloads first render the value through text, so any type other than String, Number or
 * Boolean falls to the default.
 */
package com.talverex.app.util;

/** Lenient coercion of stored preference values, falling back to the given defaults. */
public final class PreferenceValue {
    private PreferenceValue() {}

    public static String text(Object value, String fallback) {
        return value instanceof String || value instanceof Number || value instanceof Boolean
                ? String.valueOf(value) : fallback;
    }

    public static boolean flag(Object value, boolean fallback) {
        if (value instanceof Boolean) return (Boolean) value;
        // Text is trimmed first, so " TRUE " counts as true, while "yes" or blank returns
        // fallback.
        String normalized = text(value, "").trim();
        if ("true".equalsIgnoreCase(normalized) || "1".equals(normalized)) return true;
        if ("false".equalsIgnoreCase(normalized) || "0".equals(normalized)) return false;
        return fallback;
    }

    public static long integer(Object value, long fallback) {
        // A Double such as 3.0 renders as "3.0", fails parsing and gives fallback.
        try { return Long.parseLong(text(value, "").trim()); }
        catch (NumberFormatException e) { return fallback; }
    }

    public static int integer(Object value, int fallback) {
        long parsed = integer(value, (long) fallback);
        // Out-of-range values such as 3000000000 return fallback instead of wrapping.
        return parsed < Integer.MIN_VALUE || parsed > Integer.MAX_VALUE ? fallback : (int) parsed;
    }
}
