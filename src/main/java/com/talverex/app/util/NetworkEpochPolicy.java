package com.talverex.app.util;

/** Pure invalidation rules for the network epoch. */
public final class NetworkEpochPolicy {
    public static final String RELATIVE_PATH = "run/dsha-network/epoch";

    private NetworkEpochPolicy() {}

    /** A different network, or the same one becoming validated or unblocked,
     *  starts a new epoch. No I/O is performed. */
    public static boolean invalidates(NetworkSnapshot previous, NetworkSnapshot current) {
        // Handle 0 means no network, as in NetworkSnapshot.NONE. Losing the network never starts
        // an epoch.
        if (current == null || current.handle == 0) return false;
        if (previous == null || previous.handle != current.handle) return true;
        // Losing validation or becoming blocked keeps the current epoch. Only these gains
        // invalidate it.
        if (!previous.validated && current.validated) return true;
        if (previous.blocked && !current.blocked) return true;
        return false;
    }

    /** Fixed-order major/minor base-36 fields joined by '-'; negatives become 0. */
    public static String token(long major, long minor) {
        long safeMajor = Math.max(0, major);
        long safeMinor = Math.max(0, minor);
        // For example, token(35, 36) gives "z-10".
        return Long.toString(safeMajor, 36) + "-" + Long.toString(safeMinor, 36);
    }
}
