package com.talverex.app.util;

import java.util.Objects;
import java.util.function.Consumer;

/**
 * Edge-triggered liveness reporting for a process that is waited on. True exit is decided only by
 * `Process.exitValue()`; a polling failure is a separate UNKNOWN observation, never treated as exit
 * or failure. The pause is injectable; the real loop sleeps one second between polls.
 */
public final class RetainedProcessObserver {

    /** Liveness observed on one poll; UNKNOWN is never a terminal verdict. */
    public enum State {
        RUNNING,
        UNKNOWN
    }

    /** Injectable pause so the loop can be driven without real time. */
    @FunctionalInterface
    interface Pause {
        void sleep(long millis) throws InterruptedException;
    }

    private RetainedProcessObserver() {}

    /**
     * Polls at 1000 ms cadence until the process exits, reporting every state transition to
     * {@code onStateChange}. Returns when `exitValue()` yields a result. Interrupt status is
     * restored before returning so an interrupted waiter does not swallow the signal. Exceptions
     * from the callback are ignored; a null process throws.
     */
    public static void awaitExit(Process process, Consumer<State> onStateChange) {
        awaitExit(process, onStateChange, Thread::sleep);
    }

    static void awaitExit(Process process, Consumer<State> onStateChange, Pause pause) {
        Objects.requireNonNull(process);
        // Clearing the flag keeps Thread.sleep from throwing at once on every poll, which would
        // turn the loop into a busy spin. The finally block raises it again on exit.
        boolean interrupted = Thread.interrupted();
        // Starting from null makes the first poll always a transition, so the callback fires at
        // least once unless the process has already exited.
        State last = null;
        try {
            while (true) {
                State observed;
                // IllegalThreadStateException is a RuntimeException, so its catch must stay ahead
                // of the general one or a live process would read as UNKNOWN.
                try {
                    process.exitValue();
                    return; // the process has exited
                } catch (IllegalThreadStateException stillAlive) {
                    observed = State.RUNNING;
                } catch (RuntimeException probeFailure) {
                    observed = State.UNKNOWN;
                }
                if (observed != last) {
                    last = observed;
                    if (onStateChange != null) {
                        try {
                            onStateChange.accept(observed);
                        } catch (RuntimeException ignored) {
                            // Observability must never break the wait.
                        }
                    }
                }
                try {
                    // An interrupt only cuts this pause short. The wait ends solely on exit, so a
                    // process that never exits keeps the loop running.
                    pause.sleep(1000L);
                } catch (InterruptedException signal) {
                    // Keep polling until exit, then restore the signal once.
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
