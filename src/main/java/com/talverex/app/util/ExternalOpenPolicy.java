/*
 * Sorts a URL string into SAFE, CONFIRM or FORBIDDEN by its scheme, with http(s) also needing a
 * non-empty host. Anything null, empty, containing NUL, or failing to parse is FORBIDDEN.
 */
package com.talverex.app.util;

import java.net.URI;
import java.util.Locale;

/** Classifies external URLs as safe to open, needing confirmation, or forbidden. */
public final class ExternalOpenPolicy {

    public enum Kind { SAFE, CONFIRM, FORBIDDEN }

    private ExternalOpenPolicy() {}

    public static Kind classify(String raw) {
        if (raw == null || raw.isEmpty() || raw.indexOf('\000') >= 0) return Kind.FORBIDDEN;
        try {
            // URI.create throws IllegalArgumentException on malformed input, which the catch turns
            // into FORBIDDEN.
            URI uri = URI.create(raw);
            String scheme = uri.getScheme();
            if (scheme == null || !scheme.matches("(?i)[a-z][a-z0-9+.-]*")) return Kind.FORBIDDEN;
            String lower = scheme.toLowerCase(Locale.ROOT);
            switch (lower) {
                case "http", "https" -> {
                    return uri.getHost() == null || uri.getHost().isEmpty()
                            ? Kind.FORBIDDEN : Kind.SAFE;
                }
                case "geo" -> { return Kind.SAFE; }
                case "tel", "mailto", "market" -> { return Kind.CONFIRM; }
                default -> { return Kind.FORBIDDEN; }
            }
        } catch (RuntimeException invalid) {
            return Kind.FORBIDDEN;
        }
    }

    public static boolean requiresConfirmation(String raw) {
        // True only for tel, mailto and market.
        return classify(raw) == Kind.CONFIRM;
    }
}
