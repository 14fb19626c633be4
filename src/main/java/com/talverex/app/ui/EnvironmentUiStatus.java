package com.talverex.app.ui;

import android.content.Context;
import android.os.SystemClock;

import com.talverex.app.core.EnvironmentAccess;
import com.talverex.app.core.HarnessController;
import com.talverex.app.core.StartupRepairs;
import com.talverex.app.util.RuntimeUpgradeState;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class EnvironmentUiStatus {
    static final class Snapshot {
        final boolean known;
        final boolean ready;
        final boolean recovery;
        final boolean repairs;

        Snapshot(boolean known, boolean ready, boolean recovery, boolean repairs) {
            this.known = known;
            this.ready = ready;
            this.recovery = recovery;
            this.repairs = repairs;
        }
    }

    /**
     * One worker thread, and with the running flag at most one refresh is ever pending.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Written by the worker outside the lock; volatile makes new snapshots visible to callers.
     * known stays false until the first refresh ends.
     */
    private static volatile Snapshot value = new Snapshot(false, false, false, false);
    private static boolean running;
    private static long requested;
    private static Context owner;

    // Returns the last snapshot and refreshes it in the background at most every 2.5 s.
    static synchronized Snapshot get(Context context) {
        long now = SystemClock.elapsedRealtime();
        // The snapshot belongs to one Application; another one starts over unknown.
        Context app = context.getApplicationContext();
        if (owner != app) { owner = app; value = new Snapshot(false, false, false, false); requested = 0; }
        // Zero means never requested. A refresh starting at 10000 ms allows the next one from
        // 12500 ms.
        if (!running && (requested == 0 || now - requested >= 2500)) {
            running = true;
            requested = now;
            // The application context keeps the queued task from holding the caller's context.
            IO.execute(() -> {
                try {
                    synchronized (EnvironmentUiStatus.class) { if (owner != app) return; }
                    HarnessController c = HarnessController.get(app);
                    boolean ready = c.isEnvironmentReady(), upgrade =
                        RuntimeUpgradeState.maintenanceRequired(ready,
                            EnvironmentAccess.runtimeLatest(c));
                    Snapshot next = new Snapshot(true, ready, upgrade
                        || MainEntryMaintenance.blocksEntry(c), StartupRepairs.pending(app));
                    synchronized (EnvironmentUiStatus.class) { if (owner == app) value = next; }
                } finally { synchronized (EnvironmentUiStatus.class) { running = false; } }
            });
        }
        return value;
    }

    /** Reads the status again now; {@code landed} runs on the worker once that reading is in. */
    static void refresh(Context context, Runnable landed) {
        Context app = context.getApplicationContext();
        synchronized (EnvironmentUiStatus.class) { requested = 0; }
        // The worker runs one task at a time: a reading get starts here, or one already queued,
        // ends before landed is queued.
        IO.execute(() -> { get(app); IO.execute(landed); });
    }
}
