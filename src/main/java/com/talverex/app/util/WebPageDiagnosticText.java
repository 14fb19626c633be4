/*
 * Formats WebView lifecycle events as space-separated key=value strings for diagnostics. Free-text
 * inputs pass through reasonCode, which keeps a short code of lower-case letters, digits and
 * hyphens and otherwise substitutes "unknown". Action names pass through actionCode only as one of
 * three exact upper-case words. Numbers and flags are appended as given, except the two durations
 * in resume, which are clamped. All methods are static and keep no state.
 */
package com.talverex.app.util;

import java.util.Locale;

/** Builds compact WebView lifecycle fields without page data or arbitrary exception text. */
public final class WebPageDiagnosticText {
    private WebPageDiagnosticText() {}

    public static String engine(long pid, long generation) {
        return "pid=" + pid + " generation=" + generation;
    }

    public static String pageDestroy(String reason, boolean changingConfig,
            boolean finishing, long generation) {
        return "reason=" + reasonCode(reason) + " changingConfig=" + changingConfig
                + " finishing=" + finishing + " generation=" + generation;
    }

    /**
     * The action match is case-sensitive, so "attach" logs as UNKNOWN, while reason is lower-cased
     * first.
     */
    public static String keepAlive(String action, String reason, long generation, boolean ready) {
        return "action=" + actionCode(action)
                + " reason=" + reasonCode(reason)
                + " generation=" + generation
                + " ready=" + ready;
    }

    /** Keeps only sanitized codes and clamps elapsed values to fixed bounds. */
    public static String resume(String impl, String trigger, String visibility,
            String state, String probe, long elapsedMs, boolean reset, String stateAfter,
            long generation, long generationAfter, long hiddenMs,
            boolean inApp, boolean ready, long page) {
        // For example, an elapsedMs of 700000 logs as 600000, -5 logs as -1, and a hiddenMs above
        // 86400000 logs as 86400000.
        return "impl=" + reasonCode(impl)
                + " trigger=" + reasonCode(trigger)
                + " visibility=" + reasonCode(visibility)
                + " state=" + reasonCode(state)
                + " probe=" + reasonCode(probe)
                + " elapsedMs=" + clamp(elapsedMs, -1, 600000)
                + " reset=" + reset
                + " stateAfter=" + reasonCode(stateAfter)
                + " generation=" + generation
                + " generationAfter=" + generationAfter
                + " hiddenMs=" + clamp(hiddenMs, -1, 86400000)
                + " inApp=" + inApp
                + " ready=" + ready
                + " page=" + page;
    }

    private static long clamp(long value, long min, long max) {
        // This assumes min <= max; clamp(-5, -1, 600000) takes min(600000, -5) = -5, then max(-1,
        // -5) = -1.
        return Math.max(min, Math.min(max, value));
    }

    /** Emits only short lower-case codes of letters, digits and hyphens; anything else is "unknown". */
    public static String reasonCode(String value) {
        if (value == null) {
            return "unknown";
        }
        // Trimming comes before the length check, so surrounding spaces don't count. Locale.ROOT
        // keeps lower-casing independent of the device locale, so " Timeout " becomes "timeout".
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty() || normalized.length() > 24) {
            return "unknown";
        }
        for (int i = 0; i < normalized.length(); i++) {
            char ch = normalized.charAt(i);
            // The check runs on the lower-cased text, so upper-case ASCII input passes, but
            // "user_back" or "a.b" become unknown, as do non-ASCII letters.
            if ((ch < 'a' || ch > 'z') && (ch < '0' || ch > '9') && ch != '-') {
                return "unknown";
            }
        }
        return normalized;
    }

    static String actionCode(String action) {
        // No trimming or case folding is done, and a null action yields UNKNOWN because equals is
        // called on the literal.
        return "ATTACH".equals(action)
                || "DETACH".equals(action)
                || "RETIRE".equals(action)
                ? action : "UNKNOWN";
    }
}
