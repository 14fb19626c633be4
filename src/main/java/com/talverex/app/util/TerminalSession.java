package com.talverex.app.util;

/** Line-based (simple) terminal session model; its state drives the session dot. */
public final class TerminalSession {
    public enum State { STARTING, READY, BUSY, STOPPING, FAILED, EXITED }

    private TerminalSession() {}
}
