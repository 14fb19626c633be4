/*
 * Keeps the state of agent tasks reported by one bound client for one runtime, identified by a
 * generation and an instance, and turns that state into View lists. identity() selects the runtime
 * and bind() accepts a client; event() is refused until both are set, because matches() needs a
 * non-empty client and the same runtime. A stop request moves from requestStop() to claim() by the
 * client and then to ack(), while snapshot() ages silent rows each time it is called. All state is
 * guarded by this object's lock, and prune() keeps at most five inactive rows.
 */
package com.talverex.app.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Agent task state with length-bounded presentation text. */
public final class AgentTaskState {
    /**
     * Rows are keyed on all five components; the four-argument constructor uses an empty owner.
     */
    public record Key(long generation, String instance, String session, long turn, String owner) {
        public Key(long generation, String instance, String session, long turn) {
            this(generation, instance, session, turn, "");
        }
    }

    public record Control(Key key, String action) {}

    /**
     * Immutable copy of a row; the shorter constructors leave the missing texts empty, and the
     * nine-argument one sets phaseAt to started.
     */
    public record View(
            Key key,
            String phase,
            String reason,
            boolean active,
            long started,
            long seen,
            String action,
            boolean stopping,
            boolean dismissed,
            String detail,
            String title,
            long phaseAt,
            String question
    ) {
        public View(Key key, String phase, String reason, boolean active, long started, long seen,
                    String action, boolean stopping, boolean dismissed) {
            this(key, phase, reason, active, started, seen, action, stopping, dismissed,
                    "", "", started, "");
        }

        public View(Key key, String phase, String reason, boolean active, long started, long seen,
                    String action, boolean stopping, boolean dismissed, String detail, String title,
                    long phaseAt) {
            this(key, phase, reason, active, started, seen, action, stopping, dismissed,
                    detail, title, phaseAt, "");
        }
    }

    /**
     * These are the only phases event() accepts; unknown and stop-requested are set only inside
     * this class.
     */
    private static final List<String> PHASES =
            List.of("running", "reply", "tool", "waiting", "ended");
    /**
     * An ended event whose reason is not in this list is stored with reason unknown.
     */
    private static final List<String> END_REASONS =
            List.of("completed", "aborted", "interrupted", "max-tokens", "blocked", "error");
    private static final int DETAIL_LIMIT = 64;
    private static final int TITLE_LIMIT = 48;
    /**
     * Silence above this makes snapshot() show an active row as unknown, makes requestStop()
     * refuse, and lets bind(client, now) switch to another client.
     */
    public static final long STALE_UNKNOWN_MS = 15_000L;
    /**
     * Silence above this makes snapshot() close an active row as ended with reason
     * connection-lost.
     */
    public static final long STALE_END_MS = 60_000L;

    /**
     * Insertion order decides which inactive rows prune() drops first and which queued stop
     * claim() hands out first.
     */
    private final LinkedHashMap<Key, Row> rows = new LinkedHashMap<>();
    /**
     * Holds the highest accepted sequence per session, shared by every turn and owner of that
     * session, and is cleared whenever the runtime or the client changes.
     */
    private final Map<String, Long> sessionSequences = new HashMap<>();
    private long generation = -1;
    private String instance = "";
    private String client = "";

    /**
     * A new runtime drops the client binding, so bind() must run again before events are accepted.
     * Rows are kept but closed with reason runtime-changed, which revivable() rejects.
     */
    public synchronized void identity(long generation, String instance) {
        if (generation != this.generation || !instance.equals(this.instance)) {
            this.generation = generation;
            this.instance = instance;
            client = "";
            sessionSequences.clear();
            // Rows from the previous runtime can no longer be confirmed.
            for (Row row : rows.values()) {
                row.active = false;
                row.queued = false;
                row.phase = "unknown";
                row.reason = "runtime-changed";
                row.question = "";
            }
            prune();
        }
    }

    /**
     * Resets only while the runtime is still the expected one, so a caller holding an older
     * identity cannot clear a newer one.
     */
    public synchronized void invalidate(long expectedGeneration, String expectedInstance) {
        if (generation == expectedGeneration && instance.equals(expectedInstance)) {
            identity(-1, "");
        }
    }

    /**
     * Accepts only 32 lowercase hex characters; the first valid client is kept, and afterwards
     * only that same value returns true.
     */
    public boolean bind(String client) {
        synchronized (this) {
            if (!client.matches("[a-f0-9]{32}")) {
                return false;
            }
            if (this.client.isEmpty()) {
                this.client = client;
            }
            return this.client.equals(client);
        }
    }

    /** Switches to a new reporter only when no active task has been seen recently. */
    public boolean bind(String client, long now) {
        // Example: with an active row last seen at 1000, a now of 16000 gives 15000, which is not
        // above STALE_UNKNOWN_MS, so the switch is refused; at 16001 the row is closed and the new
        // client is bound.
        synchronized (this) {
            if (!client.matches("[a-f0-9]{32}")) {
                return false;
            }
            if (this.client.isEmpty() || this.client.equals(client)) {
                return bind(client);
            }
            // An active task with fresh visibility belongs to the current reporter.
            // Stale active rows are closed as reporter-changed when the client switches.
            if (rows.values().stream().anyMatch(
                    row -> row.active && now - row.seen <= STALE_UNKNOWN_MS)) {
                return false;
            }
            for (Row row : rows.values()) {
                if (row.active) {
                    row.active = false;
                    row.queued = false;
                    row.phase = "unknown";
                    row.reason = "reporter-changed";
                    row.question = "";
                }
            }
            this.client = client;
            // Each row keeps its own sequence, so event() still rejects replays against an
            // existing row after this clear.
            sessionSequences.clear();
            prune();
            return true;
        }
    }

    public synchronized boolean matches(long expectedGeneration, String expectedInstance, String expectedClient) {
        return expectedGeneration == generation && instance.equals(expectedInstance) && !client.isEmpty()
                && client.equals(expectedClient);
    }

    public synchronized boolean event(String client, Key key, long sequence, String phase,
                                      String reason, long phaseAt) {
        return event(client, key, sequence, phase, reason, "", "", "", phaseAt);
    }

    public synchronized boolean event(String client, Key key, long sequence, String phase,
                                      String reason, String detail, String title, long phaseAt) {
        return event(client, key, sequence, phase, reason, detail, title, "", phaseAt);
    }

    public synchronized boolean event(String client, Key key, long sequence, String phase,
                                      String reason, String detail, String title, String question,
                                      long phaseAt) {
        // Requires the bound client and the current runtime, a positive sequence and turn, a
        // session of 1 to 256 chars, and a phase from PHASES.
        if (!matches(key.generation(), key.instance(), client) || sequence < 1 || key.turn() < 1
                || key.session() == null || key.session().isEmpty() || key.session().length() > 256
                || !PHASES.contains(phase)) {
            return false;
        }
        long lastSequence = sessionSequences.getOrDefault(key.session(), 0L);
        // Sequences must rise across the whole session, so repeated or reordered events are
        // dropped.
        if (sequence <= lastSequence) {
            return false;
        }
        // Drops an event whose turn is older than one already stored for the same session and
        // owner.
        for (Row row : rows.values()) {
            Key old = row.key;
            if (old.generation() == key.generation() && old.instance().equals(key.instance())
                    && old.session().equals(key.session()) && old.owner().equals(key.owner())
                    && old.turn() > key.turn()) {
                return false;
            }
        }
        // A newer turn or another owner supersedes active rows of the same session.
        for (Row row : rows.values()) {
            Key old = row.key;
            if (row.active && old.generation() == key.generation()
                    && old.instance().equals(key.instance()) && old.session().equals(key.session())
                    && (old.turn() < key.turn() || !old.owner().equals(key.owner()))) {
                row.active = false;
                row.queued = false;
                row.phase = "unknown";
                row.reason = "new-turn-observed";
                row.detail = "";
                row.question = "";
            }
        }
        Row row = rows.get(key);
        if (row == null) {
            // A new row is refused while 32 rows are active; rows closed by the loop above no
            // longer count.
            long active = rows.values().stream().filter(candidate -> candidate.active).count();
            if (active >= 32) {
                return false; // Preserve known task state rather than inventing replacements.
            }
            row = new Row(key, phase, phaseAt);
            rows.put(key, row);
        } else if (sequence <= row.sequence) {
            return false;
        } else if (!row.active) {
            // Only rows closed as connection-lost or reporter-changed revive; the original started
            // time and action token are kept.
            if (!revivable(row)) {
                return false;
            }
            // Only rows that lost visibility, not completed ones, come back to life.
            row.active = true;
            row.queued = false;
            row.stopping = false;
            row.claimed = false;
            row.acknowledged = false;
            row.reason = "";
            row.phaseAt = phaseAt;
        }
        row.sequence = sequence;
        sessionSequences.put(key.session(), sequence);
        row.seen = phaseAt;
        String visibleDetail = sanitize(detail, DETAIL_LIMIT);
        String visibleTitle = sanitize(title, TITLE_LIMIT);
        // phaseAt marks when the shown phase or detail began; a heartbeat repeating both only
        // advances seen.
        if (!phase.equals(row.phase) || !visibleDetail.equals(row.detail)) {
            row.phaseAt = phaseAt;
        }
        row.detail = visibleDetail;
        row.title = visibleTitle;
        row.question = sanitize(question, 2000);
        if (phase.equals("ended")) {
            row.active = false;
            row.queued = false;
            row.phase = "ended";
            row.reason = END_REASONS.contains(reason) ? reason : "unknown";
            row.detail = "";
            row.question = "";
        } else if (!row.stopping) {
            // A late heartbeat cannot erase a stop request already sent.
            row.phase = phase;
            row.reason = reason;
        }
        prune();
        return true;
    }

    /**
     * The action must be the row's own random token as shown in a View. Example: a row seen at 0
     * accepts a request at 15000 and refuses one at 15001. An accepted stop is queued for claim()
     * and freezes the phase against later non-ended events.
     */
    public boolean requestStop(Key key, String action, long controlAt) {
        synchronized (this) {
            Row row = rows.get(key);
            if (row == null || !row.active || row.stopping || key.generation() != generation
                    || !instance.equals(key.instance()) || !row.action.equals(action)
                    || controlAt - row.seen > STALE_UNKNOWN_MS) {
                return false;
            }
            row.stopping = true;
            row.queued = true;
            row.phase = "stop-requested";
            row.controlAt = controlAt;
        }
        return true;
    }

    /**
     * Only sets a flag that appears in the View, for active and inactive rows alike, with no
     * runtime check.
     */
    public boolean dismiss(Key key, String action) {
        synchronized (this) {
            Row row = rows.get(key);
            if (row == null || !row.action.equals(action)) {
                return false;
            }
            row.dismissed = true;
        }
        return true;
    }

    /**
     * Returns at most one stop per call, taken from the earliest queued row; a row cannot be
     * claimed again unless it is revived.
     */
    public synchronized Control claim(String client, long generation, String instance) {
        if (!matches(generation, instance, client)) {
            return null;
        }
        for (Row row : rows.values()) {
            if (row.active && row.queued && !row.claimed) {
                row.queued = false;
                row.claimed = true;
                return new Control(row.key, row.action);
            }
        }
        return null;
    }

    /**
     * Accepted once per claim. Outcome requested keeps the stop-requested phase, and any other
     * outcome shows unknown with reason control-unknown; refreshing seen restarts the staleness
     * timers.
     */
    public boolean ack(String client, Key key, String action, String outcome, long seen) {
        synchronized (this) {
            Row row = rows.get(key);
            if (!matches(key.generation(), key.instance(), client) || row == null || !row.claimed
                    || row.acknowledged || !row.active || !row.action.equals(action)) {
                return false;
            }
            row.acknowledged = true;
            row.phase = outcome.equals("requested") ? "stop-requested" : "unknown";
            row.reason = outcome.equals("requested") ? "" : "control-unknown";
            row.seen = seen;
        }
        return true;
    }

    /**
     * Treats phaseAt as the current time and updates rows before copying all of them, inactive
     * rows included, into an unmodifiable list.
     */
    public synchronized List<View> snapshot(long phaseAt) {
        for (Row row : rows.values()) {
            if (!row.active) {
                continue;
            }
            // A stop not acknowledged within 10 s shows control-unknown and is no longer offered
            // to claim(); the non-empty reason keeps the 15 s branch below from overwriting it.
            if (row.stopping && !row.acknowledged && phaseAt - row.controlAt > 10_000L) {
                row.phase = "unknown";
                row.reason = "control-unknown";
                row.queued = false;
            }
            long silence = phaseAt - row.seen;
            // Example: for a row seen at 0, a phaseAt of 20000 shows unknown and 60001 closes it;
            // a later event can still revive it as connection-lost.
            if (silence > STALE_END_MS) {
                row.active = false;
                row.queued = false;
                row.phase = "ended";
                row.reason = "connection-lost";
                row.detail = "";
                row.question = "";
                row.phaseAt = phaseAt;
            } else if (silence > STALE_UNKNOWN_MS && row.reason.isEmpty()) {
                row.phase = "unknown";
                row.reason = "connection-lost";
                row.queued = false;
            }
        }
        ArrayList<View> views = new ArrayList<>(rows.size());
        for (Row row : rows.values()) {
            views.add(row.view());
        }
        return Collections.unmodifiableList(views);
    }

    private static boolean revivable(Row row) {
        return !row.active && ("connection-lost".equals(row.reason)
                || "reporter-changed".equals(row.reason));
    }

    /**
     * Example: a, two control characters, b, three spaces, c gives "a b c". The cut counts code
     * points, so surrogate pairs stay whole.
     */
    private static String sanitize(String value, int maxCodePoints) {
        if (value == null) {
            return "";
        }
        String clean = value.replaceAll("[\\p{Cntrl}]+", " ").replaceAll("\\s+", " ").trim();
        if (clean.isEmpty()) {
            return "";
        }
        if (clean.codePointCount(0, clean.length()) <= maxCodePoints) {
            return clean;
        }
        return clean.substring(0, clean.offsetByCodePoints(0, maxCodePoints));
    }

    /**
     * Keeps the five most recently inserted inactive rows, whenever they closed. Example: with
     * eight inactive rows the first three are removed; with five or fewer the loop does not run.
     */
    private void prune() {
        ArrayList<Key> inactive = new ArrayList<>();
        for (Row row : rows.values()) {
            if (!row.active) {
                inactive.add(row.key);
            }
        }
        for (int i = 0; i < inactive.size() - 5; i++) {
            Key key = inactive.get(i);
            rows.remove(key);
            // Forget the session's last sequence once none of its rows remain.
            if (rows.keySet().stream().noneMatch(candidate -> candidate.session().equals(key.session()))) {
                sessionSequences.remove(key.session());
            }
        }
    }

    /**
     * Mutable state behind each View, changed only while the outer lock is held.
     */
    private static final class Row {
        final Key key;
        /**
         * Random per row; requestStop(), dismiss() and ack() must present this token.
         */
        final String action = UUID.randomUUID().toString();
        String phase;
        String reason = "";
        String detail = "";
        String title = "";
        String question = "";
        boolean active = true;
        /**
         * queued means a stop awaits claim(), claimed means the stop was handed out, and stopping
         * freezes the phase until the task ends.
         */
        boolean queued;
        boolean claimed;
        boolean stopping;
        boolean acknowledged;
        boolean dismissed;
        long sequence;
        long controlAt;
        final long started;
        long seen;
        long phaseAt;

        Row(Key key, String phase, long phaseAt) {
            this.key = key;
            this.phase = phase;
            this.phaseAt = phaseAt;
            seen = started = phaseAt;
        }

        View view() {
            return new View(key, phase, reason, active, started, seen, action, stopping,
                    dismissed, detail, title, phaseAt, question);
        }
    }
}
