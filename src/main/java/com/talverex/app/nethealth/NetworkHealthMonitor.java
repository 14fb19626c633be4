/*
 * Keeps a local ledger of non-OK network health verdicts for the app's process. Network changes
 * and background transitions schedule a debounced evaluation on one daemon worker thread, a
 * fixed-delay heartbeat reports frozen gaps, and checkNow runs a probed check on demand. Each
 * evaluation gathers Signals from the harness controller, the connectivity snapshot and the DNS
 * report, classifies them with NetworkHealthPolicy, and record appends non-OK verdicts and saves
 * them through a temp file and rename. The mutable fields events, settle, lastBeat and pendingGap
 * are read and written only by tasks on the worker; published and lastVerdict are volatile so
 * other threads can read them.
 */
package com.talverex.app.nethealth;

import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.talverex.app.core.ConfigStore;
import com.talverex.app.core.HarnessController;
import com.talverex.app.device.NetworkDiagnostics;
import com.talverex.app.device.NetworkStateMonitor;
import com.talverex.app.util.NetworkHealthPolicy;
import com.talverex.app.util.NetworkSnapshot;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Runtime network health recorder. Decision logic lives in
 * {@link NetworkHealthPolicy}; this class wires OS signals to it and persists
 * the resulting local ledger. Nothing here is uploaded anywhere.
 */
public final class NetworkHealthMonitor {
    private static final String TAG = "DSHA-NETHEALTH";
    private static final String HARNESS_SERVICE = "com.talverex.app.HarnessService";
    private static final long BACKGROUND_SETTLE_MS = 3_000L;
    private static final long NETWORK_SETTLE_MS = 5_000L;
    /**
     * Lock for the double-checked creation of instance in ensureStarted.
     */
    private static final Object START = new Object();
    private static volatile NetworkHealthMonitor instance;

    private final Context app;
    private final ScheduledExecutorService worker;
    private final File store;
    private volatile List<NetworkHealthPolicy.Event> published = Collections.emptyList();
    private volatile NetworkHealthPolicy.Verdict lastVerdict = NetworkHealthPolicy.Verdict.OK;
    /**
     * Null until the queued load task has run; record loads it itself if it is still null.
     */
    private List<NetworkHealthPolicy.Event> events;
    private ScheduledFuture<?> settle;
    /**
     * Zero means there is no previous beat to measure a gap from.
     */
    private long lastBeat;
    /**
     * Gap found by heartbeat and handed to the next evaluation, which resets it to zero.
     */
    private long pendingGap;

    private NetworkHealthMonitor(Context context) {
        app = context.getApplicationContext();
        // One thread runs every task in turn, which is what lets the unsynchronised fields be
        // shared without locks.
        worker = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "dsha-nethealth");
            thread.setDaemon(true);
            return thread;
        });
        store = new File(new File(app.getFilesDir(), "nethealth"), "events.txt");
    }

    /** Returns the process-wide monitor, starting it on first access. */
    public static NetworkHealthMonitor ensureStarted(Context context) {
        NetworkHealthMonitor existing = instance;
        if (existing != null) return existing;
        synchronized (START) {
            if (instance == null) {
                NetworkHealthMonitor monitor = new NetworkHealthMonitor(context);
                monitor.start();
                // Assigned only after start so no caller gets a monitor whose tasks are not yet
                // set up.
                instance = monitor;
            }
            return instance;
        }
    }

    private void start() {
        // Queued first on the single worker, so the history is loaded before any evaluation or
        // heartbeat task submitted after it runs.
        worker.execute(() -> {
            events = load();
            published = List.copyOf(events);
        });
        try {
            NetworkStateMonitor.ensureStarted(app).addListener((network, snapshot) ->
                    schedule(NETWORK_SETTLE_MS));
        } catch (RuntimeException error) {
            // Without the listener, network changes no longer trigger evaluations, but the
            // heartbeat below is still scheduled.
            Log.w(TAG, "network monitor unavailable: " + error.getClass().getSimpleName());
        }
        worker.scheduleWithFixedDelay(this::heartbeat, NetworkHealthPolicy.HEARTBEAT_MS,
                NetworkHealthPolicy.HEARTBEAT_MS, TimeUnit.MILLISECONDS);
    }

    /** Schedules an evaluation after the app enters the background. */
    public void onAppBackground() {
        schedule(BACKGROUND_SETTLE_MS);
    }

    /** Immutable history snapshot. */
    public List<NetworkHealthPolicy.Event> events() {
        return published;
    }

    /** Most recent verdict (set by both scheduled evaluations and on-demand checks). */
    public NetworkHealthPolicy.Verdict lastVerdict() {
        return lastVerdict;
    }

    /**
     * On-demand check that probes the API host when connected.
     * The callback runs on the monitor executor with a null Report on failure.
     */
    public void checkNow(Consumer<Report> callback) {
        // Both the check and the callback run on the worker, so a slow callback holds up every
        // later evaluation and heartbeat.
        worker.execute(() -> {
            Report report;
            try {
                NetworkHealthPolicy.Signals signals = collect();
                // The probe is skipped when there is no connection, leaving classification to the
                // other signals.
                if (signals.connected) signals.probe = NetworkHealthProbe.run();
                NetworkHealthPolicy.Verdict verdict = NetworkHealthPolicy.classify(signals);
                String evidence = NetworkHealthPolicy.evidence(signals);
                record(verdict, evidence);
                report = new Report(verdict, evidence, "DSHA_NET_HEALTH_CHECK_V1\n"
                        + "verdict=" + verdict.name() + "\n"
                        + "evidence=" + evidence + "\n"
                        + "probe_host=" + NetworkHealthProbe.HOST + "\n"
                        + NetworkHealthPolicy.redactNetReport(netReport()));
            } catch (RuntimeException error) {
                Log.w(TAG, "check failed: " + error.getClass().getSimpleName());
                // A failed check still calls back, with null in place of a report.
                report = null;
            }
            if (callback != null) callback.accept(report);
        });
    }

    private void schedule(long delayMs) {
        worker.execute(() -> {
            // Debounces bursts: a change at 0 s and another at 2 s with a 5 s delay cancel the
            // first timer and give one evaluation at 7 s. Passing false lets an evaluation that is
            // already running finish.
            if (settle != null) settle.cancel(false);
            settle = worker.schedule(this::evaluate, delayMs, TimeUnit.MILLISECONDS);
        });
    }

    private void heartbeat() {
        try {
            long now = SystemClock.elapsedRealtime();
            // While protection is off or eco mode is on, beats are dropped and lastBeat is
            // cleared, so a pause in monitoring is not counted as a freeze when beats resume.
            if (!webActive() || new ConfigStore(app).isEcoMode()) {
                lastBeat = 0L;
                return;
            }
            // A positive result from the policy means the time since the last beat was long enough
            // to count as a freeze.
            long frozen = NetworkHealthPolicy.frozenGap(lastBeat, now);
            lastBeat = now;
            if (frozen > 0L) {
                pendingGap = frozen;
                evaluate();
            }
        } catch (RuntimeException error) {
            Log.w(TAG, "heartbeat failed: " + error.getClass().getSimpleName());
        }
    }

    private void evaluate() {
        try {
            NetworkHealthPolicy.Signals signals = collect();
            signals.frozenGapMs = pendingGap;
            pendingGap = 0L;
            if (NetworkHealthPolicy.shouldProbe(signals)) signals.probe = NetworkHealthProbe.run();
            record(NetworkHealthPolicy.classify(signals), NetworkHealthPolicy.evidence(signals));
        } catch (RuntimeException error) {
            Log.w(TAG, "evaluate failed: " + error.getClass().getSimpleName());
        }
    }

    private NetworkHealthPolicy.Signals collect() {
        NetworkHealthPolicy.Signals signals = new NetworkHealthPolicy.Signals();
        HarnessController controller = HarnessController.get(app);
        // A harness that is still starting does not count as active.
        signals.webActive = controller.requiresRuntimeProtection() && !controller.isStarting();
        signals.foregroundService = harnessForeground();
        // Prefer the registered-callback snapshot; query the system when it reports no connection.
        NetworkSnapshot snapshot = NetworkStateMonitor.ensureStarted(app).current();
        // Falls back to a direct system query when the cached snapshot shows no connection.
        if (!snapshot.connected()) snapshot = NetworkStateMonitor.query(app);
        signals.connected = snapshot.connected();
        signals.blocked = snapshot.blocked;
        signals.validated = snapshot.validated;
        signals.vpn = snapshot.vpn;
        signals.transport = snapshot.transport;
        // The DNS resolver state is parsed from the same rendered diagnostics text that checkNow
        // attaches to its report.
        signals.resolvState = NetworkHealthPolicy.resolvState(netReport());
        return signals;
    }

    private boolean webActive() {
        return HarnessController.get(app).requiresRuntimeProtection();
    }

    private String netReport() {
        return NetworkDiagnostics.render(app, new ConfigStore(app).getDnsMode(),
                List.of(new File(app.getFilesDir(), "linux/ubuntu").getAbsolutePath()));
    }

    private boolean harnessForeground() {
        try {
            ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) return false;
            // Only the first 64 running services are searched for the harness service.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(64)) {
                if (service.service == null
                        || !app.getPackageName().equals(service.service.getPackageName())
                        || !HARNESS_SERVICE.equals(service.service.getClassName())) continue;
                return service.foreground;
            }
            return false;
        } catch (RuntimeException error) {
            return true; // unknown: assume the service is in the foreground
        }
    }

    private void record(NetworkHealthPolicy.Verdict verdict, String evidence) {
        lastVerdict = verdict;
        // OK verdicts update lastVerdict but are never added to the ledger.
        if (verdict == NetworkHealthPolicy.Verdict.OK) return;
        if (events == null) events = load();
        // Entries carry wall-clock time, while gaps are measured on the elapsed-realtime clock.
        events = NetworkHealthPolicy.append(events, System.currentTimeMillis(), verdict, evidence);
        // Readers get a copy, so appends on the worker never change a list that events() has
        // already handed out.
        published = List.copyOf(events);
        save(events);
    }

    private List<NetworkHealthPolicy.Event> load() {
        try {
            // A missing file or one over 256 KiB, like any read or parse error below, gives an
            // empty history.
            if (!store.isFile() || store.length() > 256 * 1024) return new ArrayList<>();
            String text = new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8);
            return NetworkHealthPolicy.parse(text);
        } catch (Exception error) {
            return new ArrayList<>();
        }
    }

    private void save(List<NetworkHealthPolicy.Event> value) {
        File parent = store.getParentFile();
        File temp = new File(parent, store.getName() + ".tmp");
        try {
            // If the directory cannot be created the save is skipped without logging.
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) return;
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(NetworkHealthPolicy.serialize(value).getBytes(StandardCharsets.UTF_8));
                // Syncing before the rename means the file that replaces the store already has its
                // full contents on disk.
                out.getFD().sync();
            }
            // When the rename fails the temp file is removed and the previous ledger stays as it
            // was.
            if (!temp.renameTo(store)) temp.delete();
        } catch (Exception error) {
            temp.delete();
            Log.w(TAG, "save failed: " + error.getClass().getSimpleName());
        }
    }

    /** On-demand check result. */
    public static final class Report {
        public final NetworkHealthPolicy.Verdict verdict;
        public final String evidence;
        /** Complete redacted, versioned diagnostic text. */
        public final String text;

        Report(NetworkHealthPolicy.Verdict verdict, String evidence, String text) {
            this.verdict = verdict;
            this.evidence = evidence;
            this.text = text;
        }
    }
}
