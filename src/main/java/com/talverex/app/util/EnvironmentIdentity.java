package com.talverex.app.util;

/** When an environment task may start by itself: once per candidate runtime, never over open work. */
public final class EnvironmentIdentity {
    private EnvironmentIdentity() {}

    /** A task recorded as running that is not live, or one that never reported an end. */
    public static boolean unresolvedTask(BackupTaskState.Status status) {
        return status == BackupTaskState.Status.RUNNING
                || status == BackupTaskState.Status.PREVIEW
                || status == BackupTaskState.Status.INTERRUPTED;
    }

    public static boolean shouldAutoStart(boolean readyAndAttempted, boolean busy, boolean pending,
            String candidate, String attempted, BackupTaskState.Status status,
            boolean environmentReady, boolean unresolvedWeb) {
        if (busy || pending || unresolvedWeb || unresolvedTask(status)) return false;
        // A ready environment whose repair was already made (its runtime is the latest) is left alone.
        if (environmentReady && readyAndAttempted) return false;
        String key = candidate == null ? "" : candidate;
        return !key.isEmpty() && !key.equals(attempted);
    }
}
