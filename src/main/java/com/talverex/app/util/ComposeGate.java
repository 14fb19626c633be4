/*
 * Tracks whether a message is being composed, and numbers each compose session with a generation
 * so waiters can tell a session's end from a new one starting. begin, release, sent and reset
 * change that state under the monitor and wake blocked waiters. await records the generation it
 * saw and checks again under the monitor until one of these calls, a timeout on the injected
 * clock, or its keepWaiting check decides the outcome.
 */
package com.talverex.app.util;

import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

public final class ComposeGate {
    public static final long DEFAULT_WAIT_MILLIS = 60_000L;

    public enum Outcome {
        CLEAR, MESSAGE_ARRIVED, STILL_COMPOSING, INTERRUPTED
    }

    private final LongSupplier clock;
    private boolean composing;
    private long generation;
    private long sentGeneration = -1L;
    private String surface = "";

    public ComposeGate(LongSupplier clock) {
        if (clock == null) throw new IllegalArgumentException("COMPOSE_GATE_CLOCK_MISSING");
        this.clock = clock;
    }

    public synchronized void begin(String text) {
        // The generation only advances when no session is open, so repeated begin calls update the
        // text within the same session.
        if (!composing) generation++;
        composing = true;
        surface = text == null ? "" : text;
        notifyAll();
    }

    public boolean release(String text) {
        synchronized (this) {
            String target = text == null ? "" : text;
            if (!composing || !surface.equals(target)) return false;
            composing = false;
            surface = "";
            notifyAll();
            return true;
        }
    }

    public synchronized void sent() {
        // Recording only while composing means a sent call after release or a second sent leaves
        // sentGeneration unchanged.
        if (composing) sentGeneration = generation;
        composing = false;
        surface = "";
        notifyAll();
    }

    public synchronized void reset() {
        composing = false;
        surface = "";
        sentGeneration = -1L;
        notifyAll();
    }

    public synchronized boolean composing() { return composing; }
    public synchronized String surface() { return surface; }

    // Waits for the current compose generation to end, re-checking at least every 200 ms.
    public Outcome await(long timeoutMillis, BooleanSupplier keepWaiting) throws InterruptedException {
        long started = clock.getAsLong();
        long awaited;
        synchronized (this) {
            if (!composing) return Outcome.CLEAR;
            awaited = generation;
        }
        while (keepWaiting == null || keepWaiting.getAsBoolean()) {
            synchronized (this) {
                // This is checked before composing because sent also clears composing, which would
                // otherwise read as CLEAR.
                if (sentGeneration == awaited) return Outcome.MESSAGE_ARRIVED;
                if (!composing || generation != awaited) return Outcome.CLEAR;
                long elapsed = clock.getAsLong() - started;
                // A negative elapsed value, from a clock moving backwards, also ends the wait. For
                // example, a timeout of 1000 with 950 elapsed waits 50 ms.
                if (elapsed < 0 || elapsed >= timeoutMillis) return Outcome.STILL_COMPOSING;
                wait(Math.max(1L, Math.min(200L, timeoutMillis - elapsed)));
            }
        }
        return Outcome.INTERRUPTED;
    }
}
