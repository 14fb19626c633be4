package com.talverex.app.core;

import android.content.Context;

import com.talverex.app.HttpShellService;
import com.talverex.app.runtime.ProotBootstrap;
import com.talverex.app.runtime.StoredWebSession;
import com.talverex.app.runtime.WebProcessManager;
import com.talverex.app.runtime.WebProcessManager.SessionObservation;
import com.talverex.app.util.AgentTaskRegistration;
import com.talverex.app.util.DshAuthSession;
import com.talverex.app.util.DshAuthUrl;
import com.talverex.app.util.PreviewPageSession;
import com.talverex.app.util.StartupTrace;
import com.talverex.app.util.UiText;
import com.talverex.app.util.WebLifecycle;
import com.talverex.app.util.WebPreviewPolicy;
import com.talverex.app.util.WebProofStop;
import com.talverex.app.util.WebSessionDiagnostics;
import com.talverex.app.util.WebSessionProof;
import com.talverex.app.util.WebStopDiagnostic;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Starts the guest Web, takes it to ready (auth URL seen, cookie exchanged), and stops it. */
final class WebLifecycleController {
    private static final Pattern AUTH_URL = Pattern.compile("http://127\\.0\\.0\\.1:[0-9]{1,5}/\\S*");
    private static final String SUBJECT = "DSH Web";
    private static final long LAUNCH_STOP_MS = 3_000L;

    /** One launch of the Web, or one taken over from an earlier app process (recovered). */
    static final class WebRun {
        final long generation;
        final String instance;
        final AgentTaskRegistration registration;
        String authUrl = "";
        int port;
        boolean authorityRevocationPending;
        StoredWebSession.Record recovered;
        boolean recoveredLive;
        Process process;
        WebSessionProof.Saved saved;
        PreviewPageSession.Identity identity;
        boolean exited;
        /** Output readers still writing the shared log; the last one to finish closes it. */
        final AtomicInteger openReaders = new AtomicInteger(2);

        WebRun(long generation, String instance, AgentTaskRegistration registration) {
            this.generation = generation; this.instance = instance; this.registration = registration;
        }
    }

    private final Context context;
    private final ProotBootstrap proot;
    private final HarnessSessionState state;
    private final WebLifecycle lifecycle;
    private final WebProcessManager processes;
    private final StartupTrace trace;
    private final LanAuthBridge lan;
    /** Called after every change of the ready state, on any thread. */
    private final Runnable changed;
    private volatile String failure = "";
    private volatile String notice = "";
    private volatile boolean restoring;
    /** Why the last identity-proved stop was not confirmed; null when it was, or had no proof. */
    private volatile WebStopDiagnostic stopDiagnostic;

    WebLifecycleController(Context context, ConfigStore config, ProotBootstrap proot, HarnessSessionState state,
                           StartupTrace trace, Runnable changed) {
        this.context = context;
        this.proot = proot;
        this.state = state;
        this.lifecycle = state.lifecycle;
        this.processes = new WebProcessManager(proot);
        this.trace = trace;
        this.changed = changed;
        lan = new LanAuthBridge(context, config, proot, state);
    }

    /** A fresh cookie for the run of this generation, bound to the LAN proxy; null once stale. */
    String exchange(long generation) { return lan.exchange(generation); }

    /** The failure evidence of the last start, "" when it did not fail. */
    String failure() { return failure; }

    boolean restoring() { return restoring; }

    WebStopDiagnostic stopDiagnostic() { return stopDiagnostic; }

    /** What the last recovery found, or its progress while it runs; "" when nothing was recorded. */
    String notice() { return notice; }

    /** The verified process identity of the current run, null without one. */
    WebSessionProof.Saved verifiedIdentity() {
        synchronized (lifecycle) { return state.currentRun == null ? null : state.currentRun.saved; }
    }

    /** Launches the Web for an admitted start generation; readiness follows on reader threads. */
    boolean start(long generation) {
        failure = "";
        trace.begin(generation);
        trace.stage(UiText.choose("检查运行环境", "Checking the environment"));
        WebRun run = null;
        try {
            StartupPreparationTiming timing = new StartupPreparationTiming(line -> trace.out(line, false));
            if (!timing.run("check-environment", proot::isEnvironmentReady)) {
                return failStart(generation, null, UiText.choose("运行环境未就绪，请先完成部署。",
                        "The runtime environment is not ready; finish the deployment first."));
            }
            try {
                timing.run("resolver", () -> { proot.prepareNetwork(); return null; });
            } catch (IOException e) {
                trace.out("RESOLVER: " + e.getMessage(), true);
            }
            trace.stage(UiText.choose("启动 DSH Web", "Starting DSH Web"));
            AgentTaskRegistration registration = new AgentTaskRegistration(generation, UUID.randomUUID().toString());
            run = new WebRun(generation, registration.launchEnvironment().get("DSH_TASK_INSTANCE"), registration);
            synchronized (lifecycle) {
                if (!lifecycle.isCurrent(generation)) return false;
                state.runs.put(generation, run);
                state.currentRun = run;
                state.restoreUnknown = false;
            }
            File home = new File(proot.getRootfsDir(), "root");
            if (!home.isDirectory() && !home.mkdirs()) throw new IOException("ROOTFS_HOME_MISSING");
            OutputStream log = new FileOutputStream(new File(home, "dsh-web.log"));
            try {
                Map<String, String> environment = new HashMap<>(registration.launchEnvironment());
                environment.putAll(HttpShellService.bridgeEnvironment());
                run.process = timing.run("launch", () -> processes.start(0, environment));
            } catch (Exception e) {
                log.close();
                throw e;
            }
            trace.stage(UiText.choose("等待 Web 就绪", "Waiting for the Web"));
            WebRun launched = run;
            reader(run, run.process.getInputStream(), false, log);
            reader(run, run.process.getErrorStream(), true, log);
            Thread waiter = new Thread(() -> awaitExit(launched), "dsha-web-exit");
            waiter.setDaemon(true);
            waiter.start();
            return true;
        } catch (Exception e) {
            return failStart(generation, run, UiText.choose("无法启动 Web：", "Could not start the Web: ")
                    + e.getClass().getSimpleName() + " " + e.getMessage());
        }
    }

    private void reader(WebRun run, InputStream stream, boolean stderr, OutputStream log) {
        Thread thread = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                for (String line; (line = lines.readLine()) != null; ) {
                    String shown = DshAuthUrl.redact(line);
                    trace.out(shown, stderr);
                    try {
                        synchronized (log) { log.write((shown + "\n").getBytes(StandardCharsets.UTF_8)); }
                    } catch (IOException ignored) {
                        // The trace keeps the line.
                    }
                    Matcher url = AUTH_URL.matcher(line);
                    if (!stderr && url.find()) {
                        String found = url.group();
                        // Off the reader, so the output keeps draining while the exchange runs.
                        new Thread(() -> authenticate(run, found), "dsha-web-auth").start();
                    }
                }
            } catch (IOException ignored) {
                // The stream ends with the process.
            } finally {
                if (run.openReaders.decrementAndGet() == 0) try { synchronized (log) { log.close(); } } catch (IOException ignored) {}
            }
        }, stderr ? "dsha-web-err" : "dsha-web-out");
        thread.setDaemon(true);
        thread.start();
    }

    /** The first auth URL of a run: exchange it for the cookie, capture the processes, become ready. */
    private void authenticate(WebRun run, String authUrl) {
        if (WebPreviewPolicy.loopbackBaseUrl(authUrl) == null) return;
        int port = URI.create(authUrl).getPort();
        synchronized (lifecycle) {
            if (!current(run) || !run.authUrl.isEmpty()) return;
            run.authUrl = authUrl;
            run.port = port;
        }
        trace.backendReady();
        trace.stage(UiText.choose("交换登录凭据", "Exchanging the sign-in cookie"));
        DshAuthSession.Result session = DshAuthSession.exchange(authUrl, port, () -> current(run));
        if (!current(run)) return;
        if (!session.ready()) {
            failRun(run, UiText.choose("鉴权失败：", "Sign-in failed: ") + session.message);
            return;
        }
        try {
            String nonce = run.registration.launchEnvironment().get("DSH_TASK_TOKEN");
            run.saved = processes.capture(run.generation, run.instance, nonce);
        } catch (IOException | RuntimeException e) {
            failRun(run, UiText.choose("无法核验 Web 进程：", "Could not verify the Web process: ") + e.getMessage());
            return;
        }
        lan.publishVerified(run.generation, authUrl, port, session);
        try {
            StoredWebSession.write(context, new StoredWebSession.Record(run.saved, authUrl, port));
        } catch (IOException e) {
            trace.out("WEB_SESSION_RECORD: " + WebSessionDiagnostics.failure("RECORD_WRITE", e), true);
        }
        synchronized (lifecycle) {
            if (!current(run) || !lifecycle.running(run.generation)) return;
            run.identity = new PreviewPageSession.Identity(run.generation, run.instance, authUrl);
        }
        trace.browserReady();
        trace.end(false);
        changed.run();
    }

    private boolean current(WebRun run) {
        synchronized (lifecycle) {
            return lifecycle.isCurrent(run.generation) && state.currentRun == run && !run.exited;
        }
    }

    private void awaitExit(WebRun run) {
        int code;
        try {
            code = run.process.waitFor();
        } catch (InterruptedException e) {
            return;
        }
        boolean unexpected;
        synchronized (lifecycle) {
            unexpected = current(run) && !lifecycle.isStopping();
        }
        if (unexpected) {
            String evidence = UiText.format(run.identity == null ? "%s 进程退出，退出码 %s（鉴权前）"
                    : "%s 进程退出，退出码 %s（鉴权后）", SUBJECT, code);
            if (run.identity == null) failure = evidence;
            trace.problem(evidence);
            trace.end(run.identity == null);
        }
        retire(run);
        if (unexpected) {
            synchronized (lifecycle) { lifecycle.ended(run.generation); }
        }
        changed.run();
    }

    /** Drops a run that is gone: no longer ready, its registration revoked, its record cleared. */
    private void retire(WebRun run) {
        synchronized (lifecycle) {
            run.exited = true;
            run.identity = null;
            state.runs.remove(run.generation);
            if (state.currentRun == run) state.currentRun = null;
        }
        run.registration.revoke();
        try {
            StoredWebSession.Record stored = StoredWebSession.read(context);
            if (stored != null && stored.saved.generation() == run.generation
                    && stored.saved.instance().equals(run.instance)) StoredWebSession.clear(context);
        } catch (IOException ignored) {
            // An unreadable record is left for recovery to judge.
        }
    }

    private boolean failStart(long generation, WebRun run, String evidence) {
        failure = evidence;
        trace.problem(evidence);
        trace.end(true);
        if (run != null) stopRun(run, true);
        synchronized (lifecycle) { lifecycle.ended(generation); }
        changed.run();
        return false;
    }

    private void failRun(WebRun run, String evidence) {
        synchronized (lifecycle) {
            if (!current(run)) return;
        }
        failStart(run.generation, run, evidence);
    }

    /**
     * Stops the current run: a new stop generation first revokes its readiness, then the verified
     * processes are signalled. Returns true once no run is left.
     */
    boolean stop(boolean byUser, boolean allowEscalation) {
        WebRun run;
        long generation;
        synchronized (lifecycle) {
            run = state.currentRun;
            generation = byUser ? lifecycle.beginUserStop() : lifecycle.beginStop();
            if (run != null) run.authorityRevocationPending = true;
        }
        changed.run();
        boolean stopped = run == null || stopRun(run, allowEscalation);
        if (run != null) trace.out(stopped ? UiText.choose("Web 已停止", "The Web stopped")
                : UiText.choose("Web 停止未确认", "The Web stop is not confirmed"), !stopped);
        synchronized (lifecycle) { lifecycle.ended(generation); }
        changed.run();
        return stopped;
    }

    private boolean stopRun(WebRun run, boolean allowEscalation) {
        boolean stopped;
        stopDiagnostic = null;
        if (run.saved != null) {
            WebProofStop.Outcome outcome = processes.stop(run.saved, run.process, allowEscalation);
            stopped = outcome.stopped();
            if (!stopped) trace.out("WEB_STOP: " + (stopDiagnostic = outcome.diagnostic()).debug(), true);
        } else if (run.process != null) {
            run.process.destroy();
            try {
                stopped = run.process.waitFor(LAUNCH_STOP_MS, TimeUnit.MILLISECONDS);
                if (!stopped && allowEscalation) run.process.destroyForcibly();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                stopped = false;
            }
        } else {
            stopped = true;
        }
        if (stopped) retire(run);
        return stopped;
    }

    /** Takes over a run recorded by an earlier app process when it is still live and signs in. */
    WebSessionRecovery.Outcome recover() {
        long seen = lifecycle.generation();
        restoring = true;
        changed.run();
        DshAuthSession.Result[] session = new DshAuthSession.Result[1];
        WebSessionRecovery.Outcome outcome = WebSessionRecovery.recoverDetailed(new WebSessionRecovery.Ports() {
            public StoredWebSession.Record read() throws Exception { return StoredWebSession.read(context); }

            public boolean current() {
                synchronized (lifecycle) {
                    return lifecycle.generation() == seen && state.currentRun == null && !lifecycle.isStopping();
                }
            }

            public SessionObservation observe(StoredWebSession.Record record) { return processes.observe(record.saved); }

            public boolean compatible(StoredWebSession.Record record) {
                return WebPreviewPolicy.loopbackBaseUrl(record.authUrl) != null
                        && URI.create(record.authUrl).getPort() == record.port;
            }

            public boolean authenticate(StoredWebSession.Record record) {
                session[0] = DshAuthSession.exchange(record.authUrl, record.port, this::current);
                return session[0].ready();
            }

            public boolean adopt(StoredWebSession.Record record) {
                WebSessionProof.Saved saved = record.saved;
                WebRun run = new WebRun(saved.generation(), saved.instance(),
                        AgentTaskRegistration.restore(saved.generation(), saved.instance(), saved.nonce()));
                run.authUrl = record.authUrl;
                run.port = record.port;
                run.saved = saved;
                run.recovered = record;
                run.recoveredLive = true;
                run.identity = new PreviewPageSession.Identity(saved.generation(), saved.instance(), record.authUrl);
                synchronized (lifecycle) {
                    if (!current() || !lifecycle.adopt(saved.generation())) return false;
                    state.runs.put(run.generation, run);
                    state.currentRun = run;
                }
                lan.publishVerified(run.generation, run.authUrl, run.port, session[0]);
                watchRecovered(run);
                return true;
            }

            public boolean launcherExited(StoredWebSession.Record record) { return processes.launcherExited(record.saved); }

            public boolean retire(StoredWebSession.Record record) throws Exception {
                StoredWebSession.clear(context);
                return true;
            }

            public void progress(String reason, int attempt) {
                notice = WebSessionRestoreText.progress(reason, attempt);
                changed.run();
            }
        });
        notice = switch (outcome.result()) {
            case RESTORED -> WebSessionRestoreText.restoredNoStart();
            case EXITED -> WebSessionRestoreText.exited();
            case UNKNOWN -> WebSessionRestoreText.unresolved(outcome.reason());
            default -> "";
        };
        synchronized (lifecycle) {
            if (outcome.result() != WebSessionRecovery.Result.STALE) {
                state.restoreUnknown = outcome.result() == WebSessionRecovery.Result.UNKNOWN;
            }
        }
        restoring = false;
        changed.run();
        return outcome;
    }

    /** A recovered run has no Process to wait for: poll /proc until it exits. */
    private void watchRecovered(WebRun run) {
        Thread thread = new Thread(() -> {
            try {
                while (current(run) && processes.observe(run.saved) != SessionObservation.EXITED) Thread.sleep(2000);
            } catch (InterruptedException e) {
                return;
            }
            boolean unexpected;
            synchronized (lifecycle) { unexpected = current(run) && !lifecycle.isStopping(); }
            if (!unexpected) return;
            retire(run);
            synchronized (lifecycle) { lifecycle.ended(run.generation); }
            changed.run();
        }, "dsha-web-recovered");
        thread.setDaemon(true);
        thread.start();
    }

    /** Confirms the current run is still the live process it was, signing in again when needed. */
    WebSessionRecheck.Outcome recheck(boolean ready) {
        WebRun run;
        synchronized (lifecycle) { run = state.currentRun; }
        if (run == null || run.saved == null) return new WebSessionRecheck.Outcome(WebSessionRecheck.Result.STALE, null);
        WebSessionRecheck.Outcome outcome = WebSessionRecheck.check(new WebSessionRecheck.Ports() {
            public boolean current() { return WebLifecycleController.this.current(run); }

            public SessionObservation observe() { return processes.observe(run.saved); }

            public boolean alreadyLive() { return ready; }

            public DshAuthSession.Result authenticate() {
                return DshAuthSession.exchange(run.authUrl, run.port, this::current);
            }
        });
        if (outcome.result() == WebSessionRecheck.Result.EXITED) {
            retire(run);
            synchronized (lifecycle) { lifecycle.ended(run.generation); }
        } else if (outcome.result() == WebSessionRecheck.Result.UNKNOWN) {
            synchronized (lifecycle) { if (current(run)) state.restoreUnknown = true; }
        } else if (outcome.result() == WebSessionRecheck.Result.RESTORED) {
            synchronized (lifecycle) {
                if (current(run)) {
                    run.recoveredLive = true;
                    state.restoreUnknown = false;
                }
            }
            lan.publishVerified(run.generation, run.authUrl, run.port, outcome.authentication());
        }
        changed.run();
        return outcome;
    }
}
