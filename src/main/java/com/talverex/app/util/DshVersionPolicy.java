package com.talverex.app.util;

import java.util.List;
import java.util.Map;

/**
 * Deterministic release-version gate: {@code 0.2.1-rc.3 < 0.2.1-rc.5 <
 * 0.2.2-rc.1}. Versions outside this list are not ordered and yield
 * {@link Status#UNKNOWN}; so does an unlisted data-write stamp.
 */
public final class DshVersionPolicy {
    /**
     * Ranks only give order; a release absent here cannot be compared with any other.
     */
    private static final Map<String, Integer> KNOWN_RANKS = Map.of(
            "0.2.1-rc.3", 1,
            "0.2.1-rc.5", 2,
            "0.2.2-rc.1", 3
    );

    public enum Status { MISSING, CURRENT, INSTALLED_NEWER, INSTALLED_OLDER, UNKNOWN }

    private DshVersionPolicy() {}

    /** Only a definite "installed is newer" counts as a downgrade. */
    public static boolean isInstalledNewer(String installedVersion, String dataWriteVersion, String bundledVersion,
                                           List<String> knownProbeVersions) {
        return assess(installedVersion, dataWriteVersion, bundledVersion, knownProbeVersions) == Status.INSTALLED_NEWER;
    }

    /** Extracts the known version from a {@code dsh-<version>} probe stamp, or returns "". */
    static String dataWriteVersion(String probeVersion) {
        if (probeVersion != null && probeVersion.startsWith("dsh-") && probeVersion.length() > 4) {
            String version = probeVersion.substring(4);
            if (KNOWN_RANKS.containsKey(version)) {
                return version;
            }
        }
        return "";
    }

    public static Status assess(String installedVersion, String dataWriteVersion, String bundledVersion,
                                List<String> knownProbeVersions) {
        if (installedVersion == null || installedVersion.isEmpty()) return Status.MISSING;
        Integer installedRank = KNOWN_RANKS.get(installedVersion);
        Integer bundledRank = KNOWN_RANKS.get(bundledVersion);
        if (installedRank == null || bundledRank == null) return Status.UNKNOWN;
        // Stamps arrive as dsh-<version>; a missing prefix or an unlisted version becomes "",
        // which has no rank and so gives UNKNOWN.
        Integer dataRank = KNOWN_RANKS.get(dataWriteVersion(dataWriteVersion));
        if (dataRank == null) return Status.UNKNOWN;
        // The known-probe list is matched against the raw stamp, prefix included.
        boolean dataKnown = knownProbeVersions != null && knownProbeVersions.contains(dataWriteVersion);
        // This runs before the known-probe test: stamp dsh-0.2.2-rc.1 (rank 3) over bundled
        // 0.2.1-rc.5 (rank 2) is INSTALLED_NEWER even when the stamp is not listed.
        if (dataRank > bundledRank) return Status.INSTALLED_NEWER;
        if (!dataKnown) return Status.UNKNOWN;
        if (dataRank < bundledRank) return Status.INSTALLED_OLDER;
        return Status.CURRENT;
    }
}
