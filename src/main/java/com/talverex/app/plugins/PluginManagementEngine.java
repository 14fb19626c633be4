/*
 * Drives plugin catalog loading for a PluginRepository from foreground state, watcher count and
 * change signals. Public calls and repository callbacks go through dispatch onto the main looper,
 * where the Coordinator keeps its scheduling flags; probes, delays and runtime projections run on
 * a single background thread and post their results back. A scan runs in this order: beginScan,
 * probe on the worker, probed on main, bind, issueQuery, then the repository's queryFinished
 * callback closes it. A lifecycle counter lets late callbacks from an earlier foreground period be
 * dropped, and a failed source or a fresh snapshot holds off repeats for SNAPSHOT_TTL_MS. The
 * remaining public methods forward straight to the repository.
 */
package com.talverex.app.plugins;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.talverex.app.DshaApp;
import com.talverex.app.backup.NativeBackupJobs;
import com.talverex.app.core.HarnessController;
import com.talverex.app.core.PluginRepository;
import com.talverex.app.util.PluginSource;
import com.talverex.app.util.SensitiveData;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Facade over {@link PluginRepository} that coordinates plugin source
 * discovery, catalog queries and runtime projections while in the foreground.
 */
public final class PluginManagementEngine implements AutoCloseable {

    /** Freshness window for a verified catalog snapshot. */
    public static final long SNAPSHOT_TTL_MS = 60_000L;

    // Delay that coalesces a burst of runtime signals into one projection.
    private static final long RUNTIME_COALESCE_MS = 200L;

    /**
     * now is the monotonic clock used for every delay, retry window and freshness countdown;
     * wallTime is only compared with a snapshot's wall-clock verifiedAtMillis.
     */
    interface Clock { long now(); long wallTime(); }

    interface Cancellation { void cancel(); }

    /**
     * Work runs on a background thread; the Coordinator's own tasks hop back to the main executor
     * before they touch its state.
     */
    interface Scheduler {
        void execute(Runnable task);
        Cancellation schedule(Runnable task, long delayMs);
        void close();
    }

    /**
     * S is the resolved source; source(S) maps it to the identity that is compared with
     * Cache.source.
     */
    interface Backend<S> {
        Cache cache();
        S probe() throws Exception;
        Object source(S resolved);
        void bind(S resolved);
        /**
         * true means an automatic query that nothing explicitly asked for; false means a refresh
         * or ensureLoaded demand is waiting on it.
         */
        void query(boolean automatic);
        default boolean autoQueryAllowed() { return true; }
        default void cancelQuery() { }
        void projection();

        /** Starts or stops change observation. */
        void observing(boolean observing);

        /**
         * Called on the main executor with the probe's exception, or null when the probe returned
         * null without throwing, or with the exception a query threw.
         */
        void unavailable(Exception error);
    }

    /** Snapshot of the registry state used for scheduling decisions. */
    static final class Cache {
        /**
         * Compared in probed to tell whether the registry changed while a probe was running.
         */
        final long version;
        final Object source;
        final boolean known;
        final boolean stale;
        /**
         * Wall-clock milliseconds; a value of zero or less makes fresh() treat the snapshot as
         * expired.
         */
        final long verifiedAtMillis;
        final String error;

        Cache(long version, Object source, boolean known, boolean stale,
              long verifiedAtMillis, String error) {
            this.version = version;
            this.source = source;
            this.known = known;
            this.stale = stale;
            this.verifiedAtMillis = verifiedAtMillis;
            // A null error becomes empty so callers only need isEmpty() to test for failure.
            this.error = error == null ? "" : error;
        }
    }

    /** Reports when a backup job has completed. */
    static final class BackupBoundary {
        /**
         * False until the first state arrives, so the initial state is not reported as a
         * completion.
         */
        private boolean seen;
        private boolean busy;
        private String id = "";

        /**
         * Returns true when the job goes from busy to idle, or when an idle state carries a new
         * id; a null id counts as empty. Example: (a, busy) gives false, (a, idle) gives true, (b,
         * idle) gives true, (b, idle) again gives false.
         */
        boolean accept(String nextId, boolean nextBusy) {
            String next = nextId == null ? "" : nextId;
            boolean completed = seen && !nextBusy && (busy || !id.equals(next));
            seen = true;
            busy = nextBusy;
            id = next;
            return completed;
        }
    }

    /**
     * Schedules source probes, catalog queries and runtime projections; all
     * state is touched on the main executor only.
     */
    static final class Coordinator<S> {
        // Fallback projection after the last runtime signal.
        private static final long RUNTIME_EXPIRY_MS = 10_001L;
        /**
         * Decides when a scan may start (nextDelayMillis, beginScan) and tracks whether one is
         * running or still pending.
         */
        private final PluginChangeCoalescer changes = new PluginChangeCoalescer();
        private final Backend<S> backend;
        private final Clock clock;
        private final Scheduler worker;
        private final Executor main;

        /**
         * foreground and watched together make active(); closed is terminal and makes every entry
         * point return.
         */
        private boolean foreground;
        private boolean watched;
        private boolean closed;
        /**
         * At most one probe is in flight; it stays true until probed runs on the main executor.
         */
        private boolean probing;
        /**
         * True from issueQuery until queryFinished, so a scan that reached the repository is
         * finished there and not in probed.
         */
        private boolean queryIssued;
        /**
         * Set when a scan started its probe; cleared once that probe has issued a query or the
         * scan was finished some other way.
         */
        private boolean awaitingProbe;
        /**
         * A probe asked for while another probe or scan was running; reconcileIfIdle starts it
         * later.
         */
        private boolean reconcilePending;
        /**
         * An explicit request from refresh or ensureLoaded; it lets scans run while not active and
         * makes the query non-automatic.
         */
        private boolean demand;
        private boolean sourceUnavailable;
        /**
         * Set after cancelQuery so the next queryFinished is treated as a background result and
         * records no failure.
         */
        private boolean cancellingPrefetch;
        /**
         * Incremented on every foreground change and on close; async tasks capture it and do
         * nothing if it moved.
         */
        private long lifecycle;
        private long runtimeRevision;
        /**
         * -1 means no failure on record; otherwise the monotonic time of the last failure for
         * failedSource.
         */
        private long failedAt = -1L;
        private Object failedSource;
        /**
         * Cached inputs and result of fresh(), recomputed only when the snapshot's stamp or source
         * changes.
         */
        private long freshStamp = Long.MIN_VALUE;
        private Object freshSource;
        private long freshObservedAt;
        private long freshFor;
        private Cancellation scanTask;
        private Cancellation periodicTask;
        private Cancellation runtimeTask;
        private Cancellation runtimeExpiryTask;

        Coordinator(Backend<S> backend, Clock clock, Scheduler worker,
                    Executor main) {
            this.backend = backend;
            this.clock = clock;
            this.worker = worker;
            this.main = main;
        }

        /**
         * Does nothing while the snapshot is fresh; during a scan it only records demand, which
         * queryFinished keeps when changes are still pending.
         */
        void ensureLoaded() {
            if (closed || fresh(backend.cache())) return;
            if (changes.isScanning()) {
                demand = true;
                return;
            }
            // A failed source is retried at most once per TTL.
            if (mayRetry(backend.cache())) {
                demand = true;
                changes.requestNow(clock.now());
                scheduleScan();
            }
        }

        void refresh() {
            if (closed) return;
            demand = true;
            changes.requestNow(clock.now());
            scheduleScan();
        }

        /**
         * Going to the background cancels every timer; scans continue afterwards only if demand is
         * set.
         */
        void foreground(boolean active) {
            if (closed || foreground == active) return;
            foreground = active;
            lifecycle++;
            backend.observing(active);
            if (active) {
                reconcile();
                scheduleScan();
                schedulePeriodic();
            } else {
                reconcilePending = false;
                cancelScan();
                if (periodicTask != null) periodicTask.cancel();
                if (runtimeTask != null) runtimeTask.cancel();
                if (runtimeExpiryTask != null) runtimeExpiryTask.cancel();
                runtimeTask = periodicTask = null;
                runtimeExpiryTask = null;
                // The repository's later queryFinished still arrives and clears
                // cancellingPrefetch.
                if (queryIssued && !demand && !cancellingPrefetch) {
                    // Cancel an automatic query that nothing is waiting for.
                    cancellingPrefetch = true;
                    backend.cancelQuery();
                }
                // A probe in flight without a query will find the lifecycle changed and skip the
                // scan, so the scan is closed here instead.
                if (awaitingProbe && !queryIssued && !demand) {
                    awaitingProbe = false;
                    changes.scanFinished(clock.now());
                }
                if (demand) scheduleScan();
            }
        }

        /** Enables the periodic source check while an owner watches. */
        void watched(boolean active) {
            // Losing the last watcher keeps a pending scan only when an explicit demand is waiting
            // for it.
            if (closed || watched == active) return;
            watched = active;
            if (active) {
                if (foreground) { reconcile(); scheduleScan(); schedulePeriodic(); }
            } else {
                if (periodicTask != null) periodicTask.cancel();
                periodicTask = null;
                if (!demand) cancelScan();
            }
        }

        /**
         * Automatic scans and the periodic check need both a foreground owner and at least one
         * watcher.
         */
        private boolean active() {
            return foreground && watched;
        }

        /**
         * Marks a change and lets the coalescer pick the delay before the next scan.
         */
        void invalidated() {
            if (closed) return;
            changes.markDirty(clock.now());
            scheduleScan();
        }

        /**
         * Asks for a probe without starting a scan; it is deferred while another probe or scan is
         * running.
         */
        void reconcile() {
            if (closed || !foreground) return;
            reconcilePending = true;
            reconcileIfIdle();
        }

        private void reconcileIfIdle() {
            if (reconcilePending && !closed && foreground
                    && !probing && !changes.isScanning()) {
                reconcilePending = false;
                probe();
            }
        }

        /**
         * Called when the repository reports a resolved source; a mismatch triggers a fresh probe
         * instead of a bind.
         */
        void sourceResolved(S resolved) {
            if (closed || resolved == null) return;
            if (!Objects.equals(backend.cache().source,
                    backend.source(resolved))) {
                // Never bind one resolution to another source's prior cache.
                reconcile();
                return;
            }
            backend.bind(resolved);
        }

        /**
         * Closes the query phase of a scan and decides whether to retry, rescan or project.
         */
        void queryFinished() {
            if (closed) return;
            queryIssued = false;
            awaitingProbe = false;
            Cache cache = backend.cache();
            // A cancelled automatic query is re-requested only if an owner or demand still needs
            // data that is not fresh.
            boolean background = cancellingPrefetch;
            boolean needsRefresh = background
                    && ((active() || demand) && !fresh(cache));
            cancellingPrefetch = false;
            sourceUnavailable = false;
            // Demand survives only when another change is pending or the cancelled query must be
            // redone.
            demand = demand && (changes.hasPending() || needsRefresh);
            // Example: an error at now=5000 sets failedAt=5000, so mayRetry stays false for that
            // source until now=65000.
            if (!cache.error.isEmpty() && !background && !reconcilePending) {
                failedAt = clock.now();
                failedSource = cache.source;
            } else {
                failedAt = -1L;
                // Resetting the stamp makes the next fresh() recompute from the new snapshot.
                freshStamp = Long.MIN_VALUE;
            }
            changes.scanFinished(clock.now());
            if (needsRefresh) changes.requestNow(clock.now());
            scheduleScan();
            // Only a successful, non-cancelled query that produced a known catalog triggers a
            // runtime projection.
            if (!background && cache.known && cache.error.isEmpty())
                runtimeDirty();
            reconcileIfIdle();
        }

        /** Schedules one combined projection for a signal burst. */
        void runtimeDirty() {
            // Two timers: the 200 ms coalesce task is not restarted by later signals, while the
            // expiry task is restarted on every signal. Example: signals at t=0, 100 and 150 run a
            // projection at 200 and, if nothing else arrives, another at 10151.
            if (closed || !foreground) return;
            long activeLifecycle = lifecycle;
            // Each signal bumps the revision, so only the expiry task scheduled by the latest
            // signal passes its check.
            long revision = ++runtimeRevision;
            if (runtimeExpiryTask != null) runtimeExpiryTask.cancel();
            runtimeExpiryTask = worker.schedule(() -> main.execute(() -> {
                if (closed || !foreground
                        || lifecycle != activeLifecycle
                        || runtimeRevision != revision) return;
                // Run the projection off the main thread.
                runtimeExpiryTask = null;
                worker.execute(backend::projection);
            }), RUNTIME_EXPIRY_MS);
            if (runtimeTask != null) return;
            runtimeTask = worker.schedule(() -> main.execute(() -> {
                if (closed || !foreground || lifecycle != activeLifecycle)
                    return;
                runtimeTask = null;
                worker.execute(backend::projection);
            }), RUNTIME_COALESCE_MS);
        }

        /**
         * Replaces any pending scan; a negative delay from the coalescer means there is nothing to
         * scan.
         */
        private void scheduleScan() {
            cancelScan();
            if (closed || (!active() && !demand)) return;
            long delay = changes.nextDelayMillis(clock.now());
            if (delay < 0L) return;
            // The timer fires on the worker and re-posts to the main executor, where all
            // Coordinator state lives.
            scanTask = worker.schedule(() -> main.execute(this::beginScan),
                    delay);
        }

        private void beginScan() {
            scanTask = null;
            // Conditions are checked again because state may have changed during the delay; the
            // coalescer may also refuse to start.
            if (closed || (!active() && !demand)) return;
            if (!changes.beginScan(clock.now())) return;
            awaitingProbe = true;
            probe();
        }

        /**
         * The cache is read on the main executor before the probe so probed can compare it with
         * the snapshot afterwards.
         */
        private void probe() {
            if (closed || probing) return;
            probing = true;
            long activeLifecycle = lifecycle;
            Cache cache = backend.cache();
            // The probe runs on the worker; its result or exception is carried back to the main
            // executor.
            worker.execute(() -> {
                S resolved = null;
                Exception failure = null;
                try { resolved = backend.probe(); }
                catch (Exception e) { failure = e; }
                S result = resolved;
                Exception error = failure;
                main.execute(() -> probed(activeLifecycle, cache, result, error));
            });
        }

        /**
         * Handles a probe result: stale lifecycle, a registry that switched source meanwhile,
         * failure, or a successful bind.
         */
        private void probed(long activeLifecycle, Cache expected, S resolved,
                            Exception failure) {
            probing = false;
            if (closed) return;
            try {
                long id = lifecycle;
                if (activeLifecycle != id) {
                    // The probe belongs to an older lifecycle; requeue its scan.
                    if (awaitingProbe && !queryIssued) {
                        awaitingProbe = false;
                        changes.scanFinished(clock.now());
                        changes.requestNow(clock.now());
                        scheduleScan();
                    }
                    if (foreground) reconcile();
                    return;
                }
                Cache current = backend.cache();
                // All three must hold: version changed, source changed, and the resolved identity
                // does not match the new source; the scan is then restarted.
                if (current.version != expected.version
                        && !Objects.equals(current.source, expected.source)
                        && (resolved == null || !Objects.equals(
                                current.source, backend.source(resolved)))) {
                    awaitingProbe = false;
                    if (!queryIssued) changes.scanFinished(clock.now());
                    changes.requestNow(clock.now());
                    scheduleScan();
                    return;
                }
                // A probe with no result, thrown or not, marks the source unavailable and starts
                // the retry window.
                if (resolved == null) {
                    backend.unavailable(failure);
                    sourceUnavailable = true;
                    failedAt = clock.now();
                    failedSource = backend.cache().source;
                    // No query was issued; finish the scan here.
                    if (awaitingProbe) {
                        awaitingProbe = false;
                        demand = demand && changes.hasPending();
                        changes.scanFinished(clock.now());
                        scheduleScan();
                    }
                    return;
                }
                if (sourceUnavailable) {
                    sourceUnavailable = false;
                    failedAt = -1L;
                }
                backend.bind(resolved);
                // A probe started by a scan queries next, automatically unless demand is set; a
                // plain reconcile probe may still query or only project.
                if (awaitingProbe) {
                    awaitingProbe = false;
                    issueQuery(!demand);
                } else if (foreground) {
                    Cache newCache = backend.cache();
                    if (watched && !fresh(newCache) && mayRetry(newCache)) {
                        // The bound source has no fresh catalog; query it now.
                        changes.requestNow(clock.now());
                        cancelScan();
                        if (changes.beginScan(clock.now()))
                            issueQuery(!demand);
                        else
                            scheduleScan();
                    } else {
                        runtimeDirty();
                    }
                }
            } finally {
                // Runs after every outcome, including early returns, so a deferred reconcile is
                // not lost.
                reconcileIfIdle();
            }
        }

        /**
         * background=true means an automatic query; it can be suspended by yieldToUserAction or
         * deferred while the owner is inactive.
         */
        private void issueQuery(boolean background) {
            if (background && !backend.autoQueryAllowed()) {
                // Automatic queries are suspended.
                awaitingProbe = false;
                changes.scanFinished(clock.now());
                return;
            }
            if (background && !active()) {
                // Keep the change pending until the owner is active again.
                awaitingProbe = false;
                changes.scanFinished(clock.now());
                changes.requestNow(clock.now());
                return;
            }
            queryIssued = true;
            try {
                // A RuntimeException from the call is reported through unavailable and the phase
                // is closed synchronously via queryFinished.
                backend.query(background);
            } catch (RuntimeException e) {
                // Report the failure and close the query phase.
                backend.unavailable(e);
                queryFinished();
            }
        }

        /**
         * Example: failedAt=1000 for source A; at now=30000 a retry for A is refused, at now=61000
         * it is allowed, and any other source is allowed at once.
         */
        private boolean mayRetry(Cache cache) {
            return failedAt < 0L || !Objects.equals(failedSource, cache.source)
                    || clock.now() - failedAt >= SNAPSHOT_TTL_MS;
        }

        /**
         * Example: verifiedAt 1,000,000 and wall now 1,020,000 give age 20,000 and freshFor
         * 40,000; seen at monotonic 500, it stays fresh until 40,500. Wall-clock changes after
         * that point do not move the deadline, and a stamp in the future counts as expired.
         */
        private boolean fresh(Cache cache) {
            if (!cache.known || cache.stale) return false;
            if (freshStamp != cache.verifiedAtMillis
                    || !Objects.equals(freshSource, cache.source)) {
                freshStamp = cache.verifiedAtMillis;
                freshSource = cache.source;
                freshObservedAt = clock.now();
                long wallAge = clock.wallTime() - cache.verifiedAtMillis;
                freshFor = cache.verifiedAtMillis <= 0L || wallAge < 0L
                        || wallAge >= SNAPSHOT_TTL_MS
                        ? 0L : SNAPSHOT_TTL_MS - wallAge;
            }
            // Measured on the monotonic clock from when the stamp was first seen,
            // less the wall-clock age at that moment.
            return clock.now() - freshObservedAt < freshFor;
        }

        /**
         * While active, a probe is requested every SNAPSHOT_TTL_MS; periodicTask is cleared before
         * rescheduling so the null guard lets the next one through.
         */
        private void schedulePeriodic() {
            if (closed || !active() || periodicTask != null) return;
            long activeLifecycle = lifecycle;
            periodicTask = worker.schedule(() -> main.execute(() -> {
                if (closed || !active() || lifecycle != activeLifecycle) return;
                periodicTask = null;
                reconcile();
                schedulePeriodic();
            }), SNAPSHOT_TTL_MS);
        }

        private void cancelScan() {
            if (scanTask != null) scanTask.cancel();
            scanTask = null;
        }

        /**
         * Marks the Coordinator closed, stops observation and timers, and shuts down the worker,
         * which drops its queued delayed tasks.
         */
        void close() {
            if (closed) return;
            closed = true;
            lifecycle++;
            backend.observing(false);
            cancelScan();
            if (periodicTask != null) periodicTask.cancel();
            if (runtimeTask != null) runtimeTask.cancel();
            if (runtimeExpiryTask != null) runtimeExpiryTask.cancel();
            worker.close();
        }
    }

    /**
     * One daemon thread, shared by the Coordinator and signal resolution; it may exit after 30 s
     * idle and is recreated on demand.
     */
    private static final class Background implements Scheduler {
        private final ScheduledThreadPoolExecutor executor =
                new ScheduledThreadPoolExecutor(1, runnable -> {
                    Thread thread = new Thread(runnable, "plugin-management");
                    thread.setDaemon(true);
                    return thread;
                });

        Background() {
            // Cancelled delayed tasks are removed from the queue at once instead of waiting for
            // their delay.
            executor.setRemoveOnCancelPolicy(true);
            executor.setKeepAliveTime(30L, TimeUnit.SECONDS);
            executor.allowCoreThreadTimeOut(true);
            // Drop pending delayed tasks once the executor is shut down.
            executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        }

        @Override public void execute(Runnable task) { executor.execute(task); }

        @Override public Cancellation schedule(Runnable task, long delayMs) {
            ScheduledFuture<?> future = executor.schedule(
                    task, delayMs, TimeUnit.MILLISECONDS);
            // cancel(false) does not interrupt a task that is already running; the tasks' own
            // lifecycle checks cover that case.
            return () -> future.cancel(false);
        }

        @Override public void close() { executor.shutdown(); }
    }

    private final Application application;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Background worker = new Background();
    private final PluginRepository repository;
    private final BackupBoundary backupBoundary = new BackupBoundary();
    private final Runnable readyChanged = this::readyChanged;
    private final Observer<NativeBackupJobs.State> backupChanged =
            this::backupChanged;
    private final PluginChangeDetector detector;
    private final Coordinator<PluginBackendAdapter.ResolvedSource> coordinator;
    private boolean foreground;
    /**
     * Counts open watch() handles; the first one activates the Coordinator and the last release
     * deactivates it.
     */
    private int watchers;
    private boolean closed;
    private HarnessController signalController;
    private LiveData<NativeBackupJobs.State> backupChanges;
    private boolean signalsAttached;
    private boolean signalsLoading;
    /**
     * Written by yieldToUserAction from whichever thread calls it and read on the main thread when
     * an automatic query is about to be issued.
     */
    private volatile long autoQuerySuspendedUntil;

    public static PluginManagementEngine get(Context context) {
        return DshaApp.from(context).pluginManagementEngine();
    }

    public PluginManagementEngine(Application application,
                                  PluginRepository repository) {
        this.application = Objects.requireNonNull(application);
        this.repository = Objects.requireNonNull(repository);
        // The detector's three callbacks invalidate installed state, mark runtime changes and
        // re-check readiness, each routed through dispatch.
        detector = new PluginChangeDetector(
                () -> dispatch(this.repository::invalidateInstalledState),
                this::runtimeChanged, this::readyChanged);
        coordinator = new Coordinator<>(new Backend<PluginBackendAdapter.ResolvedSource>() {
            @Override public Cache cache() {
                PluginRegistry.Snapshot s =
                        PluginManagementEngine.this.repository.registry().snapshot();
                return new Cache(s.version, s.source, s.known, s.stale,
                        s.verifiedAtMillis, s.error);
            }

            @Override public PluginBackendAdapter.ResolvedSource probe()
                    throws Exception {
                return PluginManagementEngine.this.repository.probeSource();
            }

            @Override public Object source(
                    PluginBackendAdapter.ResolvedSource resolved) {
                return resolved.identity;
            }

            @Override public void bind(PluginBackendAdapter.ResolvedSource resolved) {
                // The repository is republished only when the registry reports that the source
                // identity changed; the detector then watches the new paths.
                if (PluginManagementEngine.this.repository.registry().updateSource(
                        resolved.identity)) publishSourceChange();
                detector.bind(resolved.observedPaths, resolved.identity);
            }

            @Override public void query(boolean background) {
                if (background) {
                    PluginManagementEngine.this.repository.refreshAutomatic();
                } else {
                    PluginManagementEngine.this.repository.refresh();
                }
            }

            @Override public boolean autoQueryAllowed() {
                return autoQueriesAllowed();
            }

            @Override public void cancelQuery() {
                PluginManagementEngine.this.repository.cancelRefresh();
            }

            @Override public void projection() {
                PluginManagementEngine.this.repository.refreshRuntimeProjection();
            }

            @Override public void observing(boolean active) {
                detector.foreground(active);
            }

            // Skipped while the repository is busy. The repository's environment block message is
            // preferred; otherwise a fixed message is used, with the error text redacted before it
            // is appended.
            @Override public void unavailable(Exception error) {
                if (PluginManagementEngine.this.repository.isBusy()) return;
                String message = PluginManagementEngine.this.repository.environmentBlockMessage();
                if (message == null || message.isEmpty()) {
                    message = error == null
                            ? "\u73af\u5883\u5c1a\u672a\u5c31\u7eea\uff0c\u76ee\u5f55\u8bfb\u53d6\u5c06\u5728\u53ef\u7528\u540e\u8fdb\u884c"
                            : "\u63d2\u4ef6\u6765\u6e90\u6682\u4e0d\u53ef\u8bfb\uff1a"
                            + SensitiveData.redact(String.valueOf(error.getMessage()));
                }
                PluginManagementEngine.this.repository.registry().failSource(message);
                PluginManagementEngine.this.repository.publishCatalog(message);
            }
        }, new Clock() {
            // elapsedRealtime keeps counting during sleep, so delays and retry windows include
            // time the device was asleep.
            @Override public long now() { return SystemClock.elapsedRealtime(); }

            @Override public long wallTime() { return System.currentTimeMillis(); }
        }, worker, this::dispatch);

        // Repository callbacks may come from any thread and are forwarded to the Coordinator
        // through dispatch.
        this.repository.setListener(new PluginRepository.Listener() {
            @Override public void invalidated() {
                dispatch(() -> coordinator.invalidated());
            }

            @Override public void sourceResolved(
                    PluginBackendAdapter.ResolvedSource resolved) {
                dispatch(() -> coordinator.sourceResolved(resolved));
            }

            @Override public void queryFinished() {
                dispatch(() -> coordinator.queryFinished());
            }
        });
    }

    /**
     * Runs inline when already on the main looper, so calls made there are synchronous and may
     * nest; otherwise posts. Both paths skip the action once closed.
     */
    private void dispatch(Runnable action) {
        Runnable ownerGuard = () -> { if (!closed) action.run(); };
        if (Looper.myLooper() == Looper.getMainLooper()) ownerGuard.run();
        else main.post(ownerGuard);
    }

    /**
     * Syncs the registry's web generation from the controller before asking the Coordinator to
     * reconcile.
     */
    private void readyChanged() {
        dispatch(() -> {
            if (signalController != null
                    && repository.registry().updateWebGeneration(
                            signalController.getWebGeneration())) {
                publishSourceChange();
            }
            coordinator.reconcile();
        });
    }

    /**
     * While busy only the state is republished; otherwise the catalog is republished with the
     * current message, or an empty one if there is no state yet.
     */
    private void publishSourceChange() {
        if (repository.isBusy()) repository.publishCatalogState();
        else {
            PluginRepository.State current = repository.state().getValue();
            repository.publishCatalog(current == null ? "" : current.message);
        }
    }

    private void runtimeChanged() {
        dispatch(() -> coordinator.runtimeDirty());
    }

    /**
     * Runs on the main thread as a LiveData observer; a finished backup invalidates installed
     * state while in the foreground.
     */
    private void backupChanged(NativeBackupJobs.State state) {
        if (closed || !foreground || state == null) return;
        if (backupBoundary.accept(state.id, state.busy)) {
            repository.invalidateInstalledState();
        }
    }

    public void ensureLoaded() {
        dispatch(() -> coordinator.ensureLoaded());
    }

    /**
     * Suspends automatic queries for a while and waits briefly for a running
     * or pending automatic query to finish.
     */
    public void yieldToUserAction() {
        autoQuerySuspendedUntil = SystemClock.elapsedRealtime() + 120_000L;
        repository.cancelAutomaticQueryForUserAction();
        long deadline = SystemClock.elapsedRealtime() + 3_000L;
        try {
            while (SystemClock.elapsedRealtime() < deadline
                    && (repository.isQueryRunning()
                        || repository.hasPendingAutomaticQuery())) {
                Thread.sleep(20L);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private boolean autoQueriesAllowed() {
        return SystemClock.elapsedRealtime() >= autoQuerySuspendedUntil;
    }

    /** Requests a catalog query now. */
    public void refresh() {
        dispatch(() -> coordinator.refresh());
    }

    /** Activates foreground discovery and attaches change signals. */
    public void onForeground() {
        // Repeated calls are ignored; the Coordinator starts before change signals are attached.
        dispatch(() -> {
            if (foreground) return;
        foreground = true;
        coordinator.foreground(true);
        attachSignals();
        });
    }

    /** Registers a watcher; the returned runnable releases it once. */
    public Runnable watch() {
        // The count changes on the main thread; the returned runnable uses compareAndSet so a
        // second call releases nothing.
        dispatch(() -> {
            if (++watchers == 1) coordinator.watched(true);
        });
        AtomicBoolean active = new AtomicBoolean(true);
        return () -> {
            if (!active.compareAndSet(true, false)) return;
            dispatch(() -> {
                // The watchers > 0 check keeps the count from going negative.
                if (watchers > 0 && --watchers == 0) {
                    coordinator.watched(false);
                }
            });
        };
    }

    public void onBackground() {
        dispatch(() -> {
            if (!foreground) return;
            foreground = false;
            coordinator.foreground(false);
            detachSignals();
        });
    }

    /**
     * The first call resolves the controller and backup LiveData on the worker, then re-enters
     * here on the main thread and attaches them if still in the foreground. signalsLoading stops
     * duplicate resolution.
     */
    private void attachSignals() {
        if (signalsAttached || signalsLoading || !foreground) return;
        if (signalController != null && backupChanges != null) {
            signalsAttached = true;
            signalController.addReadyWebPageListener(readyChanged);
            backupChanges.observeForever(backupChanged);
            // Runs once right away so a readiness change missed while detached is picked up.
            readyChanged();
            return;
        }
        signalsLoading = true;
        worker.execute(() -> {
            final HarnessController resolvedController;
            final LiveData<NativeBackupJobs.State> resolvedBackupChanges;
            try {
                // Resolved off the main thread.
                resolvedController = HarnessController.get(application);
                resolvedBackupChanges = NativeBackupJobs.get(application).changes();
            } catch (RuntimeException e) {
                dispatch(() -> signalsLoading = false);
                return;
            }
            dispatch(() -> {
                signalsLoading = false;
                signalController = resolvedController;
                backupChanges = resolvedBackupChanges;
                attachSignals();
            });
        });
    }

    private void detachSignals() {
        // Safe to call when nothing is attached; the references stay cached for the next attach.
        if (!signalsAttached) return;
        signalsAttached = false;
        signalController.removeReadyWebPageListener(readyChanged);
        backupChanges.removeObserver(backupChanged);
    }

    @Override
    public void close() {
        // Runs on the main thread; closed is set last, and once it is set every later dispatched
        // action is dropped.
        dispatch(() -> {
            foreground = false;
            detachSignals();
            repository.setListener(null);
            coordinator.close();
            detector.close();
            closed = true;
        });
    }

    /**
     * Called directly on the caller's thread, not through dispatch.
     */
    public PluginRepository repository() { return repository; }
    public PluginRegistry registry() { return repository.registry(); }
    public LiveData<PluginRepository.State> state() { return repository.state(); }
    public LiveData<PluginRepository.Preview> preview() { return repository.preview(); }
    public PluginOperationQueue.Operation operation(String id) { return repository.operation(id); }
    public PluginRepository.Preview operationPreview(String id) { return repository.operationPreview(id); }
    public boolean isBusy() { return repository.isBusy(); }
    public boolean hasKnownItems() { return repository.hasKnownItems(); }
    public long installedRevision() { return repository.installedRevision(); }
    public boolean isSafeMode() { return repository.isSafeMode(); }
    public boolean installationSucceeded() { return repository.installationSucceeded(); }
    public String installedDescription() { return repository.installedDescription(); }
    public String environmentBlockMessage() { return repository.environmentBlockMessage(); }
    public java.util.List<PluginRepository.PendingReview> pendingReviews() {
        return repository.pendingReviews();
    }
    public void invalidateInstalledState() { repository.invalidateInstalledState(); }
    public void selectionMessage(String message) { repository.selectionMessage(message); }
    public String inspectCapabilities(PluginRepository.Item item,
                                      Consumer<String> callback) {
        return repository.inspectCapabilities(item, callback);
    }
    public String openPendingReview(String itemId) { return repository.openPendingReview(itemId); }
    public String reviewRestored(String itemId, String parentDescription) {
        return repository.reviewRestored(itemId, parentDescription);
    }
    public String reviewLegacyPreset(String itemId) { return repository.reviewLegacyPreset(itemId); }
    public String install(PluginSource source) { return repository.install(source); }
    public String inspect(PluginSource source, String title, String expectedId,
                          String expectedVersion) {
        return repository.inspect(source, title, expectedId, expectedVersion);
    }
    public String confirmPreview() { return repository.confirmPreview(); }
    public String discardPreview() { return repository.discardPreview(); }
    public String checkUpdates(PluginRepository.Item item) { return repository.checkUpdates(item); }
    public String prepareUpdate(PluginRepository.Item item) { return repository.prepareUpdate(item); }
    public String rollback(PluginRepository.Item item) { return repository.rollback(item); }
    public String safeMode(boolean target, Runnable persistenceCallback) {
        return repository.safeMode(target, persistenceCallback);
    }
    public String importArchive(Uri uri) { return repository.importArchive(uri); }
    public String exportArchives(java.util.List<String> tokens, Uri output) {
        return repository.exportArchives(tokens, output);
    }
    public String setEnabled(PluginRepository.Item item, boolean enabled) {
        return repository.setEnabled(item, enabled);
    }
    public String delete(PluginRepository.Item item) { return repository.delete(item); }
    public void cancelTask() { repository.cancelTask(); }
    public boolean cancelOperation(String token) { return repository.cancelOperation(token); }
}
