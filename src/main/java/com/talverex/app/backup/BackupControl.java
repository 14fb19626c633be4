package com.talverex.app.backup;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

/** Cancellation of one backup-style job; a child is cancelled with its parent. */
public final class BackupControl {
    private final BackupControl parent;
    private final List<Runnable> listeners = new ArrayList<>();
    private volatile boolean cancelled;

    public BackupControl(BackupControl parent) {
        this.parent = parent;
        if (parent != null) parent.onCancel(this::cancel);
    }

    public void check() throws IOException {
        if (isCancelled()) throw new InterruptedIOException("CANCELLED");
    }

    public void cancel() {
        List<Runnable> run;
        synchronized (listeners) {
            if (cancelled) return;
            cancelled = true;
            run = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Runnable listener : run) listener.run();
    }

    public boolean isCancelled() {
        return cancelled || (parent != null && parent.isCancelled());
    }

    /** Runs {@code listener} on cancellation (at once if already cancelled) until the result is closed. */
    public AutoCloseable onCancel(Runnable listener) {
        synchronized (listeners) {
            if (!cancelled) {
                listeners.add(listener);
                return () -> { synchronized (listeners) { listeners.remove(listener); } };
            }
        }
        listener.run();
        return () -> { };
    }
}
