package com.talverex.app.util;

/** Marks labelled guest work as in flight until closed, so maintenance can wait for it. */
public final class RuntimeWorkPort {
    private RuntimeWorkPort() {}

    public static final class Work implements AutoCloseable {
        private final String label;
        private boolean closed;

        private Work(String label) { this.label = label; }

        @Override
        public synchronized void close() {
            if (closed) return;
            closed = true;
            EnvironmentTaskGate.exitShared(label);
        }
    }

    public static Work begin(String label) {
        String kind = label == null ? "" : label;
        EnvironmentTaskGate.enterShared(kind);
        return new Work(kind);
    }
}
