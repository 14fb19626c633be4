package com.talverex.app.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.talverex.app.core.BackupTask;
import com.talverex.app.core.DiagnosticLog;
import com.talverex.app.core.HarnessController;
import com.talverex.app.core.MaintenanceCoordinator;
import com.talverex.app.util.BackupTaskState;
import com.talverex.app.util.DeployDisplay;
import com.talverex.app.util.DeployStages;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Deploy watcher that reduces the persisted {@link BackupTaskState.Snapshot}
 * to one stable {@link DeployStages.View} and publishes it to subscribers.
 *
 * <p>Per-deploy memory (observed ids, install state at start, chosen mode,
 * high-water stage, collapsed ids and success timestamps) is static so it
 * outlives an Activity recreation within one process. Instance state is
 * confined to the main thread; world probes run on one background worker.
 */
final class DeployMonitor implements DefaultLifecycleObserver {

    /** Deploy ids whose terminal repair card the user collapsed. */
    private static final Set<Long> COLLAPSED = ConcurrentHashMap.newKeySet();

    /** When each deploy id's SUCCEEDED snapshot was first observed. */
    private static final Map<Long, Long> SUCCESS_AT = new ConcurrentHashMap<>();

    /**
     * Deploy ids seen live or noted at dispatch. The phase classification reads this.
     */
    private static final Set<Long> OBSERVED = ConcurrentHashMap.newKeySet();
    /**
     * Install state when each deploy id started. The first value recorded wins.
     */
    private static final Map<Long, Boolean> INSTALLED_AT_START = new ConcurrentHashMap<>();
    /** High-water stage per deploy id, so the graph resumes rather than rewinds. */
    private static final Map<Long, Integer> REACHED = new ConcurrentHashMap<>();
    /** Install-vs-upgrade mode decided for a deploy id; pinned once chosen. */
    private static final Map<Long, DeployStages.Mode> MODES = new ConcurrentHashMap<>();

    /**
     * One thread serialises probes. As a daemon it never keeps the process alive.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "dsha-deploy-monitor");
        t.setDaemon(true);
        return t;
    });

    private final Context context;
    private final BackupTask task;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Consumer<DeployStages.View>> listeners = new CopyOnWriteArrayList<>();

    /**
     * Stays idle until the first publish. current() exposes it.
     */
    private DeployStages.View current = DeployStages.idle();
    private String published = "";

    /**
     * Null until the first probe lands. It is treated as not ready in the meantime.
     */
    private Boolean ready;
    private boolean pending;
    private boolean installed;
    private String probedKey = "";
    private long probedAt;
    private boolean probing;
    private long probeToken;

    private boolean polling;
    private boolean destroyed;

    private final Runnable poll = new Runnable() {
        public void run() {
            if (!polling || destroyed) return;
            tick();
            // Reposts itself each second until paused or destroyed.
            main.postDelayed(this, 1000L);
        }
    };

    DeployMonitor(LifecycleOwner owner, Context context,
                  Consumer<DeployStages.View> listener) {
        // The application context is kept, because probes on the static executor may outlive this
        // instance.
        this.context = context.getApplicationContext();
        this.task = BackupTask.get(context);
        if (listener != null) listeners.add(listener);
        owner.getLifecycle().addObserver(this);
    }

    // ---- shared deploy memory: callable from anywhere, no live instance ----

    /** Records that {@code id} was watched from dispatch, along with its
     *  install state at start (first value wins). */
    static void noteStarted(Context context, long id, boolean environmentReady) {
        // Non-positive ids are ignored.
        if (id <= 0L) return;
        OBSERVED.add(id);
        INSTALLED_AT_START.putIfAbsent(id, environmentReady);
    }

    /** The user dismissed this deploy's repair card. */
    static void collapse(long id) {
        if (id > 0L) COLLAPSED.add(id);
    }

    static boolean collapsed(long id) {
        return COLLAPSED.contains(id);
    }

    /** Monotonic timestamp for a SUCCEEDED snapshot, latched on first
     *  observation. */
    static long successSeenAt(long id) {
        // computeIfAbsent keeps the first timestamp, so later calls return the same value.
        return SUCCESS_AT.computeIfAbsent(id, k -> SystemClock.elapsedRealtime());
    }

    // ---- instance API ----

    /** Latest reduced view; {@link DeployStages#idle()} until one is published. */
    DeployStages.View current() {
        return current;
    }

    boolean environmentReady() {
        return Boolean.TRUE.equals(ready);
    }

    boolean pendingMaintenance() {
        return pending;
    }

    /** True once the first world probe has landed. */
    boolean known() {
        return ready != null;
    }

    void subscribe(Consumer<DeployStages.View> listener) {
        // Adding the same listener twice is ignored.
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    void unsubscribe(Consumer<DeployStages.View> listener) {
        listeners.remove(listener);
    }

    /** Forces a re-probe of the world and re-evaluates immediately. */
    void refreshNow() {
        if (destroyed) return;
        // Zeroing the probe time makes the probe look stale, so this tick starts a new one unless
        // one is already running.
        probedAt = 0L;
        tick();
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        if (destroyed) return;
        polling = true;
        probedAt = 0L;
        // Removing first keeps repeated resumes from stacking two polling loops.
        main.removeCallbacks(poll);
        main.post(poll);
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        polling = false;
        main.removeCallbacks(poll);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        destroyed = true;
        polling = false;
        main.removeCallbacks(poll);
        // Later publishes reach nobody, even if a posted probe result arrives.
        listeners.clear();
        owner.getLifecycle().removeObserver(this);
    }

    /** Classifies the persisted snapshot against the last world probe and
     *  publishes the result; re-probes when the snapshot changed or the
     *  probe is older than 15 seconds. */
    private void tick() {
        BackupTaskState.Snapshot st = task.snapshot();
        boolean live = st.busy();
        if (live && DeployStages.environmentKind(st.kind)) OBSERVED.add(st.id);
        String key = st.id + ":" + st.status + ":" + live;
        long nowMs = SystemClock.elapsedRealtime();
        // The probing flag keeps at most one probe in flight. The key (for example
        // "42:<status>:true") forces a fresh probe whenever the id, status or liveness changes.
        if (!probing && (!key.equals(probedKey) || nowMs - probedAt >= 15_000L)) {
            probe(key);
        }
        // Publish only while live or once the probe matches this snapshot.
        if (live || key.equals(probedKey)) {
            // Capture the install state at start once the probe has landed.
            if (live && ready != null) {
                INSTALLED_AT_START.putIfAbsent(st.id, installed);
            }
            publish(view(st, live));
        }
    }

    private DeployStages.View view(BackupTaskState.Snapshot st, boolean live) {
        boolean envReady = Boolean.TRUE.equals(ready);
        DeployStages.Phase phase = DeployDisplay.phase(st.status, st.kind, live,
                pending, envReady, OBSERVED.contains(st.id));
        return stagesView(st, phase, installed);
    }

    /** Reduces one classified snapshot to the shared graph view, threading
     *  the high-water mark through and up. A null or IDLE phase yields the
     *  idle view. */
    static DeployStages.View stagesView(BackupTaskState.Snapshot st,
                                        DeployStages.Phase phase,
                                        boolean installed) {
        if (phase == null || phase == DeployStages.Phase.IDLE) {
            return DeployStages.idle();
        }
        Boolean captured = INSTALLED_AT_START.get(st.id);
        DeployStages.Mode mode = MODES.get(st.id);
        // A mode already pinned for this id wins. Otherwise the install state captured at start is
        // preferred over the current probe, so a deploy that installs the environment does not
        // flip into upgrade mode halfway through.
        DeployStages.View v = DeployStages.view(mode != null ? mode
                        : DeployStages.modeFor(st.kind,
                                captured != null ? captured : installed),
                phase,
                mode != null
                        ? REACHED.getOrDefault(st.id, -1) : -1,
                st.detail, st.lastStage, st.id);
        // On first sight the pinned mode is null, so this branch also seeds the mark.
        if (v.mode != mode) {
            // Mode changed; the previous high-water mark belongs to the old
            // graph, not this one.
            REACHED.put(st.id, v.current);
        } else {
            REACHED.merge(st.id, v.current, Math::max);
        }
        MODES.put(st.id, v.mode);
        if (v.phase == DeployStages.Phase.SUCCEEDED) {
            successSeenAt(st.id);
        }
        return v;
    }

    private void publish(DeployStages.View view) {
        current = view;
        String k = DeployDisplay.key(view);
        // The current view is still updated on a repeat. Listeners hear only about changes to the
        // display key.
        if (k.equals(published)) return;
        published = k;
        for (Consumer<DeployStages.View> l : listeners) {
            try {
                l.accept(view);
            } catch (RuntimeException e) {
                DiagnosticLog.record(context, "DEPLOY_MONITOR_LISTENER",
                        e.getClass().getSimpleName());
            }
        }
    }

    private void probe(String forKey) {
        probing = true;
        final long token = ++probeToken;
        IO.execute(() -> {
            Boolean probedReady;
            boolean probedPending = false;
            boolean probedInstalled = false;
            try {
                HarnessController controller = HarnessController.get(context);
                probedReady = controller.isEnvironmentReady();
                probedPending = MaintenanceCoordinator.pending(controller);
                probedInstalled = controller.proot().isEnvironmentInstalled();
            } catch (RuntimeException e) {
                probedReady = false;
            }
            final Boolean readyResult = probedReady;
            final boolean pendingResult = probedPending;
            final boolean installedResult = probedInstalled;
            main.post(() -> {
                // Only the newest probe's result may land. Older results are dropped without
                // touching state, so a slow earlier probe cannot overwrite a fresher one.
                if (token != probeToken) return;
                probing = false;
                // Probing is cleared before this check. After destroy, nothing is stored and no
                // further tick runs.
                if (destroyed) return;
                ready = readyResult;
                pending = pendingResult;
                installed = installedResult;
                probedKey = forKey;
                probedAt = SystemClock.elapsedRealtime();
                tick();
            });
        });
    }
}
