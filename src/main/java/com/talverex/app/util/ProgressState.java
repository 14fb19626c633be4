package com.talverex.app.util;

/** One attempt's progress: IDLE, then RUNNING with a percent, then one terminal phase. */
public final class ProgressState {
    public enum Phase { IDLE, RUNNING, COMPLETED, FAILED, CANCELLED }

    private Phase phase = Phase.IDLE;
    private int percent;
    private boolean cancelRequested;

    public boolean start() {
        if (phase != Phase.IDLE) return false;
        phase = Phase.RUNNING;
        return true;
    }

    /** Clamped to 0..100; true when the shown value changed. */
    public boolean report(int value) {
        if (phase != Phase.RUNNING) return false;
        int next = Math.max(0, Math.min(100, value));
        if (next == percent) return false;
        percent = next;
        return true;
    }

    public boolean complete() { return end(Phase.COMPLETED); }
    public boolean fail() { return end(Phase.FAILED); }
    public boolean cancelled() { return end(Phase.CANCELLED); }

    private boolean end(Phase terminal) {
        if (phase != Phase.RUNNING) return false;
        phase = terminal;
        if (terminal == Phase.COMPLETED) percent = 100;
        return true;
    }

    /** Only the first request while running is accepted. */
    public boolean requestCancel() {
        if (phase != Phase.RUNNING || cancelRequested) return false;
        cancelRequested = true;
        return true;
    }

    public boolean cancelRequested() { return cancelRequested; }
    public boolean running() { return phase == Phase.RUNNING; }
    public int percent() { return percent; }
    public Phase phase() { return phase; }

    public void reset() {
        phase = Phase.IDLE;
        percent = 0;
        cancelRequested = false;
    }
}
