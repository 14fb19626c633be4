package com.talverex.app.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * One exclusive environment task at a time (tryAcquire), plus a count of the shared runtime work
 * in flight (RuntimeWorkPort), which maintenance waits for.
 */
public final class EnvironmentTaskGate {
    private static final Object LOCK = new Object();
    private static Lease active;
    private static final List<String> shared = new ArrayList<>();

    private EnvironmentTaskGate() {}

    public static final class Lease {
        private final String kind;
        private Thread owner;
        private boolean closed;

        private Lease(String kind) { this.kind = kind; }

        /** Runs the work on this thread as the lease owner. */
        public <T> T run(Callable<T> work) throws Exception {
            synchronized (LOCK) {
                if (closed) throw new IllegalStateException("ENV_TASK_LEASE_CLOSED");
                owner = Thread.currentThread();
            }
            try {
                return work.call();
            } finally {
                synchronized (LOCK) { owner = null; }
            }
        }

        public void close() {
            synchronized (LOCK) {
                closed = true;
                if (active == this) active = null;
            }
        }
    }

    /** Null while another task holds the gate. */
    public static Lease tryAcquire(String kind) {
        synchronized (LOCK) {
            if (active != null) return null;
            return active = new Lease(kind == null ? "" : kind);
        }
    }

    public static boolean isBusy() { synchronized (LOCK) { return active != null; } }

    public static boolean ownsCurrentThread() {
        synchronized (LOCK) { return active != null && active.owner == Thread.currentThread(); }
    }

    /** The kind of the exclusive task, or "" when the gate is free. */
    public static String activeKind() { synchronized (LOCK) { return active == null ? "" : active.kind; } }

    public static int sharedCount() { synchronized (LOCK) { return shared.size(); } }

    public static List<String> sharedKinds() { synchronized (LOCK) { return new ArrayList<>(shared); } }

    static void enterShared(String kind) { synchronized (LOCK) { shared.add(kind); } }

    static void exitShared(String kind) { synchronized (LOCK) { shared.remove(kind); } }
}
