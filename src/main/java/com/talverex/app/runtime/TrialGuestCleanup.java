/*
 * Stops trial guests through an injected Io, escalating to a forced stop and a second stop when
 * the first reports something, and destroys the launcher if it has not exited. An empty result
 * means confirmed; otherwise a redacted reason is logged and returned.
 */
package com.talverex.app.runtime;

import com.talverex.app.util.SensitiveData;

import java.io.IOException;

final class TrialGuestCleanup {
    private TrialGuestCleanup() {
    }

    static String stop(Io io) throws IOException {
        String stopped = io.stop();
        // An empty stop result counts as success.
        if (stopped.isEmpty()) {
            io.awaitLauncher(3000);
            if (!io.launcherExited()) {
                io.destroyLauncher();
                io.awaitLauncher(1000);
            }
            return "";
        }
        io.awaitLauncher(3000);
        String forced = io.force();
        if (!io.launcherExited()) {
            io.destroyLauncher();
            io.awaitLauncher(1000);
        }
        // Only the retry decides the outcome; a non-empty retry yields an unconfirmed reason.
        String retried = io.stop();
        if (retried.isEmpty()) {
            return "";
        }
        StringBuilder reason = new StringBuilder("WEB_GUESTS_UNCONFIRMED stop=").append(stopped);
        if (!forced.isEmpty()) {
            reason.append(" force=").append(forced);
        }
        reason.append(" retry=").append(retried);
        return unconfirmed(io, reason.toString());
    }

    static String unconfirmed(Io io, String reason) {
        // Redacted before both the sink and the return, so neither sees the raw reason.
        String safe = SensitiveData.redact(reason);
        try {
            io.diagnostic(safe);
        } catch (RuntimeException ignored) {
            // A failing diagnostic sink must not hide the cleanup result.
        }
        return safe;
    }

    interface Io {
        String stop() throws IOException;

        String force();

        void awaitLauncher(long millis);

        boolean launcherExited();

        void destroyLauncher();

        void diagnostic(String reason);
    }
}
