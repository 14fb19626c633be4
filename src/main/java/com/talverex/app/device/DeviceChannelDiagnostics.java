/*
 * Captures a point-in-time picture of root, Shizuku, ADB and environment-gate state, plus a
 * process list when Shizuku permission is held, and writes it as one new file under the app's
 * files directory. record and recordNow both hand the work to a daemon thread that runs write.
 * They share the RUNNING flag, so at most one snapshot thread is in flight at a time, and record
 * also uses the per-key timestamps in LAST to throttle repeats. Every entry point calls init
 * first, and nothing is recorded until some call has supplied a non-null Context.
 * recordFirstStartAfterUpgrade keeps a version code in SharedPreferences and calls record when the
 * stored code differs.
 */
package com.talverex.app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;
import android.util.Log;

import com.talverex.app.DeviceBridgeService;
import com.talverex.app.RootShell;
import com.talverex.app.ShizukuShell;
import com.talverex.app.bridge.AdbBridge;
import com.talverex.app.util.DeviceChannelSnapshot;
import com.talverex.app.util.EnvironmentTaskGate;
import com.talverex.app.util.SensitiveData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Best-effort device-channel state recorder. It only reads state other modules already
 * expose (RootShell.enabled()/slotSnapshot()/lastResultSummary(), ShizukuShell.status(),
 * DeviceBridgeService.isAdbEnabled()/adbState/adbDetail, AdbBridge.isPairing(),
 * EnvironmentTaskGate.activeKind()/sharedCount()/sharedKinds()) and writes them, together
 * with a filtered process list, to a snapshot file.
 */
public final class DeviceChannelDiagnostics {
    private static final String TAG = "DSHA-DEVCHAN";
    /**
     * Bounds how long write waits for the ps output; a slower reader is abandoned and the snapshot
     * carries an empty process list.
     */
    private static final long PROCESS_READ_TIMEOUT_MS = 10_000L;

    /**
     * Set only by the first init with a non-null context, and always to its application context
     * rather than the caller's own context; later contexts are ignored.
     */
    private static volatile Context app;
    /**
     * Time of the last scheduled snapshot for each trigger key; record reads it for throttling,
     * while recordNow only overwrites it.
     */
    private static final Map<String, Long> LAST = new ConcurrentHashMap<>();
    /**
     * True while a snapshot thread is in flight; it is claimed with compareAndSet before the
     * thread starts and cleared when the thread ends, whether write succeeds or throws.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean();

    private DeviceChannelDiagnostics() {
    }

    public static void init(Context context) {
        if (context != null && app == null) {
            app = context.getApplicationContext();
        }
    }

    /**
     * Asynchronous, throttled -- for routine boundary/status triggers. Never blocks the
     * caller; a concurrent or too-soon trigger is simply skipped.
     */
    public static void record(Context context, String trigger) {
        try {
            init(context);
            Context c = app;
            if (c == null || trigger == null) {
                return;
            }
            long now = System.currentTimeMillis();
            // The key is the part before the first colon, so "first-start-after-upgrade:12->357"
            // and "first-start-after-upgrade:13->357" share one throttle entry; a trigger without
            // a colon is its own key.
            String key = trigger.contains(":") ? trigger.substring(0, trigger.indexOf(':')) : trigger;
            Long last = LAST.get(key);
            // The throttle is checked before RUNNING is claimed, so a trigger that comes too soon
            // never touches the flag; if another snapshot holds RUNNING, the trigger is dropped,
            // not queued.
            if (!DeviceChannelSnapshot.due(last, now) || !RUNNING.compareAndSet(false, true)) {
                return;
            }
            // The timestamp is stored only once a snapshot is actually scheduled, so a trigger
            // dropped because another snapshot was running is not throttled on its next call.
            LAST.put(key, now);
            Thread thread = new Thread(() -> {
                try {
                    // RUNNING is cleared on both paths below: in the finally after logging a
                    // failure, and after a normal return.
                    write(c, trigger, now);
                } catch (Throwable failure) {
                    try {
                        Log.w(TAG, "snapshot failed: " + SensitiveData.redact(String.valueOf(failure)));
                    } finally {
                        RUNNING.set(false);
                    }
                    return;
                }
                RUNNING.set(false);
            }, "dsha-device-channel-snapshot");
            // A daemon thread does not keep the VM alive, so a pending snapshot cannot hold up
            // process exit.
            thread.setDaemon(true);
            thread.start();
        } catch (Throwable failure) {
            // Clears RUNNING so that a launch failing after the flag was claimed does not leave it
            // set for every later call.
            RUNNING.set(false);
        }
    }

    /**
     * Waits a bounded time for the snapshot to be written. Skips rather than competing
     * with an in-flight snapshot; never waits forever.
     */
    public static void recordNow(Context context, String trigger, long maxWaitMs) {
        try {
            init(context);
            Context c = app;
            if (c == null || trigger == null) {
                return;
            }
            // There is no throttle here: only an in-flight snapshot causes a skip, and the call
            // then returns at once without waiting.
            if (!RUNNING.compareAndSet(false, true)) {
                return;
            }
            long now = System.currentTimeMillis();
            // Unlike record, this stores the full trigger, colon suffix included, as the key.
            LAST.put(trigger, now);
            Thread thread = new Thread(() -> {
                try {
                    write(c, trigger, now);
                } catch (Throwable failure) {
                    try {
                        Log.w(TAG, "snapshot failed: " + SensitiveData.redact(String.valueOf(failure)));
                    } finally {
                        RUNNING.set(false);
                    }
                    return;
                }
                RUNNING.set(false);
            }, "dsha-device-channel-snapshot");
            thread.setDaemon(true);
            thread.start();
            // join gives up after maxWaitMs, and the snapshot thread keeps running and finishes on
            // its own. A zero or negative wait skips the join entirely.
            if (maxWaitMs > 0) {
                thread.join(maxWaitMs);
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (Throwable ignored) {
        }
    }

    /** Records the first start after the stored version code changed. */
    public static void recordFirstStartAfterUpgrade(Context context) {
        try {
            init(context);
            Context c = app;
            if (c == null) {
                return;
            }
            SharedPreferences prefs = c.getSharedPreferences("dsha_device_channel_diagnostics", Context.MODE_PRIVATE);
            // The default 0 is what a fresh install or cleared preferences return.
            int last = prefs.getInt("startedVersionCode", 0);
            // The stored code is rewritten on any mismatch, so a given code triggers this path at
            // most once per preference store.
            if (last != 357) {
                prefs.edit().putInt("startedVersionCode", 357).apply();
                // A stored 0 means no earlier start was recorded, so a first install is stored
                // without a snapshot; for example, a stored 350 yields the trigger
                // "first-start-after-upgrade:350->357".
                if (last != 0) {
                    record(c, "first-start-after-upgrade:" + last + "->357");
                }
            }
        } catch (Throwable ignored) {
        }
    }

    public static File directory(Context context) {
        // The location is resolved from the application context on each call, under the app's
        // private files directory.
        return new File(context.getApplicationContext().getFilesDir(), "diagnostics/device-channel");
    }

    private static void write(Context context, String trigger, long capturedAt) throws Exception {
        // LinkedHashMap keeps insertion order, so the fields render in the order they are added
        // below.
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("app.versionCode", String.valueOf(357));
        fields.put("app.pid", String.valueOf(Process.myPid()));
        fields.put("root.enabled", String.valueOf(RootShell.enabled(context)));
        fields.put("root.slots", RootShell.slotSnapshot());
        fields.put("root.last", RootShell.lastResultSummary());
        fields.put("shizuku", ShizukuShell.status());
        fields.put("adb.enabled", String.valueOf(DeviceBridgeService.isAdbEnabled(context)));
        fields.put("adb.state", DeviceBridgeService.adbState);
        // Only adb.detail and the trigger pass through redact; every other field is written
        // exactly as returned.
        fields.put("adb.detail", SensitiveData.redact(DeviceBridgeService.adbDetail));
        fields.put("adb.pairing", String.valueOf(AdbBridge.isPairing()));
        fields.put("environment.exclusive", EnvironmentTaskGate.activeKind());
        fields.put("environment.shared", EnvironmentTaskGate.sharedCount() + " " + EnvironmentTaskGate.sharedKinds());

        String filteredProcesses = "";
        // Listing processes requires Shizuku permission; without it the snapshot gets an empty
        // list.
        if (ShizukuShell.hasPermission()) {
            // A one-element array lets the lambda hand its result back to this thread.
            final String[] processes = {""};
            // Running exec on a separate daemon thread means a hung command stalls write for no
            // longer than PROCESS_READ_TIMEOUT_MS.
            Thread processReader = new Thread(() -> {
                try {
                    processes[0] = ShizukuShell.exec("ps -A -o PID,PPID,UID,ETIME,NAME");
                } catch (Throwable ignored) {
                }
            }, "dsha-device-channel-ps");
            processReader.setDaemon(true);
            processReader.start();
            try {
                processReader.join(PROCESS_READ_TIMEOUT_MS);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
            // Output is used only from a reader that has finished; if the reader is still running
            // after the timeout, any late result is ignored and the empty string stays.
            if (!processReader.isAlive()) {
                filteredProcesses = processes[0];
            }
        }

        String body = DeviceChannelSnapshot.render(SensitiveData.redact(trigger), capturedAt, fields,
                DeviceChannelSnapshot.filterProcesses(filteredProcesses));
        File dir = directory(context);
        // Either an existing directory or a successful mkdirs lets the write continue; otherwise
        // the exception ends this snapshot and the calling thread logs it.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("SNAPSHOT_DIR");
        }
        File target = null;
        // Tries up to 100 names for the same capture time and takes the first one that does not
        // exist, so snapshots captured in the same millisecond do not overwrite each other.
        for (int entropy = 0; entropy < 100; entropy++) {
            File candidate = new File(dir, DeviceChannelSnapshot.fileName(capturedAt, entropy));
            if (!candidate.exists()) {
                target = candidate;
                break;
            }
        }
        if (target == null) {
            throw new IOException("SNAPSHOT_NAME");
        }
        // The staging file is dot-prefixed and sits in the same directory, so the rename below
        // stays within one filesystem.
        File staging = new File(dir, "." + target.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(staging)) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
            // sync flushes the bytes to storage before the rename makes the file visible under its
            // final name.
            out.getFD().sync();
        }
        // If the rename fails, the staging file is deleted so no half-published temp file is left
        // behind.
        if (!staging.renameTo(target)) {
            staging.delete();
            throw new IOException("SNAPSHOT_RENAME");
        }
        String[] names = dir.list();
        if (names != null) {
            // The directory listing, which includes the new file, is passed to expired with a
            // limit of 5, and each name it returns is deleted; failed deletes are ignored.
            for (String expired : DeviceChannelSnapshot.expired(new ArrayList<>(Arrays.asList(names)), 5)) {
                new File(dir, expired).delete();
            }
        }
        Log.i(TAG, "snapshot " + target.getName() + " trigger=" + SensitiveData.redact(trigger));
    }
}
