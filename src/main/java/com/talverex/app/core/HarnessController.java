package com.talverex.app.core;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.talverex.app.HarnessService;
import com.talverex.app.runtime.ProotBootstrap;
import com.talverex.app.util.AgentTaskRegistration;
import com.talverex.app.util.PreviewPageSession;
import com.talverex.app.util.StartupTrace;
import com.talverex.app.util.UiText;
import com.talverex.app.util.WebLifecycle;
import com.talverex.app.util.WebSessionProof;
import com.talverex.app.util.WebStartProtection;
import com.talverex.app.util.WebStopDiagnostic;
import com.talverex.app.util.WebStopException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The app's guest runtime: the environment, and the Web run with its start, readiness and stop. */
public final class HarnessController {
    private static volatile HarnessController instance;
    /** Every application's controller, held weakly; only a newly seen application becomes instance. */
    private static final Map<Context, WeakReference<HarnessController>> BY_APP = new WeakHashMap<>();

    private final Context context;
    private final ConfigStore config;
    private final ProotBootstrap proot;
    private final HarnessSessionState state = new HarnessSessionState();
    private final WebLifecycle lifecycle = state.lifecycle;
    private final WebStartProtection protection = new WebStartProtection(lifecycle, () -> System.nanoTime() / 1_000_000L);
    private final StartupTrace trace = new StartupTrace();
    private final WebLifecycleController web;
    private final CopyOnWriteArrayList<Runnable> readyListeners = new CopyOnWriteArrayList<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "dsha-harness");
        thread.setDaemon(true);
        return thread;
    });
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private WebStartProtection.Ticket heldTicket;

    private HarnessController(Context context) {
        this.context = context;
        config = new ConfigStore(context);
        proot = new ProotBootstrap(context);
        web = new WebLifecycleController(context, config, proot, state, trace, this::changed);
    }

    /** One controller per application instance. */
    public static HarnessController get(Context context) {
        Context app = context.getApplicationContext();
        HarnessController current = instance;
        if (current != null && current.context == app) return current;
        synchronized (HarnessController.class) {
            WeakReference<HarnessController> known = BY_APP.get(app);
            HarnessController found = known == null ? null : known.get();
            if (found == null) {
                found = new HarnessController(app);
                if (known == null) instance = found;
                BY_APP.put(app, new WeakReference<>(found));
            }
            return found;
        }
    }

    public ProotBootstrap proot() { return proot; }

    public ConfigStore config() { return config; }

    public Context context() { return context; }

    public StartupTrace startupDiagnostics() { return trace; }

    /** Web start preparations, promoted by HarnessService. */
    public WebStartProtection protection() { return protection; }

    public boolean isEnvironmentReady() { return proot.isEnvironmentReady(); }

    public boolean isStarting() { return lifecycle.phase() == WebLifecycle.Phase.STARTING; }

    public boolean isStopping() { return lifecycle.isStopping(); }

    public boolean isUserStopped() { return lifecycle.isUserStopped(); }

    public boolean isRestoringWebSession() { return web.restoring(); }

    public boolean hasUnresolvedWebSession() { synchronized (lifecycle) { return state.restoreUnknown; } }

    /** A run exists whose process has not been seen to exit. */
    public boolean isWebRunning() { synchronized (lifecycle) { return state.currentRun != null; } }

    /** While starting, running or stopping, or while a start is being prepared. */
    public boolean requiresRuntimeProtection() {
        return lifecycle.phase() != WebLifecycle.Phase.IDLE || isWebRunning() || protection.hasPreparing();
    }

    /** The failure evidence of the last start, "" when it did not fail. */
    public String startFailure() { return web.failure(); }

    /** What taking over a run recorded by an earlier app process found, "" when none was recorded. */
    public String recoveryNotice() { return web.notice(); }

    /** Null unless the current run is ready and its authority is not being revoked. */
    public PreviewPageSession.Identity getReadyWebPageIdentity() {
        synchronized (lifecycle) {
            WebLifecycleController.WebRun run = state.currentRun;
            return run != null && lifecycle.isCurrent(run.generation) && lifecycle.phase() == WebLifecycle.Phase.RUNNING
                    && !run.authorityRevocationPending && (run.recovered == null || run.recoveredLive)
                    ? run.identity : null;
        }
    }

    public AgentTaskRegistration.Snapshot getReadyTaskRegistration() {
        synchronized (lifecycle) {
            PreviewPageSession.Identity identity = getReadyWebPageIdentity();
            return identity == null ? null : state.currentRun.registration.ready(identity);
        }
    }

    public String getWebAuthUrl() {
        PreviewPageSession.Identity identity = getReadyWebPageIdentity();
        return identity == null ? null : identity.authUrl();
    }

    public long getWebGeneration() { return lifecycle.generation(); }

    public int getWebPort() { synchronized (lifecycle) { return state.currentRun == null ? 0 : state.currentRun.port; } }

    public void addReadyWebPageListener(Runnable listener) { readyListeners.addIfAbsent(listener); }

    public void removeReadyWebPageListener(Runnable listener) { readyListeners.remove(listener); }

    /** A fresh session cookie of the ready run; null when the run went stale during the exchange. */
    public String exchangeDshAuthCookie() throws IOException {
        PreviewPageSession.Identity identity = getReadyWebPageIdentity();
        if (identity == null) throw new IOException("WEB_NOT_READY");
        return web.exchange(identity.generation());
    }

    /** The identity's run is still the current one and has not exited. */
    public boolean isWebSessionRetained(PreviewPageSession.Identity identity) {
        if (identity == null) return false;
        synchronized (lifecycle) {
            WebLifecycleController.WebRun run = state.runs.get(identity.generation());
            return run != null && run == state.currentRun && !run.exited && !lifecycle.isStopping()
                    && run.instance.equals(identity.instanceId());
        }
    }

    /** The identity's run is gone. */
    public boolean isWebSessionExited(PreviewPageSession.Identity identity) {
        if (identity == null) return true;
        synchronized (lifecycle) {
            WebLifecycleController.WebRun run = state.runs.get(identity.generation());
            return run == null || run.exited || !run.instance.equals(identity.instanceId());
        }
    }

    /** Verifies the current run again on a worker, then runs done there. */
    public void requestWebSessionRecheck(Runnable done) {
        worker.execute(() -> {
            try {
                web.recheck(getReadyWebPageIdentity() != null);
            } finally {
                if (done != null) done.run();
            }
        });
    }

    /** With no current run, takes over a live run recorded earlier; then runs done on a worker. */
    public void restoreRunningWebSession(Runnable done) {
        worker.execute(() -> {
            try {
                if (!isWebRunning()) web.recover();
            } finally {
                if (done != null) done.run();
            }
        });
    }

    /**
     * Starts the Web for a promoted ticket. True when a run was launched or one already runs. The
     * locks stay held while the run lasts; with a Wi-Fi lock the ticket is finished when it ends.
     */
    public boolean startProtectedWeb(WebStartProtection.Ticket ticket, boolean wakeLock, boolean wifiLock,
                                     Consumer<String> onError) {
        WebLifecycle.Phase phase = lifecycle.phase();
        if (phase == WebLifecycle.Phase.STARTING || phase == WebLifecycle.Phase.RUNNING) {
            ticket.close();
            return true;
        }
        // A run an earlier app process left is taken over, or confirmed gone, before a new one starts.
        WebSessionRecovery.Outcome recovered = isWebRunning() ? null : web.recover();
        if (recovered != null && recovered.result() == WebSessionRecovery.Result.RESTORED) {
            ticket.close();
            return true;
        }
        if (recovered != null && recovered.result() == WebSessionRecovery.Result.UNKNOWN) {
            ticket.close();
            report(onError, WebSessionRestoreText.unresolved(recovered.reason()));
            return false;
        }
        long generation = protection.beginStart(ticket, false);
        if (generation < 0 || !protection.claimQueuedStart(ticket, generation)) {
            if (generation >= 0) lifecycle.ended(generation);
            report(onError, UiText.choose("Web 启动保护已失效，请重试。", "The Web start protection lapsed; try again."));
            return false;
        }
        hold(wakeLock, wifiLock, ticket);
        boolean started = web.start(generation);
        if (!started) report(onError, web.failure());
        return started;
    }

    /** Creates a terminal under a promoted ticket, which stays held until releaseVerified. */
    public static <T> T createTerminal(TerminalRuntimeProtection.Ticket ticket, String epoch,
                                       TerminalRuntimeProtection.Kind kind, Supplier<T> create) throws IOException {
        TerminalRuntimeProtection terminals = TerminalRuntimeProtection.shared();
        terminals.beginCreate(ticket, epoch, kind);
        try {
            T terminal = create.get();
            terminals.retain(ticket);
            return terminal;
        } finally {
            terminals.finishCreate(ticket);
        }
    }

    /** Stops the Web at the user's request; blocks until the stop is confirmed or gives up. */
    public boolean stopWeb() {
        protection.cancelAll();
        return web.stop(true, true);
    }

    /** The foreground service went away while this start generation was current: end the run. */
    public void serviceLost(long generation) {
        if (lifecycle.isCurrent(generation)) worker.execute(() -> web.stop(false, true));
    }

    /**
     * Before maintenance: the ordinary stop, then an identity-verified force stop if the exit is
     * not confirmed in time. Throws with the reason when the Web may still run.
     */
    public void stopForMaintenance() throws IOException, InterruptedException {
        protection.cancelAll();
        boolean[] stopped = new boolean[1];
        Future<?>[] pending = new Future<?>[1];
        MaintenancePreStop.stop(new MaintenancePreStop.Io<WebSessionProof.Saved>() {
            public long now() { return System.nanoTime() / 1_000_000L; }

            public void pause(long milliseconds) throws InterruptedException { Thread.sleep(milliseconds); }

            public void requestStop() { pending[0] = worker.submit(() -> stopped[0] = web.stop(false, false)); }

            public boolean settled() { return pending[0] != null && pending[0].isDone(); }

            /** An unconfirmed stop throws with its reason, which the maintenance failure then names. */
            public boolean confirmed() throws WebStopException {
                if (stopped[0] || !isWebRunning()) return true;
                WebStopDiagnostic why = web.stopDiagnostic();
                throw new WebStopException(why != null ? why
                        : WebStopDiagnostic.of(WebStopDiagnostic.Code.EXIT_UNCONFIRMED), null);
            }

            public String lastStopError() { return ""; }

            public WebSessionProof.Saved prepareForce() { return web.verifiedIdentity(); }

            public boolean requestForce(WebSessionProof.Saved identity) {
                if (!identity.equals(web.verifiedIdentity())) return false;
                pending[0] = worker.submit(() -> stopped[0] = web.stop(false, true));
                return true;
            }
        });
    }

    private void report(Consumer<String> onError, String message) {
        if (onError != null && message != null && !message.isEmpty()) onError.accept(message);
    }

    @SuppressWarnings("deprecation")
    private synchronized void hold(boolean wake, boolean wifi, WebStartProtection.Ticket ticket) {
        if (wake && wakeLock == null) {
            PowerManager power = context.getSystemService(PowerManager.class);
            if (power != null) {
                wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dsha:web");
                wakeLock.acquire();
            }
        }
        if (wifi && wifiLock == null) {
            WifiManager manager = context.getSystemService(WifiManager.class);
            if (manager != null) {
                wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "dsha:web");
                wifiLock.acquire();
            }
            heldTicket = ticket;
        }
    }

    private synchronized WebStartProtection.Ticket releaseIdle() {
        if (requiresRuntimeProtection()) return null;
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        wakeLock = null;
        wifiLock = null;
        WebStartProtection.Ticket ticket = heldTicket;
        heldTicket = null;
        return ticket;
    }

    private void changed() {
        WebStartProtection.Ticket ticket = releaseIdle();
        if (ticket != null) HarnessService.finishVisibleStart(context, ticket);
        HarnessService.refresh(context);
        for (Runnable listener : readyListeners) {
            try {
                listener.run();
            } catch (RuntimeException ignored) {
                // One failing listener must not keep the others from the change.
            }
        }
    }
}
