/*
 * Decides whether the entry gate can be skipped: only when this process has authenticated and a
 * non-empty stored token exactly equals the non-null runtime token.
 */
package com.talverex.app.util;

public final class MainRecreatePolicy {
    public static final String STATE_KEY = "main_admitted_process";

    private MainRecreatePolicy() {}

    public static boolean skipEntryGate(
            String stored,
            String runtimeToken,
            boolean authenticatedThisProcess
    ) {
        return authenticatedThisProcess
                && stored != null
                && !stored.isEmpty()
                && runtimeToken != null
                && stored.equals(runtimeToken);
    }
}
