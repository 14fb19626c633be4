/*
 * Decides the local web server port mode, "auto" or "fixed", and the port number to request. mode
 * interprets a stored setting and falls back to the stored fixed port only when no mode was saved.
 * requested turns a mode and port into the number to ask for, where 0 means auto. fixedImport
 * parses an imported value and validates it through requested. Bad input raises
 * IllegalArgumentException with a short code message.
 */
package com.talverex.app.util;

/** Validates the user-selected local Web server port policy. */
public final class WebPortSettings {
    public static final String AUTO = "auto";
    public static final String FIXED = "fixed";

    private WebPortSettings() {}

    /** Reads persisted mode without accepting reserved or out-of-range fixed ports. */
    public static String mode(String stored, String fixedPort) {
        if (AUTO.equals(stored) || FIXED.equals(stored)) {
            return stored;
        }
        // An unrecognised non-null mode becomes auto without looking at the port; only a null mode
        // infers the mode from fixedPort.
        if (stored != null) {
            return AUTO;
        }
        try {
            // A null or blank port parses "" and throws, so it yields auto; "8080" yields fixed
            // unless WebPortPolicy.reserved(8080) is true.
            int port = Integer.parseInt(fixedPort == null ? "" : fixedPort.trim());
            return port > 0 && port <= 65_535 && port != 3080 && !WebPortPolicy.reserved(port)
                    ? FIXED : AUTO;
        } catch (NumberFormatException ignored) {
            return AUTO;
        }
    }

    public static String requireMode(String mode) {
        // The match is case-sensitive, so "AUTO" is rejected.
        if (!AUTO.equals(mode) && !FIXED.equals(mode)) {
            throw new IllegalArgumentException("WEB_PORT_MODE");
        }
        return mode;
    }

    public static int requested(String mode, int fixedPort) {
        requireMode(mode);
        // Auto returns 0 without checking fixedPort at all.
        if (AUTO.equals(mode)) {
            return 0;
        }
        if (fixedPort < 1 || fixedPort > 65_535 || WebPortPolicy.reserved(fixedPort)) {
            throw new IllegalArgumentException("WEB_FIXED_PORT");
        }
        return fixedPort;
    }

    /** Import implicitly requires fixed mode, so valid configs deterministically become fixed. */
    public static int fixedImport(Object value) {
        // A non-String such as the Integer 8080 is rejected even when its value would be a valid
        // port.
        if (!(value instanceof String)) {
            throw new IllegalArgumentException("WEB_FIXED_PORT");
        }
        try {
            // Trimming accepts " 8443 ". The range check is left to requested, and a parse failure
            // is rethrown with the same code, keeping its cause.
            return requested(FIXED, Integer.parseInt(((String) value).trim()));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("WEB_FIXED_PORT", e);
        }
    }
}
