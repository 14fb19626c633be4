/*
 * Runs each request on a single daemon worker thread and blocks the caller until the result
 * arrives or a deadline passes. The wait is the smaller of the fixed response limit and the time
 * left before proofDeadline. The task re-checks that deadline and applicationIsCurrent when it
 * actually starts, since it may have sat in the queue. Failures inside the request become values
 * through recoverInside. A full queue, a timeout, an interruption or a stale run surface to the
 * caller as Refused with a code.
 */
package com.talverex.app.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.LongSupplier;

/** Runs screen requests on one bounded worker thread, each with a response deadline. */
public final class ScreenRequestExecutor {
    public static final long RESPONSE_LIMIT_MILLIS = 15_000L;

    /**
     * One running task plus up to 15 queued; the next submission is rejected by AbortPolicy and
     * reported as SCREEN_QUEUE_FULL.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(15),
            task -> {
                Thread thread = new Thread(task, "screen-request-owner");
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy());

    public static final class Refused extends Exception {
        public final String code;
        /**
         * True when the caller gave up after the task started but before it finished, so the
         * request's effects may still land later.
         */
        public final boolean requestMayStillBeRunning;

        Refused(String code) {
            this(code, false);
        }

        Refused(String code, boolean requestMayStillBeRunning) {
            super(code);
            this.code = code;
            this.requestMayStillBeRunning = requestMayStillBeRunning;
        }
    }

    public <T> T execute(
            BooleanSupplier applicationIsCurrent, LongSupplier clock, long proofDeadline,
            Callable<T> request, Function<Throwable, T> recoverInside)
            throws Refused {
        // A proof deadline 5000 ms away gives a 5000 ms wait; one 40000 ms away is capped at
        // 15000.
        long remaining = Math.min(RESPONSE_LIMIT_MILLIS, proofDeadline - clock.getAsLong());
        if (remaining <= 0) throw new Refused("SCREEN_RUN_CHANGED");
        AtomicBoolean started = new AtomicBoolean();
        AtomicBoolean completed = new AtomicBoolean();
        FutureTask<T> task = new FutureTask<>(() -> {
            started.set(true);
            try {
                // Checked again on the worker because queueing may have consumed the budget or the
                // application may have changed meanwhile.
                if (clock.getAsLong() >= proofDeadline || !applicationIsCurrent.getAsBoolean()) {
                    throw new Refused("SCREEN_RUN_CHANGED");
                }
                return request.call();
            } catch (Refused cancelled) {
                throw cancelled;
            } catch (Throwable failure) {
                return recoverInside.apply(failure);
            } finally {
                completed.set(true);
            }
        });
        long startedAt = System.nanoTime();
        boolean queued = true;
        try {
            worker.execute(task);
            // Time spent handing the task to the worker is deducted from the budget before
            // waiting.
            long remain = TimeUnit.MILLISECONDS.toNanos(remaining) - (System.nanoTime() - startedAt);
            if (remain <= 0) throw new TimeoutException();
            return task.get(remain, TimeUnit.NANOSECONDS);
        } catch (RejectedExecutionException queueFull) {
            throw new Refused("SCREEN_QUEUE_FULL");
        } catch (TimeoutException timeout) {
            // cancel(false) does not interrupt a request that is already running; remove frees the
            // queue slot if it never started.
            task.cancel(false);
            worker.remove(task);
            throw new Refused("SCREEN_REQUEST_TIMEOUT", started.get() && !completed.get() && queued);
        } catch (InterruptedException interrupted) {
            task.cancel(false);
            worker.remove(task);
            Thread.currentThread().interrupt();
            throw new Refused(
                    "SCREEN_REQUEST_CANCELLED", started.get() && !completed.get() && queued);
        } catch (ExecutionException wrapped) {
            // Since request failures are recovered inside the task, what arrives here is Refused
            // or something thrown by recoverInside itself.
            Throwable cause = wrapped.getCause();
            if (cause instanceof Refused) throw (Refused) cause;
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IllegalStateException(cause);
        }
    }
}
