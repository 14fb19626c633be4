/*
 * Keeps a fixed ring of the latest screen events (time, window id, package), recorded only while
 * at least one watcher is open, and lets a thread block until they settle. The last endWatch wipes
 * the ring. record stamps each event with the injected clock and wakes waiters. await rescans the
 * ring for matching events since a start time, asks ScreenSettlePolicy for a decision, and sleeps
 * until the suggested recheck or the deadline.
 */
package com.talverex.app.util;

import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

public final class ScreenEventPulse {
    private static final int MAX_EVENTS = 64;
    private final LongSupplier clock;
    private final long[] times = new long[MAX_EVENTS];
    private final long[] windows = new long[MAX_EVENTS];
    private final String[] packages = new String[MAX_EVENTS];
    /**
     * next is the slot the next event overwrites, size counts filled slots up to 64, and watchers
     * counts open beginWatch calls.
     */
    private int next, size, watchers;
    /**
     * Volatile so watching() can read it without the lock; it is only written under the lock.
     */
    private volatile boolean watching;

    public ScreenEventPulse(LongSupplier clock) {
        if (clock == null) throw new IllegalArgumentException("SCREEN_EVENT_CLOCK_MISSING");
        this.clock = clock;
    }

    public synchronized void beginWatch() { watchers++; watching = true; }
    public synchronized void endWatch() {
        if (watchers > 0) watchers--;
        watching = watchers > 0;
        if (!watching) clearEvents();
    }
    public boolean watching() { return watching; }
    public synchronized void record(long windowId, String packageName) {
        if (!watching) return;
        long now = clock.getAsLong();
        times[next] = now; windows[next] = windowId; packages[next] = packageName == null ? "" : packageName;
        // Once 64 events are held, each new one overwrites the oldest, which then drops out of
        // await's scans.
        next = (next + 1) % MAX_EVENTS;
        if (size < MAX_EVENTS) size++;
        // Wakes threads blocked in await so they rescan at once instead of sleeping out their
        // interval.
        notifyAll();
    }

    public ScreenSettlePolicy.Outcome await(
        long sinceAt, String packageName, long windowId, long deadline,
        ScreenSettlePolicy.Config config, BooleanSupplier canContinue) {
        if (config == null) throw new IllegalArgumentException("SCREEN_SETTLE_CONFIG_MISSING");
        if (canContinue == null) throw new IllegalArgumentException("SCREEN_SETTLE_AUTHORITY_MISSING");
        if (sinceAt < 0) throw new IllegalArgumentException("SCREEN_SETTLE_START_MISSING");
        synchronized (this) {
            while (true) {
                long now = clock.getAsLong();
                Snapshot snapshot = scan(sinceAt, packageName, windowId);
                ScreenSettlePolicy.Decision decision = ScreenSettlePolicy.evaluate(
                    now, sinceAt, snapshot.first, snapshot.last, config);
                // A non-terminal decision at or past the deadline is reported as TIMED_OUT, still
                // carrying whatever first, last and count the scan found.
                if (decision.terminal() || now >= deadline) {
                    return ScreenSettlePolicy.outcome(decision.terminal()
                        ? decision.state() : ScreenSettlePolicy.State.TIMED_OUT,
                        sinceAt, now, snapshot.first, snapshot.last, snapshot.events);
                }
                // Checked only after the terminal and deadline test, so a settle that already
                // finished wins over a caller that may no longer continue.
                if (!canContinue.getAsBoolean()) return ScreenSettlePolicy.outcome(
                    ScreenSettlePolicy.State.TIMED_OUT, sinceAt, now,
                    snapshot.first, snapshot.last, snapshot.events);
                // The sleep never passes the time left. If it comes out zero or negative the loop
                // rechecks at once, because wait(0) would block with no limit.
                long sleep = Math.min(decision.nextCheckInMillis(), deadline - now);
                if (sleep <= 0) continue;
                // wait releases the monitor, so record can add events and notify while this thread
                // sleeps.
                try { wait(sleep); } catch (InterruptedException cancelled) {
                    Thread.currentThread().interrupt();
                    return ScreenSettlePolicy.outcome(ScreenSettlePolicy.State.TIMED_OUT, sinceAt,
                        clock.getAsLong(), snapshot.first, snapshot.last, snapshot.events);
                }
            }
        }
    }

    private Snapshot scan(long sinceAt, String packageName, long windowId) {
        long first = -1, last = -1; int count = 0;
        for (int age = 0; age < size; age++) {
            // Walks from newest to oldest. With next=5, age 0 reads slot 4; with next=0 it wraps
            // to slot 63.
            int i = (next - 1 - age + MAX_EVENTS) % MAX_EVENTS;
            long time = times[i];
            if (time < sinceAt || !matches(windows[i], packages[i], packageName, windowId)) continue;
            // -1 means none found yet. sinceAt is non-negative, so every matched time is at least
            // 0.
            if (first < 0 || time < first) first = time;
            if (time > last) last = time;
            count++;
        }
        return new Snapshot(first, last, count);
    }

    private static boolean matches(long eventWindow, String eventPackage, String packageName, long expectedWindow) {
        // && binds tighter than ||, so an event matches on window id when a non-negative id is
        // expected, or on package when a non-empty package is given. A negative id with an empty
        // or null package matches nothing.
        return expectedWindow >= 0 && eventWindow == expectedWindow
            || packageName != null && !packageName.isEmpty() && packageName.equals(eventPackage);
    }

    private synchronized void clearEvents() {
        Arrays.fill(times, 0); Arrays.fill(windows, 0); Arrays.fill(packages, null); next = size = 0;
    }

    private record Snapshot(long first, long last, int events) {}
}
