/*
 * Runs named startup phases and, after each, sends one line to the output consumer with the
 * phase's duration, time since construction, and whether it returned or threw.
 */
package com.talverex.app.core;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

final class StartupPreparationTiming {
    interface Operation<T> {
        T run() throws Exception;
    }

    private final Consumer<String> output;
    private final LongSupplier nanos;
    private final long started;

    StartupPreparationTiming(Consumer<String> output) { this(output, System::nanoTime); }
    StartupPreparationTiming(Consumer<String> output, LongSupplier nanos) {
        this.output = Objects.requireNonNull(output);
        this.nanos = Objects.requireNonNull(nanos);
        // Fixed baseline, so elapsedMs grows across all phases timed by this instance.
        this.started = nanos.getAsLong();
    }

    <T> T run(String phase, Operation<T> operation) throws Exception {
        // Phase must be 1–48 lowercase letters or hyphens, starting with a letter; rejected before
        // any timing.
        if (!phase.matches("[a-z][a-z-]{0,47}"))
            throw new IllegalArgumentException("STARTUP_TIMING_PHASE");
        long phaseStart = nanos.getAsLong();
        // Stays false when the operation throws, so the outcome reads threw.
        boolean returned = false;
        try {
            T result = operation.run();
            returned = true;
            return result;
        } finally {
            long end = nanos.getAsLong();
            try {
                output.accept("STARTUP_PREP_TIMING: phase=" + phase + " durationMs="
                        + Math.max(0, end - phaseStart) / 1_000_000
                        + " elapsedMs=" + Math.max(0, end - started) / 1_000_000
                        + " outcome=" + (returned ? "returned" : "threw"));
            } catch (RuntimeException ignored) {
            }
        }
    }
}
