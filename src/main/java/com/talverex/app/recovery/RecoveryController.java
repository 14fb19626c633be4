package com.talverex.app.recovery;

import android.content.Context;

import com.talverex.app.core.DiagnosticLog;
import com.talverex.app.core.HarnessController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The emergency DSH of the recovery page: a Web of its own profile, started outside the normal
 * start path so the user can still reach DSH when that path fails.
 */
public final class RecoveryController {
    public static final String PROFILE = "recovery";
    private static final Pattern AUTH_URL = Pattern.compile("http://127\\.0\\.0\\.1:[0-9]{1,5}/\\S*");
    private static RecoveryController instance;

    public static final class Snapshot {
        /** IDLE, STARTING, RUNNING, STOPPED or FAILED. */
        public final String state;
        public final long generation;
        public final String errorCode;
        /** The auth URL while RUNNING, else "". */
        public final String url;

        Snapshot(String state, long generation, String errorCode, String url) {
            this.state = state;
            this.generation = generation;
            this.errorCode = errorCode;
            this.url = url;
        }
    }

    private final Context context;
    private final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();
    private Snapshot snapshot = new Snapshot("IDLE", 0L, "", "");
    private Process process;

    public static synchronized RecoveryController get(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new RecoveryController(app);
        return instance;
    }

    private RecoveryController(Context context) {
        this.context = context;
    }

    public synchronized Snapshot snapshot() { return snapshot; }

    public void addListener(Runnable listener) { listeners.addIfAbsent(listener); }

    public void removeListener(Runnable listener) { listeners.remove(listener); }

    /** False while one starts or runs; listeners hear each change, on the reader thread. */
    public synchronized boolean start() {
        if (snapshot.state.equals("STARTING") || snapshot.state.equals("RUNNING")) return false;
        long generation = snapshot.generation + 1;
        Process started;
        try {
            started = HarnessController.get(context).proot().execRootfs("dsh web --port 0 --profile " + PROFILE);
        } catch (IOException | RuntimeException e) {
            set(new Snapshot("FAILED", generation, "EMERGENCY_START_FAILED", ""), null);
            return false;
        }
        set(new Snapshot("STARTING", generation, "", ""), started);
        Thread reader = new Thread(() -> watch(started, generation), "dsha-emergency-dsh");
        reader.setDaemon(true);
        reader.start();
        return true;
    }

    public void stop() {
        Process running;
        synchronized (this) {
            running = process;
            if (running == null) return;
            set(new Snapshot("STOPPED", snapshot.generation, "", ""), null);
        }
        running.destroy();
    }

    /** RUNNING once the auth URL is printed; an exit before a stop is a failure. */
    private void watch(Process started, long generation) {
        try (BufferedReader output = new BufferedReader(
                new InputStreamReader(started.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = output.readLine()) != null; ) {
                Matcher url = AUTH_URL.matcher(line);
                if (url.find()) update(started, new Snapshot("RUNNING", generation, "", url.group()));
            }
        } catch (IOException ignored) {
            // The stream closes when the process is destroyed.
        }
        int exit;
        try {
            exit = started.waitFor();
        } catch (InterruptedException e) {
            return;
        }
        if (update(started, new Snapshot("FAILED", generation, "PROCESS_EXITED_" + exit, ""))) {
            DiagnosticLog.record(context, "EMERGENCY_DSH", "exit " + exit);
        }
    }

    private boolean update(Process from, Snapshot next) {
        synchronized (this) {
            if (process != from) return false;
            set(next, next.state.equals("FAILED") ? null : from);
        }
        return true;
    }

    /** Called holding the lock. */
    private void set(Snapshot next, Process current) {
        snapshot = next;
        process = current;
        for (Runnable listener : listeners) listener.run();
    }
}
