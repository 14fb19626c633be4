package com.talverex.app.util;

/** Version/health predicates for the runtime upgrade and maintenance state. */
public final class RuntimeUpgradeState {
    private RuntimeUpgradeState() {}

    /**
     * Up to date only when the version matches and the runtime is healthy; either one failing is
     * enough to need maintenance.
     */
    public static boolean upToDate(boolean versionMatches, boolean runtimeHealthy) {
        return versionMatches && runtimeHealthy;
    }

    public static boolean maintenanceRequired(boolean versionMatches,
            boolean runtimeHealthy) {
        return !upToDate(versionMatches, runtimeHealthy);
    }

    /**
     * Explicit maintenance or persisted unfinished work forces limited entry even when the version
     * matches and the runtime is healthy.
     */
    public static boolean limitedEntry(boolean versionMatches,
            boolean runtimeHealthy, boolean explicitMaintenance,
            boolean persistedUnfinished) {
        return explicitMaintenance
                || persistedUnfinished
                || maintenanceRequired(versionMatches, runtimeHealthy);
    }

    /** True for a recorded failure with no active work, the same failed versions and a matching non-zero generation. */
    public static boolean clearStaleFailure(boolean running, boolean retrying,
            boolean failure, boolean sameFailedVersions,
            long failureGeneration, long currentGeneration) {
        // A zero failure generation never clears, even when the current generation is also zero.
        return failure && !running && !retrying && sameFailedVersions
                && failureGeneration != 0L
                && failureGeneration == currentGeneration;
    }

    /** Opens the maintenance page for unfinished work when nothing is running or active. */
    public static boolean openMaintenancePage(boolean running,
            boolean persistedUnfinished, boolean updateActive) {
        return !running && persistedUnfinished && !updateActive;
    }
}
