package com.talverex.app.saf;

import android.os.CancellationSignal;

import java.util.Timer;
import java.util.TimerTask;

/** Time limits for document-tree queries. */
public final class SafTree {
    private static final Timer TIMER = new Timer("saf-deadline", true);

    /** Cancels {@link #signal} once {@code ms} pass, unless closed before. */
    public static final class Deadline {
        public final CancellationSignal signal = new CancellationSignal();
        private final TimerTask task = new TimerTask() {
            @Override public void run() { signal.cancel(); }
        };

        /** Throws OperationCanceledException once the deadline has passed. */
        public void check() {
            signal.throwIfCanceled();
        }

        public void close() {
            task.cancel();
        }
    }

    public static Deadline newDeadline(long ms) {
        Deadline deadline = new Deadline();
        TIMER.schedule(deadline.task, Math.max(0, ms));
        return deadline;
    }

    private SafTree() {}
}
