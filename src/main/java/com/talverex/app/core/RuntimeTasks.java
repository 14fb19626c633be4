package com.talverex.app.core;

import com.talverex.app.util.RuntimeWorkPort;

/** Labelled runtime work for try-with-resources; the count lives in RuntimeWorkPort. */
public final class RuntimeTasks implements AutoCloseable {
    private final RuntimeWorkPort.Work work;

    private RuntimeTasks(RuntimeWorkPort.Work work) { this.work = work; }

    public static RuntimeTasks begin(String label) { return new RuntimeTasks(RuntimeWorkPort.begin(label)); }

    @Override
    public void close() { work.close(); }
}
