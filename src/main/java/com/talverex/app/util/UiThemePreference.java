package com.talverex.app.util;

/** Stored appearance choices: follow the system, or a fixed light or dark mode. */
public final class UiThemePreference {
    public static final String[] ORDER = {"system", "light", "dark"};

    private UiThemePreference() {
    }

    /** Whether moving from current to pending switches between the light and dark colour sets. */
    public static boolean changesAppearance(String current, String pending, boolean systemDark) {
        return dark(current, systemDark) != dark(pending, systemDark);
    }

    private static boolean dark(String preference, boolean systemDark) {
        return "dark".equals(preference) || (!"light".equals(preference) && systemDark);
    }
}
