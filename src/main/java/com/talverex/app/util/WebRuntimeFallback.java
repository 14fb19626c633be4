/*
 * Allows a retry of a proroot launch only when none was used yet, neither runtime nor net-raw was
 * set explicitly, the sandbox is ready and an exit code exists.
 */
package com.talverex.app.util;

public final class WebRuntimeFallback {
    private WebRuntimeFallback() {
    }

    public static boolean shouldRetry(
            String runtime,
            boolean alreadyUsed,
            boolean explicitRuntime,
            boolean explicitNetRaw,
            boolean sandboxReady,
            Integer exitCode) {
        return "proroot".equals(runtime)
                && !alreadyUsed
                && !explicitRuntime
                && !explicitNetRaw
                && sandboxReady
                && exitCode != null;
    }
}
