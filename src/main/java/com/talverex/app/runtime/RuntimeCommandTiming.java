/*
 * Writes one CAS_HOST_TIMING line per mark(), giving whole milliseconds since the previous mark
 * and since construction. An injectable nanosecond clock replaces System.nanoTime.
 */
package com.talverex.app.runtime;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

final class RuntimeCommandTiming {
    private final Consumer<String> output;
    private final LongSupplier nanos;
    private final long started;
    private long previous;

    RuntimeCommandTiming(Consumer<String> output) {
        this(output, System::nanoTime);
    }

    RuntimeCommandTiming(Consumer<String> output, LongSupplier nanos) {
        this.output = Objects.requireNonNull(output);
        this.nanos = Objects.requireNonNull(nanos);
        // Both counters start from one clock reading, so the first mark's duration equals its
        // elapsed time.
        started = previous = nanos.getAsLong();
    }

    void mark(String phase) {
        // Negative differences are clamped to 0, and division truncates, so 1_999_999 ns reports 1
        // ms.
        long now = nanos.getAsLong(), elapsed = Math.max(0, now - started) / 1_000_000L,
                duration = Math.max(0, now - previous) / 1_000_000L;
        previous = now;
        try {
            output.accept("CAS_HOST_TIMING: phase=" + phase + " durationMs=" + duration
                    + " elapsedMs=" + elapsed);
        } catch (RuntimeException ignored) {}
    }
}
