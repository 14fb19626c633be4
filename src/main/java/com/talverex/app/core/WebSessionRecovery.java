/*
 * Recovers a stored web session by reading its record and then running up to three attempts, each
 * of which observes the session, checks compatibility, authenticates, observes again and, on
 * success, adopts it. A session observed as EXITED goes to notLive, which waits for the launcher
 * to be gone and retires the record. A Ports.current() check follows each port call, so a caller
 * that stops being current ends with STALE, and the interrupt flag is checked before the longer
 * steps. Each returned Outcome is also reported to Ports.progress, caught exceptions go to
 * Ports.unavailable, and runtime failures from either callback are swallowed.
 */
package com.talverex.app.core;

import com.talverex.app.runtime.StoredWebSession;
import com.talverex.app.runtime.WebProcessManager.SessionObservation;

final class WebSessionRecovery {
    /**
     * Bounds authentication calls per recovery; with three, at most two retry pauses occur, after
     * attempts 1 and 2.
     */
    static final int MAX_AUTH_ATTEMPTS = 3;

    enum Result { NONE, RESTORED, UNKNOWN, STALE, EXITED }

    interface Ports {
        StoredWebSession.Record read() throws Exception;

        /**
         * The default maps verify to LIVE or UNKNOWN and never yields EXITED, so the launcher and
         * retire path runs only when observe is overridden.
         */
        default SessionObservation observe(StoredWebSession.Record record) throws Exception {
            return verify(record) ? SessionObservation.LIVE : SessionObservation.UNKNOWN;
        }
        boolean current();
        default boolean verify(StoredWebSession.Record record) throws Exception { return false; }
        boolean compatible(StoredWebSession.Record record) throws Exception;
        boolean authenticate(StoredWebSession.Record record) throws Exception;
        boolean adopt(StoredWebSession.Record record) throws Exception;
        default boolean launcherExited(StoredWebSession.Record record) throws Exception { return false; }
        default boolean retire(StoredWebSession.Record record) throws Exception { return false; }
        default void pauseBeforeRetry(int attempt) throws InterruptedException {
            Thread.sleep(retryDelayMillis(attempt));
        }
        default void progress(String reason, int attempt) {
        }
        default void unavailable(String stage, Exception error) {
        }
    }

    static final record Outcome(
            Result result, String reason, int attempts, String stage) {
        Outcome(Result result, String reason, int attempts) {
            this(result, reason, attempts, "");
        }
    }

    static Result recover(Ports ports) {
        return recoverDetailed(ports).result();
    }

    static Outcome recoverDetailed(Ports ports) {
        StoredWebSession.Record record;
        // reason and stage track the step in progress so the catch blocks below can say where an
        // exception came from; a failing read ends as UNKNOWN with RECORD_UNAVAILABLE at READ.
        String reason = "RECORD_UNAVAILABLE";
        String stage = "READ";
        int recordedAttempts = 0;
        try {
            record = ports.read();
            if (!ports.current()) return outcome(ports, Result.STALE, "STALE", recordedAttempts, stage);
            if (record == null) return outcome(ports, Result.NONE, "NO_RECORD", recordedAttempts, stage);
            for (int attempt = 1; attempt <= MAX_AUTH_ATTEMPTS; attempt++) {
                // Counts only finished attempts until authentication starts, so a failure while
                // observing on attempt 2 reports 1.
                recordedAttempts = attempt - 1;
                if (!ports.current()) {
                    return outcome(ports, Result.STALE, "STALE", recordedAttempts, stage);
                }
                if (Thread.currentThread().isInterrupted()) {
                    return outcome(ports, Result.UNKNOWN, "INTERRUPTED", recordedAttempts, stage);
                }
                stage = "KERNEL_VERIFY";
                reason = "IDENTITY_UNKNOWN";
                SessionObservation observation = ports.observe(record);
                if (!ports.current()) return outcome(ports, Result.STALE, "STALE", recordedAttempts, stage);
                if (observation != SessionObservation.LIVE) {
                    return notLive(ports, record, observation, recordedAttempts, stage);
                }
                stage = "COMPATIBILITY";
                reason = "INCOMPATIBLE";
                boolean compatible = ports.compatible(record);
                if (!ports.current()) return outcome(ports, Result.STALE, "STALE", recordedAttempts, stage);
                if (!compatible) return outcome(ports, Result.UNKNOWN, "INCOMPATIBLE", recordedAttempts, stage);
                notifyProgress(ports, "AUTHENTICATING", attempt);
                if (!ports.current()) return outcome(ports, Result.STALE, "STALE", recordedAttempts, stage);
                if (Thread.currentThread().isInterrupted()) {
                    return outcome(ports, Result.UNKNOWN, "INTERRUPTED", recordedAttempts, stage);
                }
                stage = "AUTHENTICATE";
                // From the authentication call on, the current attempt counts as made.
                recordedAttempts = attempt;
                // An interrupt is rethrown to the outer handler, which ends with INTERRUPTED; any
                // other exception is reported and treated as a failed authentication, so it still
                // leads to re-observation and possibly a retry.
                boolean authenticated;
                try {
                    authenticated = ports.authenticate(record);
                } catch (InterruptedException interrupted) {
                    throw interrupted;
                } catch (Exception authError) {
                    reportUnavailable(ports, "AUTHENTICATE", authError);
                    authenticated = false;
                }
                reason = "AUTH_UNAVAILABLE";
                if (!ports.current()) return outcome(ports, Result.STALE, "STALE", attempt, stage);
                if (Thread.currentThread().isInterrupted()) {
                    return outcome(ports, Result.UNKNOWN, "INTERRUPTED", attempt, stage);
                }
                stage = "KERNEL_REVERIFY";
                reason = "IDENTITY_UNKNOWN";
                // Observes again after authenticating because the session may have exited or
                // changed meanwhile; a non-live result ends recovery even if authentication
                // succeeded.
                SessionObservation adopted = ports.observe(record);
                if (!ports.current()) return outcome(ports, Result.STALE, "STALE", attempt, stage);
                if (adopted != SessionObservation.LIVE) {
                    return notLive(ports, record, adopted, attempt, stage);
                }
                if (authenticated) {
                    stage = "ADOPT";
                    reason = "ADOPT_UNAVAILABLE";
                    if (Thread.currentThread().isInterrupted()) {
                        return outcome(ports, Result.UNKNOWN, "INTERRUPTED", attempt, stage);
                    }
                    // A refused adopt yields STALE, not UNKNOWN.
                    return ports.adopt(record)
                            ? outcome(ports, Result.RESTORED, "RESTORED", attempt, stage)
                            : outcome(ports, Result.STALE, "STALE", attempt, stage);
                }
                // Example: authentication fails on attempt 1, waits 500 ms, fails on attempt 2,
                // waits 1500 ms, and a third failure ends here with UNKNOWN, AUTH_UNAVAILABLE and
                // attempts 3.
                if (attempt == MAX_AUTH_ATTEMPTS) {
                    return outcome(ports, Result.UNKNOWN, "AUTH_UNAVAILABLE", attempt, stage);
                }
                notifyProgress(ports, "AUTH_UNAVAILABLE", attempt);
                if (!ports.current()) return outcome(ports, Result.STALE, "STALE", attempt, stage);
                if (Thread.currentThread().isInterrupted()) {
                    return outcome(ports, Result.UNKNOWN, "INTERRUPTED", attempt, stage);
                }
                stage = "RETRY_WAIT";
                reason = "RETRY_UNAVAILABLE";
                ports.pauseBeforeRetry(attempt);
                if (!ports.current()) return outcome(ports, Result.STALE, "STALE", attempt, stage);
            }
            // Every pass with attempt equal to MAX_AUTH_ATTEMPTS returns before the loop condition
            // is checked again, so this throw is not reached as the loop stands.
            throw new IllegalStateException("UNREACHABLE_RECOVERY_ATTEMPT");
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            reportUnavailable(ports, stage, interrupted);
            return failure(ports, "INTERRUPTED", recordedAttempts, stage);
        } catch (Exception error) {
            reportUnavailable(ports, stage, error);
            return failure(ports, reason, recordedAttempts, stage);
        }
    }

    /**
     * Anything other than EXITED is UNKNOWN. EXITED becomes EXIT_CONFIRMED only after
     * launcherExited and retire both return true; otherwise the result is UNKNOWN with
     * LAUNCHER_PENDING or RETIRE_UNAVAILABLE. The caller's stage is kept until launcherExited
     * returns.
     */
    private static Outcome notLive(
            Ports ports, StoredWebSession.Record record, SessionObservation observation,
            int attempts, String stage) {
        if (observation != SessionObservation.EXITED) {
            return outcome(ports, Result.UNKNOWN, "IDENTITY_UNKNOWN", attempts, stage);
        }
        String exitStage = "LAUNCHER_EXIT";
        String reason = "LAUNCHER_UNKNOWN";
        try {
            if (!ports.current()) {
                return outcome(ports, Result.STALE, "STALE", attempts, stage);
            }
            if (Thread.currentThread().isInterrupted()) {
                return outcome(ports, Result.UNKNOWN, "INTERRUPTED", attempts, stage);
            }
            boolean launcherDead = ports.launcherExited(record);
            if (!ports.current()) {
                return outcome(ports, Result.STALE, "STALE", attempts, exitStage);
            }
            if (!launcherDead) {
                return outcome(ports, Result.UNKNOWN, "LAUNCHER_PENDING", attempts, exitStage);
            }
            exitStage = "RETIRE";
            reason = "RETIRE_UNAVAILABLE";
            if (Thread.currentThread().isInterrupted()) {
                return outcome(ports, Result.UNKNOWN, "INTERRUPTED", attempts, exitStage);
            }
            return ports.retire(record)
                    ? outcome(ports, Result.EXITED, "EXIT_CONFIRMED", attempts, exitStage)
                    : failure(ports, "RETIRE_UNAVAILABLE", attempts, exitStage);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            reportUnavailable(ports, exitStage, interrupted);
            return failure(ports, "INTERRUPTED", attempts, exitStage);
        } catch (Exception error) {
            reportUnavailable(ports, exitStage, error);
            return failure(ports, reason, attempts, exitStage);
        }
    }

    /**
     * Returns the pause that follows a failed attempt: 500 ms after the first and 1500 ms after
     * the second. No other value is accepted, because the third failure returns without pausing.
     */
    static long retryDelayMillis(int failedAttempt) {
        if (failedAttempt == 1) return 500L;
        if (failedAttempt == 2) return 1_500L;
        throw new IllegalArgumentException("INVALID_RETRY_ATTEMPT");
    }

    /**
     * Turns an error into UNKNOWN with the given reason unless current() reports the caller gone,
     * which gives STALE; if current() itself throws a RuntimeException, the reason becomes
     * CURRENT_UNAVAILABLE.
     */
    private static Outcome failure(Ports ports, String reason, int attempts, String stage) {
        try {
            if (!ports.current()) return outcome(ports, Result.STALE, "STALE", attempts, stage);
        } catch (RuntimeException ignored) {
            reason = "CURRENT_UNAVAILABLE";
        }
        return outcome(ports, Result.UNKNOWN, reason, attempts, stage);
    }

    /**
     * Builds every returned Outcome and first reports its reason and attempt count to progress, so
     * listeners see the final reason as well as intermediate ones; a throwing listener cannot
     * change the result, and a null stage becomes empty.
     */
    private static Outcome outcome(
            Ports ports, Result result, String reason, int attempts, String stage) {
        try {
            ports.progress(reason, attempts);
        } catch (RuntimeException ignored) {
        }
        return new Outcome(result, reason, attempts, stage == null ? "" : stage);
    }

    private static void notifyProgress(Ports ports, String reason, int attempt) {
        try {
            ports.progress(reason, attempt);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Errors from the unavailable callback are dropped so that reporting cannot replace the
     * failure being reported.
     */
    private static void reportUnavailable(Ports ports, String stage, Exception error) {
        try {
            ports.unavailable(stage, error);
        } catch (RuntimeException ignored) {
        }
    }
}
