package com.talverex.app.util;

/** The Web run's generation and phase; it is also the lock Web start and stop share. */
public final class WebLifecycle {
    public enum Phase { IDLE, STARTING, RUNNING, STOPPING }

    private long generation;
    private Phase phase = Phase.IDLE;
    private boolean userStopped;

    public synchronized long generation() { return generation; }

    public synchronized boolean isCurrent(long value) { return value == generation; }

    public synchronized Phase phase() { return phase; }

    public synchronized boolean isStopping() { return phase == Phase.STOPPING; }

    public synchronized boolean isUserStopped() { return userStopped; }

    /**
     * Returns the new generation, or -1 while stopping, while a run is active unless restart, or
     * for a boot command after the user stopped the Web.
     */
    public synchronized long beginStart(boolean restart, boolean bootCommand) {
        if (phase == Phase.STOPPING || (phase != Phase.IDLE && !restart) || (bootCommand && userStopped)) {
            return -1L;
        }
        if (!bootCommand) userStopped = false;
        phase = Phase.STARTING;
        return ++generation;
    }

    /** The start of this generation reached ready. */
    public synchronized boolean running(long value) {
        if (value != generation || phase != Phase.STARTING) return false;
        phase = Phase.RUNNING;
        return true;
    }

    /** Takes over a run found from an earlier app process; its generation must be newer. */
    public synchronized boolean adopt(long value) {
        if (phase != Phase.IDLE || value <= generation) return false;
        generation = value;
        phase = Phase.RUNNING;
        return true;
    }

    /** Supersedes the current run with a stop generation. */
    public synchronized long beginStop() {
        phase = Phase.STOPPING;
        return ++generation;
    }

    public synchronized long beginUserStop() {
        userStopped = true;
        return beginStop();
    }

    /** The run or stop of this generation ended; the generation stays, so a waiting start can resume. */
    public synchronized boolean ended(long value) {
        if (value != generation || phase == Phase.IDLE) return false;
        phase = Phase.IDLE;
        return true;
    }
}
