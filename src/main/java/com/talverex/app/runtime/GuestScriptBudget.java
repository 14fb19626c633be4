/*
 * Enforces a per-thread time and cancellation budget on guest script work. A budget records the
 * thread's current budget as its parent when it is constructed, so remainingMillis reports the
 * smaller of its own and every ancestor's remaining time, and throws as soon as any of them is
 * interrupted, cancelled or expired. enter makes a budget current until the returned Scope closes.
 * checkpoint and guard check whichever budget is current.
 */
package com.talverex.app.runtime;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public final class GuestScriptBudget {
    /** Timeout for a guest query, in milliseconds. */
    public static final long QUERY_TIMEOUT_MS = 30L * 1000;

    /**
     * Holds the current budget for each thread; enter sets it, Scope.close restores it, and
     * checkpoint and guard read it.
     */
    private static final ThreadLocal<GuestScriptBudget> CURRENT = new ThreadLocal<>();

    private final long deadline;
    private final BooleanSupplier cancelled;
    private final String phase;
    /**
     * Taken from the thread's current budget at construction, not at enter.
     */
    private final GuestScriptBudget parent;

    public GuestScriptBudget(long timeoutMs, BooleanSupplier cancelled, String phase) {
        if (timeoutMs < 1) {
            throw new IllegalArgumentException("SCRIPT_BUDGET");
        }
        // The deadline is fixed here, so time between construction and enter counts against the
        // budget.
        this.deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        this.cancelled = Objects.requireNonNull(cancelled);
        this.phase = phase;
        this.parent = CURRENT.get();
    }

    public long remainingMillis() throws IOException, InterruptedException {
        // Thread.interrupted clears the flag, which is why checkpoint sets it again.
        if (Thread.interrupted()) {
            throw new InterruptedException("SCRIPT_QUEUE_CANCELLED");
        }
        if (cancelled.getAsBoolean()) {
            throw new IOException(phase + "_CANCELLED");
        }
        long remainingNanos = deadline - System.nanoTime();
        if (remainingNanos <= 0) {
            throw new IOException(phase + "_TIMEOUT");
        }
        // Rounds up to at least 1 while time remains: 400,000 ns left converts to 0 ms and is
        // reported as 1.
        long own = Math.max(1L, TimeUnit.NANOSECONDS.toMillis(remainingNanos));
        // Recurses up the parent chain, so an expired parent throws with the parent's own phase.
        return parent == null ? own : Math.min(own, parent.remainingMillis());
    }

    public Scope enter() {
        GuestScriptBudget previous = CURRENT.get();
        CURRENT.set(this);
        return new Scope(previous);
    }

    static void checkpoint() throws IOException {
        GuestScriptBudget budget = CURRENT.get();
        if (budget == null) {
            return;
        }
        try {
            budget.remainingMillis();
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag cleared by Thread.interrupted and reports an
            // InterruptedIOException so the method still throws only IOException.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("SCRIPT_QUEUE_CANCELLED");
        }
    }

    static InputStream guard(InputStream source) {
        // This is decided once, at wrap time: a stream wrapped while no budget is current is never
        // checked later.
        if (CURRENT.get() == null) {
            return source;
        }
        return new FilterInputStream(source) {
            @Override
            public int read() throws IOException {
                // Checking both before and after the read catches expiry during a long blocking
                // read.
                checkpoint();
                int value = in.read();
                checkpoint();
                return value;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                checkpoint();
                int read = in.read(buffer, offset, length);
                checkpoint();
                return read;
            }

            @Override
            public long skip(long requested) throws IOException {
                // Reads through the checked read instead of delegating, so skipping is also
                // budgeted; a request of 20000 reads 8192, 8192 and 3616 bytes and stops early at
                // end of stream.
                byte[] buffer = new byte[8192];
                long total = 0;
                while (total < requested) {
                    int read = read(buffer, 0,
                            (int) Math.min(buffer.length, requested - total));
                    if (read < 0) {
                        break;
                    }
                    total += read;
                }
                return total;
            }
        };
    }

    public final class Scope implements AutoCloseable {
        private final GuestScriptBudget previous;

        private Scope(GuestScriptBudget previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            // Scopes must close in reverse order of enter; removing when none was current leaves
            // the thread with no budget.
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }
}
