/*
 * Answers whether the runtime environment is ready through a ReadinessCache with a 10-second
 * lifetime. The cache is given the readiness check, a fingerprint string, the maintenance flag as
 * 1 or 0, and the elapsed-realtime clock. ready() returns the cached answer, and invalidate()
 * clears it.
 */
package com.talverex.app.ui;

import android.content.Context;
import android.os.SystemClock;

import com.talverex.app.core.BackupTask;
import com.talverex.app.runtime.ProotBootstrap;
import com.talverex.app.util.BackupTaskState;
import com.talverex.app.util.ReadinessCache;

import java.io.File;

/**
 * Short-lived cache over the Proot readiness predicate, keyed by the backup
 * task state, the maintenance flag and a fingerprint of sentinel files.
 */
final class TerminalReadiness {
    /**
     * Cache lifetime in milliseconds, passed to the cache.
     */
    static final long TTL_MS = 10_000L;

    private final ProotBootstrap proot;
    private final BackupTask task;
    private final File files;
    private final ReadinessCache cache;

    TerminalReadiness(Context context, ProotBootstrap proot) {
        this.proot = proot;
        task = BackupTask.get(context);
        files = context.getApplicationContext().getFilesDir();
        cache = new ReadinessCache(
                proot::isEnvironmentReady,
                this::fingerprint,
                () -> task.maintenanceBusy() ? 1L : 0L,
                SystemClock::elapsedRealtime,
                TTL_MS);
    }

    boolean ready() { return cache.cached(); }

    void invalidate() { cache.invalidate(); }

    /**
     * Joins the backup task's id and status with each marker file's modification time and length,
     * as id/status;time:length;... . A missing file reports 0 for both, so creating, deleting or
     * rewriting any file changes the string.
     */
    private String fingerprint() {
        BackupTaskState.Snapshot backup = task.snapshot();
        File rootfs = proot.getRootfsDir();
        StringBuilder output = new StringBuilder(192)
                .append(backup.id).append('/').append(backup.status).append(';');
        File[] paths = {
                new File(files, "linux/.offline-extracted"),
                new File(files, "linux/.runtime-descriptor.json"),
                new File(files, "runtime-health"),
                new File(rootfs, "usr/bin/bash"),
                new File(rootfs, "usr/local/lib/node_modules/@deepseek-ai/dsh/lib/bin.js")
        };
        for (File path : paths) {
            output.append(path.lastModified()).append(':').append(path.length()).append(';');
        }
        return output.toString();
    }
}
