/*
 * Decides whether an automatic backup should start now, measuring from the later of the last
 * success and the last attempt. Any mode other than "stop" or "interval" uses a daily time slot.
 */
package com.talverex.app.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;

public final class AutomaticBackupPolicy {
    private AutomaticBackupPolicy() {
    }

    public static boolean due(
            String mode,
            int intervalHours,
            int dailyMinuteOfDay,
            long nowMillis,
            long lastSuccessMillis,
            long lastAttemptMillis,
            long changeTimeMillis,
            ZoneId zone) {
        long retryBase = Math.max(lastSuccessMillis, lastAttemptMillis);
        if (nowMillis < retryBase) return false;
        // Stop mode fires only for a change made after that base time.
        if ("stop".equals(mode)) return changeTimeMillis > retryBase && nowMillis >= changeTimeMillis;
        if ("interval".equals(mode)) {
            // Clamped to 1..168, so 0 behaves as 1 hour and 500 as 168.
            int hours = Math.max(1, Math.min(168, intervalHours));
            return nowMillis - retryBase >= hours * 3_600_000L;
        }
        ZonedDateTime base = Instant.ofEpochMilli(retryBase).atZone(zone);
        int minute = Math.max(0, Math.min(1439, dailyMinuteOfDay));
        LocalDate baseDate = base.toLocalDate();
        ZonedDateTime scheduled = baseDate.atTime(minute / 60, minute % 60).atZone(zone);
        // Example: a base of 10:30 with minute 540 gives 09:00 that day, which is not after the
        // base, so the slot moves to 09:00 the next day.
        if (!scheduled.isAfter(base)) {
            scheduled = scheduled.toLocalDate().plusDays(1).atTime(minute / 60, minute % 60).atZone(zone);
        }
        return nowMillis >= scheduled.toInstant().toEpochMilli();
    }
}
