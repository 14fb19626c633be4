package com.talverex.app.util;

/** Decides whether the CPU should be kept awake, releasing it after an idle grace period. */
public final class PowerPolicy {
    public static final long IDLE_GRACE_MS = 60_000L;
    private long idleSince = -1L;

    public boolean keepCpu(boolean graceEnabled, boolean wanted, boolean busy, boolean playing,
            boolean charging, boolean screenOn, boolean idle, long now) {
        // Any activity resets the idle start. A clock earlier than idleSince restarts the grace
        // period.
        if (!wanted || !idle || busy || screenOn || charging || playing) {
            idleSince = -1L;
        } else if (idleSince < 0 || now < idleSince) {
            idleSince = now;
        }
        if (!wanted) return false;
        if (!graceEnabled || busy || playing || charging || screenOn || !idle || idleSince < 0) return true;
        // For example, idle since 10_000 keeps the CPU awake until now reaches 70_000.
        return now - idleSince < IDLE_GRACE_MS;
    }
}
