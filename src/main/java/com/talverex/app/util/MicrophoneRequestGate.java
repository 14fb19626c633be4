/*
 * Admits one microphone permission request at a time: begin issues an increasing id, or -1 while
 * one is pending, and only resolve with that id ends it.
 */
package com.talverex.app.util;

/** Tracks one outstanding microphone permission grant; cancellation fixes denial. */
public final class MicrophoneRequestGate {
    private long next;
    private long active;
    private boolean cancelled;

    public synchronized long begin() {
        if (active != 0) return -1L;
        long id = ++next;
        active = id;
        cancelled = false;
        return id;
    }

    public synchronized void cancel() {
        if (active != 0) cancelled = true;
    }

    /**
     * A cancelled or unreconciled request still ends here, but is denied.
     */
    public synchronized boolean resolve(long id, boolean granted, boolean reconciled) {
        if (id <= 0 || id != active) return false;
        boolean grant = granted && reconciled && !cancelled;
        active = 0;
        cancelled = false;
        return grant;
    }
}
