package com.talverex.app.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Small owner gate for an async screenshot crossing from a worker into its caller. */
public final class ScreenCaptureDelivery<T> implements AutoCloseable {
    /**
     * Released by the first of complete, fail or close, so await wakes on whichever comes first.
     */
    private final CountDownLatch ready = new CountDownLatch(1);
    private final BooleanSupplier current;
    private final Consumer<T> release;
    private final Consumer<Throwable> lateFailure;
    private T value;
    private Throwable failure;
    private String error = "SCREENSHOT_NO_RESULT";
    private boolean closed;
    private boolean failureTaken;
    private boolean lateFailureReported;

    public ScreenCaptureDelivery(BooleanSupplier current, Consumer<T> release,
                                 Consumer<Throwable> lateFailure) {
        this.current = current;
        this.release = release;
        this.lateFailure = lateFailure;
    }

    public ScreenCaptureDelivery(BooleanSupplier current, Consumer<T> release) {
        this(current, release, ignored -> { });
    }

    public void complete(T frame) {
        boolean store;
        synchronized (this) {
            // Only the first frame is kept, and only while current holds and the caller has not
            // closed. The latch opens either way.
            store = !closed && value == null && current.getAsBoolean();
            if (store) value = frame;
            ready.countDown();
        }
        if (!store) {
            // A frame that is not kept for the caller is released here.
            release.accept(frame);
        }
    }

    public void fail(String code) { fail(code, null); }

    public void fail(String code, Throwable cause) {
        Throwable late = null;
        synchronized (this) {
            // Each call overwrites the error code. A cause is stored only once, before close or
            // takeFailure, and one later distinct cause goes to lateFailure.
            error = code;
            if (cause != null) {
                if (!closed && !failureTaken && failure == null) {
                    failure = cause;
                } else if ((closed || failureTaken)
                        && cause != failure && !lateFailureReported) {
                    late = cause;
                    lateFailureReported = true;
                }
            }
            ready.countDown();
        }
        // Called outside the lock, so the handler never runs while holding this monitor.
        reportLate(late);
    }

    /** Returns the stored failure to the first caller only. */
    public Throwable takeFailure() {
        synchronized (this) {
            if (failureTaken) return null;
            failureTaken = true;
            return failure;
        }
    }

    private void reportLate(Throwable late) {
        if (late == null) return;
        try {
            lateFailure.accept(late);
        } catch (Throwable ignored) {
            // Errors from the late-failure handler are ignored.
        }
    }

    public T await(long timeoutMillis) throws InterruptedException {
        // A timeout leaves the delivery open. A frame arriving later is stored and released by
        // close().
        if (timeoutMillis <= 0 || !ready.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
            synchronized (this) {
                error = "SCREENSHOT_TIMEOUT";
            }
            return null;
        }
        T result;
        synchronized (this) {
            result = value;
            value = null;
            // Closing here makes any later complete() release its frame instead of storing it.
            closed = true;
        }
        // current is checked again outside the lock. A frame that went stale meanwhile is
        // released, and null is returned.
        if (result != null && !current.getAsBoolean()) {
            release.accept(result);
            return null;
        }
        return result;
    }

    public synchronized String error() { return error; }

    @Override
    public void close() {
        T pending;
        Throwable late = null;
        synchronized (this) {
            closed = true;
            pending = value;
            value = null;
            // A failure no caller took is handed to lateFailure exactly once.
            if (!failureTaken && failure != null && !lateFailureReported) {
                failureTaken = true;
                lateFailureReported = true;
                late = failure;
            }
            ready.countDown();
        }
        try {
            if (pending != null) release.accept(pending);
        } finally {
            // The late failure is reported even if releasing the pending frame throws.
            reportLate(late);
        }
    }
}
