/*
 * Names the vscreen lifecycle stages; cleanupPending() is true for START_UNKNOWN, DISCONNECTED,
 * CLOSING and CLOSE_UNKNOWN, and false for STOPPED, STARTING and READY.
 */
package com.talverex.app.util;

public enum VirtualScreenLifecycleState {
    STOPPED,
    STARTING,
    READY,
    START_UNKNOWN,
    DISCONNECTED,
    CLOSING,
    CLOSE_UNKNOWN;

    public boolean cleanupPending() {
        return this == START_UNKNOWN || this == DISCONNECTED
                || this == CLOSING || this == CLOSE_UNKNOWN;
    }
}
