package com.talverex.app.util;

/** Strict parsing of screen-history query parameters. */
public final class ScreenActivityQuery {
    public static final int DEFAULT_LIMIT = 20;
    public static final int MAX_LIMIT = 100;
    /**
     * 2^53 - 1, the largest integer a double holds exactly, so the cursor survives a round trip
     * through a JSON number.
     */
    public static final long MAX_SINCE = 9_007_199_254_740_991L;

    private ScreenActivityQuery() {}

    public record Parsed(long since, int limit) {}

    public static Parsed parse(String sinceValue, String limitValue) {
        return new Parsed(parseSince(sinceValue), parseLimit(limitValue));
    }

    private static long parseSince(String value) {
        String text = value == null ? "" : value.trim();
        if (text.isEmpty()) return 0L;
        // Signs, inner spaces and decimals are rejected. Nineteen digits can still exceed
        // Long.MAX_VALUE, which parseLong reports as NumberFormatException, mapped to the same
        // code.
        if (!text.matches("[0-9]{1,19}")) {
            throw invalid("SCREEN_HISTORY_INVALID_SINCE");
        }
        try {
            long parsed = Long.parseLong(text);
            if (parsed > MAX_SINCE) throw invalid("SCREEN_HISTORY_INVALID_SINCE");
            return parsed;
        } catch (NumberFormatException e) {
            throw invalid("SCREEN_HISTORY_INVALID_SINCE");
        }
    }

    private static int parseLimit(String value) {
        String text = value == null ? "" : value.trim();
        if (text.isEmpty()) return DEFAULT_LIMIT;
        // Three digits cannot overflow an int. "0" passes the pattern but is rejected by the range
        // check below.
        if (!text.matches("[0-9]{1,3}")) {
            throw invalid("SCREEN_HISTORY_INVALID_LIMIT");
        }
        int parsed;
        try {
            parsed = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw invalid("SCREEN_HISTORY_INVALID_LIMIT");
        }
        if (parsed < 1 || parsed > MAX_LIMIT) {
            throw invalid("SCREEN_HISTORY_INVALID_LIMIT");
        }
        return parsed;
    }

    private static IllegalArgumentException invalid(String code) {
        return new IllegalArgumentException(code);
    }
}
