/*
 * Decides where the app opens, Main or Web, from a stored preference and launch conditions. It
 * also decides notification targets, the bridge state JSON and admission of an activation. Every
 * unknown preference is treated as Main.
 */
package com.talverex.app.util;

/** Pure decisions about the app's entry target. */
public final class EntryTarget {
    public static final String MAIN = "main";
    public static final String WEB = "web";

    /** Immutable launch inputs. */
    public record Launch(String preference, boolean launcherIntent, boolean restoredState,
                         boolean pendingInstallLink, boolean firstRunStart,
                         boolean startupRecoveryRequested, boolean appEntry,
                         boolean lastForegroundWeb) {
        /**
         * The older six-argument form sets appEntry and lastForegroundWeb to false, so a restored
         * launch from it never opens Web directly.
         */
        public Launch(String preference, boolean launcherIntent, boolean restoredState,
                      boolean pendingInstallLink, boolean firstRunStart,
                      boolean startupRecoveryRequested) {
            this(preference, launcherIntent, restoredState, pendingInstallLink,
                    firstRunStart, startupRecoveryRequested, false, false);
        }
    }

    private EntryTarget() {}

    /** Unknown or missing stored preferences map to Main. */
    public static String normalize(String target) {
        // The comparison is case-sensitive: "Web", "" and null all give "main".
        return WEB.equals(target) ? WEB : MAIN;
    }

    public static boolean valid(String target) {
        // Unlike normalize, this rejects unknown values instead of mapping them to Main.
        return MAIN.equals(target) || WEB.equals(target);
    }

    /** Whether this launch should open Web directly. */
    public static boolean directWeb(Launch launch) {
        // A pending install link, first run or recovery request always keeps the launch on Main,
        // even when Web is preferred.
        if (launch == null || !WEB.equals(normalize(launch.preference()))
                || launch.pendingInstallLink() || launch.firstRunStart()
                || launch.startupRecoveryRequested()) {
            return false;
        }
        // A restored launch follows where the user last was in the foreground and ignores the
        // launcher intent.
        if (launch.restoredState()) return launch.lastForegroundWeb();
        // Only a launcher intent or an in-app entry opens Web directly.
        return launch.launcherIntent() || launch.appEntry();
    }

    public static boolean notificationWeb(String storedTarget, boolean running,
                                          boolean webActive) {
        // This is true only while running and while Web is not already active, so an open Web
        // screen is not targeted again.
        return running && !webActive && WEB.equals(normalize(storedTarget));
    }

    public static String bridgeState(String storedTarget) {
        // Because normalize yields only "main" or "web", the result is always one of two fixed
        // JSON strings and needs no escaping.
        return "{\"target\":\"" + normalize(storedTarget)
                + "\",\"options\":[\"main\",\"web\"]}";
    }

    /** True only for an explicit activation with no blocking condition. */
    public static boolean admitted(boolean explicitActivation, boolean invalidTarget,
                                   boolean installing, boolean adapterRestoring,
                                   boolean updateCheckInProgress) {
        // Any one blocking flag is enough to refuse, even for an explicit activation.
        return explicitActivation && !invalidTarget && !installing
                && !adapterRestoring && !updateCheckInProgress;
    }
}
