package com.talverex.app.util;

/** Action-specific recovery exit: selecting a new data home, isolating plugin journals, or
 *  falling back to diagnostics. Pure, no Android. */
public final class MaintenanceExitPolicy {
    /** Runtime domain reported by plugin install journals. */
    public static final String PLUGIN_DOMAIN = "plugin-install";

    private MaintenanceExitPolicy() {
    }

    /** A contract code with this prefix means the data home itself is the problem. */
    public static boolean dataLocation(String code) {
        return code != null && code.startsWith("DATA_LOCATION_");
    }

    public enum Exit {
        ISOLATE_PLUGIN_JOURNALS, SELECT_DATA_HOME, DIAGNOSTICS
    }

    /** SELECT_DATA_HOME for a data-location contract code; ISOLATE only when the runtime domain is
     *  the plugin domain and the journal is affirmatively a plugin journal; DIAGNOSTICS otherwise. */
    public static Exit exit(String contractCode, String runtimeDomain, boolean runtimeIsPluginJournal) {
        // Checked first, so a DATA_LOCATION_ code yields SELECT_DATA_HOME even when the runtime is
        // a plugin journal.
        if (dataLocation(contractCode)) {
            return Exit.SELECT_DATA_HOME;
        }
        // Both conditions must hold: a plugin domain without the journal flag falls through to
        // DIAGNOSTICS. The constant-first equals accepts a null domain.
        if (PLUGIN_DOMAIN.equals(runtimeDomain) && runtimeIsPluginJournal) {
            return Exit.ISOLATE_PLUGIN_JOURNALS;
        }
        return Exit.DIAGNOSTICS;
    }
}
