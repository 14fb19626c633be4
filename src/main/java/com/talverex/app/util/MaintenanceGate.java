package com.talverex.app.util;

/** The exclusive hold of environment maintenance: one owner thread at a time. */
public final class MaintenanceGate {
    private static final MaintenanceGate SHARED = new MaintenanceGate();
    private Thread owner;

    public static MaintenanceGate shared() { return SHARED; }

    /** False while another thread holds the gate. */
    public synchronized boolean enter() {
        if (owner != null && owner != Thread.currentThread()) return false;
        owner = Thread.currentThread();
        return true;
    }

    public synchronized void exit() {
        if (owner == Thread.currentThread()) owner = null;
    }

    public synchronized boolean isExclusive() { return owner != null; }

    public synchronized boolean isOwner() { return owner == Thread.currentThread(); }
}
