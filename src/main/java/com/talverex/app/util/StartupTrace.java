package com.talverex.app.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.LongSupplier;

/** The launch log of one Web start: output lines and stage marks, read as snapshots. */
public final class StartupTrace {
    /** Entry kinds: output (0 stdout, 1 stderr), a stage opening, closing or closing failed. */
    public static final int OUT = 0, ERR = 1, OPEN = 2, CLOSE = 3, CLOSE_FAILED = 4;
    private static final int MAX_ENTRIES = 4000;

    public static final class Entry {
        public final int kind;
        public final String body;
        public final String line;
        public final long atMs;
        public final boolean problem;

        Entry(int kind, String body, String line, long atMs, boolean problem) {
            this.kind = kind; this.body = body; this.line = line; this.atMs = atMs; this.problem = problem;
        }
    }

    public static final class Snapshot {
        public final long generation, revision;
        public final List<Entry> entries;
        public final String stage;
        /** Milliseconds since the start; the ready times are -1 until known. */
        public final long elapsedMs, browserReadyMs, backendReadyMs;
        public final boolean browserReady, backendReady, safe, ended;
        public final List<String> issues;

        Snapshot(StartupTrace t, long elapsedMs) {
            generation = t.generation; revision = t.revision;
            entries = Collections.unmodifiableList(new ArrayList<>(t.entries));
            stage = t.stage; this.elapsedMs = elapsedMs;
            browserReadyMs = t.browserReadyMs; backendReadyMs = t.backendReadyMs;
            browserReady = browserReadyMs >= 0; backendReady = backendReadyMs >= 0;
            safe = false; ended = t.ended;
            issues = Collections.unmodifiableList(new ArrayList<>(t.issues));
        }
    }

    private final LongSupplier clock;
    private final List<Entry> entries = new ArrayList<>();
    private final List<String> issues = new ArrayList<>();
    private long generation = -1, revision, startedMs, endedMs, browserReadyMs = -1, backendReadyMs = -1;
    private String stage = "";
    private boolean open, ended;

    public StartupTrace() { this(() -> System.nanoTime() / 1_000_000L); }

    public StartupTrace(LongSupplier clock) { this.clock = clock; }

    /** Clears the log for a new start. */
    public synchronized void begin(long generation) {
        this.generation = generation;
        entries.clear(); issues.clear();
        startedMs = clock.getAsLong();
        browserReadyMs = backendReadyMs = -1;
        stage = ""; open = ended = false;
        revision++;
    }

    /** Opens a stage, closing the previous one. */
    public synchronized void stage(String name) {
        if (open) add(CLOSE, stage, false);
        stage = name; open = true;
        add(OPEN, name, false);
    }

    public synchronized void out(String line, boolean stderr) { add(stderr ? ERR : OUT, line, false); }

    /** A line the app itself reports as a problem; it is also listed as an issue. */
    public synchronized void problem(String text) {
        issues.add(text);
        add(OUT, text, true);
    }

    public synchronized void backendReady() { if (backendReadyMs < 0) backendReadyMs = now(); revision++; }

    public synchronized void browserReady() { if (browserReadyMs < 0) browserReadyMs = now(); revision++; }

    /** Closes the open stage and freezes the clock. */
    public synchronized void end(boolean failed) {
        if (ended) return;
        if (open) add(failed ? CLOSE_FAILED : CLOSE, stage, false);
        open = false; ended = true; endedMs = now();
        revision++;
    }

    public synchronized Snapshot snapshot() { return new Snapshot(this, ended ? endedMs : now()); }

    private long now() { return Math.max(0, clock.getAsLong() - startedMs); }

    private void add(int kind, String body, boolean problem) {
        if (entries.size() >= MAX_ENTRIES) entries.remove(0);
        String text = body == null ? "" : body;
        String mark = kind == OPEN ? "▶ " : kind == CLOSE ? "✓ " : kind == CLOSE_FAILED ? "✗ " : "";
        entries.add(new Entry(kind, text, "[" + generation + "] " + mark + text, now(), problem));
        revision++;
    }
}
