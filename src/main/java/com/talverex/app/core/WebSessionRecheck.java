/*
 * Rechecks a web session once: it confirms the caller is still current and observes the session.
 * When the session is live but not already held, it authenticates a single time and observes again
 * to choose RESTORED, EXITED or UNKNOWN. Ports.current() is consulted after each port call, so any
 * call that returns after the caller stops being current yields STALE. A thrown exception becomes
 * UNKNOWN carrying the reason of the step that failed, or STALE if the caller is no longer
 * current.
 */
package com.talverex.app.core;

import com.talverex.app.runtime.WebProcessManager;
import com.talverex.app.runtime.WebProcessManager.SessionObservation;
import com.talverex.app.util.DshAuthSession;

final class WebSessionRecheck {
    enum Result { LIVE, RESTORED, UNKNOWN, EXITED, STALE }

    interface Ports {
        boolean current();
        WebProcessManager.SessionObservation observe() throws Exception;
        boolean alreadyLive();
        DshAuthSession.Result authenticate() throws Exception;
    }

    static final record Outcome(
            Result result, DshAuthSession.Result authentication, String reason, int attempts) {
        Outcome(Result result, DshAuthSession.Result authentication) {
            this(result, authentication, reason(result), 0);
        }

        /**
         * Derives the default reason from the result; LIVE and RESTORED share one reason, so
         * outcomes built with the two-argument constructor cannot be told apart by reason alone.
         */
        private static String reason(Result result) {
            return switch (result) {
                case LIVE, RESTORED -> "RESTORED";
                case EXITED -> "EXIT_CONFIRMED";
                case UNKNOWN -> "IDENTITY_UNKNOWN";
                case STALE -> "STALE";
            };
        }
    }

    static Outcome check(Ports ports) {
        String reason = "IDENTITY_UNKNOWN";
        int attempts = 0;
        try {
            if (!ports.current()) return new Outcome(Result.STALE, null);
            SessionObservation status = ports.observe();
            if (!ports.current()) return new Outcome(Result.STALE, null);
            if (status != SessionObservation.LIVE) {
                return new Outcome(
                        status == SessionObservation.EXITED ? Result.EXITED : Result.UNKNOWN, null);
            }
            if (ports.alreadyLive()) return new Outcome(Result.LIVE, null);
            // From here the single authentication attempt counts, so an exception caught below
            // reports attempts 1 with AUTH_UNAVAILABLE instead of IDENTITY_UNKNOWN with 0.
            attempts = 1;
            reason = "AUTH_UNAVAILABLE";
            DshAuthSession.Result authenticated = ports.authenticate();
            if (!ports.current()) return new Outcome(Result.STALE, null);
            if (authenticated == null || !authenticated.ready()) {
                return new Outcome(Result.UNKNOWN, null, "AUTH_UNAVAILABLE", 1);
            }
            reason = "IDENTITY_UNKNOWN";
            SessionObservation adopted = ports.observe();
            if (!ports.current()) return new Outcome(Result.STALE, null);
            Result result =
                    adopted == SessionObservation.LIVE ? Result.RESTORED
                            : adopted == SessionObservation.EXITED ? Result.EXITED : Result.UNKNOWN;
            // The authentication result is passed on only when the second observation is LIVE;
            // EXITED or UNKNOWN drop it.
            return new Outcome(
                    result, adopted == SessionObservation.LIVE ? authenticated : null,
                    Outcome.reason(result), 1);
        } catch (Exception error) {
            // Sets the interrupt flag again so callers can still see the interrupt.
            if (error instanceof InterruptedException) Thread.currentThread().interrupt();
            return ports.current()
                    ? new Outcome(Result.UNKNOWN, null, reason, attempts) : new Outcome(Result.STALE, null);
        }
    }
}
