/*
 * Reduces terminal session flags to one of four status-dot kinds through two independent static
 * mappers, one for PTY sessions and one driven by a TerminalSession.State, and both let transient
 * flags take priority over live state.
 */
package com.talverex.app.util;

/** Maps terminal process state to a compact status-dot colour. */
public final class TerminalSessionDot {
    public enum Kind { RUNNING, IDLE, PENDING, EXITED }
    private TerminalSessionDot() {}
    public static Kind forPty(boolean closing, boolean launching, boolean alive, boolean pending) {
        // Closing or launching outranks liveness, so a live process in the middle of closing still
        // shows PENDING.
        if (closing || launching) return Kind.PENDING;
        if (alive) return Kind.RUNNING;
        return pending ? Kind.PENDING : Kind.EXITED;
    }
    public static Kind forSimple(boolean closing, boolean switching, TerminalSession.State state) {
        if (closing || switching) return Kind.PENDING;
        if (state == null) return Kind.EXITED;
        switch (state) {
            case BUSY: return Kind.RUNNING;
            case READY: return Kind.IDLE;
            case STARTING:
            case STOPPING:
            case FAILED: return Kind.PENDING;
            default: return Kind.EXITED;
        }
    }
}
