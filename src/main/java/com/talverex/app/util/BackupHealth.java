/*
 * evaluate checks its inputs in a fixed order, so activity outranks errors and an error outranks
 * the backup's age. severity then folds the six levels into ranks 0 to 2, and ageDays reports
 * whole days for display.
 */
package com.talverex.app.util;

/**
 * Single source of truth for backup-health classification from the last
 * backup time, the last error and the running/pending state.
 */
public final class BackupHealth {
    public enum Level { RUNNING, PENDING, FAILED, NEVER, STALE, PROTECTED }

    private static final long DAY = 86_400_000L;
    public static final int STALE_DAYS = 7;

    private BackupHealth() {
    }

    public static Level evaluate(long lastBackupMillis, String lastError,
                                 boolean busy, boolean pending, long now) {
        if (busy) return Level.RUNNING;
        if (pending) return Level.PENDING;
        if (lastError != null && !lastError.isEmpty()) return Level.FAILED;
        if (lastBackupMillis <= 0L) return Level.NEVER;
        // A backup counts as stale only past 7 full days; at exactly 7 × 86,400,000 ms it is still
        // PROTECTED.
        if (now - lastBackupMillis > STALE_DAYS * DAY) return Level.STALE;
        return Level.PROTECTED;
    }

    public static long ageDays(long lastBackupMillis, long now) {
        // An unknown backup time, or a clock behind the backup, gives 0; otherwise days are
        // truncated, so 47 hours reads as 1.
        return (lastBackupMillis <= 0L || now <= lastBackupMillis)
                ? 0L
                : (now - lastBackupMillis) / DAY;
    }

    public static int severity(Level level) {
        switch (level) {
            case PROTECTED:
            case RUNNING:
                return 0;
            case STALE:
            case NEVER:
                return 1;
            case FAILED:
            case PENDING:
            default:
                return 2;
        }
    }
}
