/*
 * Restricts theme names to the five registered palettes and compares names after normalizing them.
 * Unknown or null names become STANDARD.
 */
package com.talverex.app.util;

public final class UiThemePalette {
    public static final String STANDARD = "standard";
    public static final String AURORA = "aurora";
    public static final String SAKURA = "sakura";
    public static final String CYBER = "cyber";
    public static final String AMBER = "amber";

    public static final String[] REGISTERED = {STANDARD, AURORA, SAKURA, CYBER, AMBER};

    private UiThemePalette() {
    }

    public static String normalize(String value) {
        // name.equals(null) is false, so a null value falls through to STANDARD.
        for (String name : REGISTERED) if (name.equals(value)) return name;
        return STANDARD;
    }

    public static boolean selectable() {
        return REGISTERED.length > 1;
    }

    public static boolean needsOverlay(String value) {
        return !STANDARD.equals(normalize(value));
    }

    /**
     * Example: "foo" and "standard" both normalize to STANDARD, so the result is not stale.
     */
    public static boolean stale(String loaded, String active) {
        return !normalize(loaded).equals(normalize(active));
    }
}
