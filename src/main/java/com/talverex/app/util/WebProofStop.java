/*
 * Stops one recorded process in up to two signal rounds, each sent only after a Probe confirms
 * that the process is still live. run checks identity twice, sends the interrupt signal, then
 * polls through awaitExit for up to EXIT_MILLIS. Only if escalation is allowed does it check
 * identity again, send the force signal and poll once more. I/O failures and interruption come
 * back as an Outcome whose WebStopDiagnostic code comes from failed, instead of being thrown.
 * runRetiringLauncher chains two run calls, and the Clock supplies time and sleeping so the waits
 * need not use real time.
 */
package com.talverex.app.util;

import java.io.IOException;

/** Stops a recorded process only after confirming its identity, escalating when allowed. */
public final class WebProofStop {
    /**
     * Longest time one awaitExit call waits after a signal; for example, a clock reading of 10_000
     * gives a deadline of 13_000.
     */
    static final long EXIT_MILLIS = 3_000L;
    /**
     * Longest single pause between polls; the final pause is cut to the time left, so a deadline
     * 20 ms away pauses 20 ms.
     */
    static final long POLL_MILLIS = 50L;

    private WebProofStop() {}

    /**
     * EXITED counts as stopped wherever it is seen, while UNKNOWN always fails, as unconfirmed
     * before the first signal and as IDENTITY_CHANGED after it.
     */
    public enum Observation { LIVE, EXITED, UNKNOWN }

    public interface Probe {
        Observation observe() throws IOException;
    }

    /**
     * GONE and FOREIGN_UID both end run as stopped without waiting, DENIED fails with
     * SIGNAL_DENIED, and only SENT leads on to polling.
     */
    public enum Signal { SENT, GONE, FOREIGN_UID, DENIED }

    public interface SignalSender {
        Signal signal() throws IOException;
    }

    public interface Clock {
        long now();
        void pause(long milliseconds) throws InterruptedException;
    }

    public static Outcome run(
            boolean allowEscalation,
            Probe probe,
            SignalSender interrupt,
            SignalSender force,
            Clock clock) {
        final Observation initial;
        try {
            // A first EXITED or UNKNOWN is returned without a second probe, so a signal is sent
            // only after two LIVE results in a row.
            initial = verifyTwice(probe);
        } catch (IOException inspect) {
            return failed(WebStopDiagnostic.Code.RECORDED_SESSION_UNCONFIRMED, inspect);
        }
        // A process that is already gone counts as stopped with no diagnostic, so repeating a stop
        // succeeds.
        if (initial == Observation.EXITED) return new Outcome(true, null);
        if (initial != Observation.LIVE) {
            return failed(WebStopDiagnostic.Code.RECORDED_SESSION_UNCONFIRMED, null);
        }

        final Signal firstSignal;
        try {
            firstSignal = interrupt.signal();
        } catch (IOException sendFailure) {
            return failed(WebStopDiagnostic.Code.STOP_FAILED, sendFailure);
        }
        if (firstSignal == Signal.GONE || firstSignal == Signal.FOREIGN_UID) {
            return new Outcome(true, null);
        }
        if (firstSignal == Signal.DENIED) {
            return failed(WebStopDiagnostic.Code.SIGNAL_DENIED, null);
        }
        // Null means the deadline passed while the process stayed LIVE; exit, identity loss, probe
        // error or interruption all come back non-null and end run as they are.
        final Outcome afterInterrupt = awaitExit(probe, clock);
        if (afterInterrupt != null) return afterInterrupt;
        // Without escalation, a process still live after EXIT_MILLIS is reported as PENDING_EXIT
        // and the force signal is never sent.
        if (!allowEscalation) {
            return failed(WebStopDiagnostic.Code.PENDING_EXIT, null);
        }

        final Observation beforeForce;
        try {
            // Identity is proved again right before forcing because the process may have changed
            // during the wait, and any doubt here is reported as IDENTITY_CHANGED.
            beforeForce = verifyTwice(probe);
        } catch (IOException inspect) {
            return failed(WebStopDiagnostic.Code.IDENTITY_CHANGED, inspect);
        }
        if (beforeForce == Observation.EXITED) return new Outcome(true, null);
        if (beforeForce != Observation.LIVE) {
            return failed(WebStopDiagnostic.Code.IDENTITY_CHANGED, null);
        }

        final Signal secondSignal;
        try {
            secondSignal = force.signal();
        } catch (IOException sendFailure) {
            return failed(WebStopDiagnostic.Code.STOP_FAILED, sendFailure);
        }
        if (secondSignal == Signal.GONE || secondSignal == Signal.FOREIGN_UID) {
            return new Outcome(true, null);
        }
        if (secondSignal == Signal.DENIED) {
            return failed(WebStopDiagnostic.Code.SIGNAL_DENIED, null);
        }
        // Null from this second wait means the process outlived both signals.
        final Outcome afterForce = awaitExit(probe, clock);
        return afterForce != null
                ? afterForce
                : failed(WebStopDiagnostic.Code.EXIT_UNCONFIRMED, null);
    }

    /**
     * Stops the guest, then verifies and stops its recorded launcher once the guest is gone.
     */
    public static Outcome runRetiringLauncher(
            boolean allowEscalation,
            Probe guestProbe,
            SignalSender guestInterrupt,
            SignalSender guestForce,
            Probe launcherProbe,
            SignalSender launcherInterrupt,
            SignalSender launcherForce,
            Clock clock) {
        final Outcome guest =
                run(allowEscalation, guestProbe, guestInterrupt, guestForce, clock);
        // A guest that did not stop returns its own outcome and the launcher is never probed or
        // signalled.
        if (!guest.stopped()) return guest;
        return run(allowEscalation, launcherProbe, launcherInterrupt, launcherForce, clock);
    }

    /**
     * Returns the second probe's answer when the first is LIVE; for example, LIVE followed by
     * EXITED yields EXITED.
     */
    private static Observation verifyTwice(Probe probe) throws IOException {
        final Observation first = probe.observe();
        return first != Observation.LIVE ? first : probe.observe();
    }

    /**
     * The probe runs before the deadline check, so at least one observation is made even when no
     * time is left; returns null only when the deadline passes with the process still LIVE.
     */
    private static Outcome awaitExit(Probe probe, Clock clock) {
        final long deadline = clock.now() + EXIT_MILLIS;
        while (true) {
            final Observation observation;
            try {
                observation = probe.observe();
            } catch (IOException | RuntimeException recheck) {
                return failed(WebStopDiagnostic.Code.EXIT_UNCONFIRMED, recheck);
            }
            if (observation == Observation.EXITED) return new Outcome(true, null);
            if (observation == Observation.UNKNOWN) {
                return failed(WebStopDiagnostic.Code.IDENTITY_CHANGED, null);
            }
            final long now = clock.now();
            if (now >= deadline) return null;
            try {
                clock.pause(Math.min(POLL_MILLIS, deadline - now));
            } catch (InterruptedException interrupted) {
                // Sets the thread's interrupt flag again, since catching the exception clears it,
                // so callers can still see it.
                Thread.currentThread().interrupt();
                return failed(WebStopDiagnostic.Code.STOP_INTERRUPTED, interrupted);
            }
        }
    }

    /**
     * Attaches the exception through WebStopDiagnostic.failure when there is one, and otherwise
     * uses the bare code through of.
     */
    private static Outcome failed(WebStopDiagnostic.Code code, Throwable evidence) {
        return new Outcome(false, evidence == null
                ? WebStopDiagnostic.of(code)
                : WebStopDiagnostic.failure(code, evidence));
    }

    /**
     * Stopped outcomes are built with a null diagnostic, and failed outcomes carry whatever failed
     * built.
     */
    public record Outcome(boolean stopped, WebStopDiagnostic diagnostic) {}
}
