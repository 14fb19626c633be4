package com.talverex.app.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.LongSupplier;

/** Bounded, timestamped activity for the current task. */
public final class ScreenActivityFeed {
    /**
     * With the default window of 120000 ms, the newest 64 events are kept at most, and none older
     * than two minutes.
     */
    public static final int DEFAULT_CAPACITY = 64;
    /** Events older than this are pruned. */
    public static final long DEFAULT_WINDOW_MILLIS = 2L * 60L * 1000L;

    private final ArrayDeque<ScreenActivityEvent> events = new ArrayDeque<>();
    private final LongSupplier clock;
    private final int capacity;
    private final long windowMillis;
    private boolean recording;
    private String taskIdentity;
    private long startedAtMillis;
    private long deliveredThrough;
    private long latestSequence;

    public ScreenActivityFeed(LongSupplier clock, int capacity, long windowMillis) {
        this.clock = Objects.requireNonNull(clock, "SCREEN_ACTIVITY_CLOCK_MISSING");
        if (capacity <= 0) throw new IllegalArgumentException("SCREEN_ACTIVITY_CAPACITY_INVALID");
        if (windowMillis <= 0L) throw new IllegalArgumentException("SCREEN_ACTIVITY_WINDOW_INVALID");
        this.capacity = capacity;
        this.windowMillis = windowMillis;
    }

    public ScreenActivityFeed(LongSupplier clock) {
        this(clock, DEFAULT_CAPACITY, DEFAULT_WINDOW_MILLIS);
    }

    public synchronized boolean begin(String taskIdentity) {
        if (taskIdentity == null || taskIdentity.isEmpty()) return false;
        // Calling begin again for the task already recording keeps its events and returns false.
        // Any other identity discards the current events and starts over.
        if (recording && taskIdentity.equals(this.taskIdentity)) return false;
        events.clear();
        recording = true;
        this.taskIdentity = taskIdentity;
        this.startedAtMillis = clock.getAsLong();
        // latestSequence is never reset, so sequence numbers stay unique across tasks and clears.
        // Everything recorded before this point counts as already delivered.
        this.deliveredThrough = latestSequence;
        return true;
    }

    public synchronized void clear() {
        events.clear();
        recording = false;
        taskIdentity = null;
        startedAtMillis = 0L;
        // Sequences recorded before the clear are treated as delivered, so recent() never
        // resurfaces them.
        deliveredThrough = latestSequence;
    }

    public synchronized boolean recording() { return recording; }
    public synchronized String taskIdentity() { return taskIdentity; }
    public synchronized long startedAtMillis() { return recording ? startedAtMillis : 0L; }
    public synchronized long latestSequence() { return latestSequence; }

    /**
     * Returns the stamped copy, or null when not recording or when event is null. The clock is
     * read under the lock, so timestamps follow sequence order.
     */
    public ScreenActivityEvent record(ScreenActivityEvent event) {
        ScreenActivityEvent stored;
        synchronized (this) {
            if (!recording || event == null) return null;
            long now = clock.getAsLong();
            prune(now);
            // Pre-increment makes the first sequence 1, so since = 0 selects every retained event.
            stored = event.stamped(++latestSequence, now);
            events.addLast(stored);
            while (events.size() > capacity) events.removeFirst();
        }
        return stored;
    }

    /** Returns up to {@code limit} of the newest undelivered events and marks them delivered. */
    public synchronized List<ScreenActivityEvent> recent(int limit, String taskIdentity) {
        if (!matches(taskIdentity) || limit <= 0) return Collections.emptyList();
        prune(clock.getAsLong());
        List<ScreenActivityEvent> fresh = new ArrayList<>();
        for (ScreenActivityEvent event : events) {
            if (event.sequence() > deliveredThrough) fresh.add(event);
        }
        if (fresh.isEmpty()) return Collections.emptyList();
        List<ScreenActivityEvent> selected = new ArrayList<>(
                fresh.subList(Math.max(0, fresh.size() - limit), fresh.size()));
        // Older undelivered events skipped by the limit are marked delivered too. Example:
        // undelivered 5..9 with limit 2 returns 8 and 9, and 5..7 are never returned by recent.
        deliveredThrough = selected.get(selected.size() - 1).sequence();
        return List.copyOf(selected);
    }

    /**
     * Read-only: unlike recent(), this leaves deliveredThrough unchanged. A task mismatch returns
     * recording=false with the caller's cursor unchanged.
     */
    public synchronized History history(long since, int limit, String taskIdentity) {
        if (!matches(taskIdentity)) return new History(false, Collections.emptyList(), since, false);
        prune(clock.getAsLong());
        List<ScreenActivityEvent> selected = new ArrayList<>();
        boolean truncated = false;
        for (ScreenActivityEvent event : events) {
            if (event.sequence() <= since) continue;
            // A limit of zero or less returns nothing, but still reports truncated if any event
            // follows since.
            if (limit <= 0 || selected.size() >= limit) { truncated = true; break; }
            selected.add(event);
        }
        // With no events selected, the cursor stays at since, so repeating the query is harmless.
        long cursor = selected.isEmpty()
                ? since : selected.get(selected.size() - 1).sequence();
        return new History(recording, List.copyOf(selected), cursor, truncated);
    }

    public synchronized int size() {
        prune(clock.getAsLong());
        return events.size();
    }

    private boolean matches(String identity) {
        return recording && identity != null && identity.equals(taskIdentity);
    }

    private void prune(long now) {
        // The comparison is strict, so an event exactly windowMillis old is kept.
        while (!events.isEmpty() && now - events.peekFirst().atMillis() > windowMillis) {
            events.removeFirst();
        }
    }

    public record History(
            boolean recording, List<ScreenActivityEvent> events,
            long nextSince, boolean truncated) {
    }
}
