package com.talverex.app.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Folds the startup trace into a timeline of stages, each holding the
 * items (timings, notes, issues) logged while it was open, plus one line
 * class per input entry for the log view. */
public final class StartupLogDigest {

    private StartupLogDigest() {}

    public enum Outcome { IDLE, RUNNING, READY, FAILED, STOPPED }

    public enum State { RUNNING, GOOD, WARN, BAD, MUTED }

    public enum Severity { NONE, WARN, BAD }

    public enum ItemKind { TIMING, NOTE, ISSUE }

    public enum LineClass { STAGE, TIMING, NOTE, WARN, BAD }

    /** One entry inside a stage: a timing (count is the CAS entry count,
     * or -1), a free note, or an issue. */
    public static final class Item {
        public final ItemKind kind;
        public final Severity severity;
        public final String label;
        public final long valueMs;
        public final long atMs;
        public final long count;
        public final int entryIndex;
        Item(ItemKind kind, Severity severity, String label,
             long valueMs, long atMs, long count, int entryIndex) {
            this.kind = kind;
            this.severity = severity;
            this.label = label;
            this.valueMs = valueMs;
            this.atMs = atMs;
            this.count = count;
            this.entryIndex = entryIndex;
        }
    }

    public static final class Stage {
        public final String name;
        public final long startMs;
        public final long durationMs;
        public final State state;
        public final List<Item> items;
        public final int firstEntryIndex;
        Stage(String name, long startMs, long durationMs, State state,
              List<Item> items, int firstEntryIndex) {
            this.name = name;
            this.startMs = startMs;
            this.durationMs = durationMs;
            this.state = state;
            this.items = Collections.unmodifiableList(items);
            this.firstEntryIndex = firstEntryIndex;
        }
    }

    public static final class Result {
        public final Outcome outcome;
        public final List<Stage> stages;
        public final int issueCount;
        public final Severity worst;
        public final int timingCount;
        public final int lineCount;
        /** One line class per input entry. */
        public final List<LineClass> lineClasses;
        Result(Outcome outcome, List<Stage> stages, int issueCount,
               Severity worst, int timingCount, int lineCount,
               List<LineClass> lineClasses) {
            this.outcome = outcome;
            this.stages = Collections.unmodifiableList(stages);
            this.issueCount = issueCount;
            this.worst = worst;
            this.timingCount = timingCount;
            this.lineCount = lineCount;
            this.lineClasses = Collections.unmodifiableList(lineClasses);
        }
    }

    /**
     * Folds a raw trace into a staged timeline. Null entries digest to an
     * empty result; a null outcome is treated as IDLE. Stages still open
     * at the end are measured up to nowMs.
     *
     * @param entries trace entries, may be null
     * @param outcome overall outcome of the run, may be null
     * @param nowMs   clock used for stages that were never closed
     * @return the stages, issue and timing counts, worst severity and one
     *         line class per entry
     */
    public static Result digest(List<StartupTrace.Entry> entries,
                                Outcome outcome, long nowMs) {
        List<StartupTrace.Entry> safe = entries == null
                ? Collections.<StartupTrace.Entry>emptyList() : entries;
        if (outcome == null) {
            outcome = Outcome.IDLE;
        }
        List<Builder> builders = new ArrayList<Builder>();
        List<LineClass> lanes = new ArrayList<LineClass>(safe.size());
        Builder current = null;
        int issueCount = 0;
        int timingCount = 0;
        Severity worst = Severity.NONE;
        for (int i = 0; i < safe.size(); i++) {
            StartupTrace.Entry e = safe.get(i);
            // kind 2 opens a stage, 3 ends it, 4 ends it as failed
            if (e.kind == 2) {
                if (current != null && !current.closed) {
                    // The previous stage ends where the new one starts and is never marked failed
                    // here.
                    current.close(e.atMs, false);
                }
                current = new Builder(e.body, e.atMs, i);
                builders.add(current);
                lanes.add(LineClass.STAGE);
                continue;
            }
            if (e.kind == 3 || e.kind == 4) {
                if (current == null || current.closed) {
                    // an end without an open stage gets a stage that
                    // starts at the first entry of the trace
                    current = new Builder(null, safe.get(0).atMs, i);
                    builders.add(current);
                }
                // A stage with no name yet takes it from the end mark's body.
                if (current.name == null) {
                    current.name = e.body;
                }
                current.close(e.atMs, e.kind == 4);
                lanes.add(LineClass.STAGE);
                continue;
            }
            if (current == null) {
                // lines before any stage mark get a nameless stage
                current = new Builder(
                        null, e.atMs, i);
                builders.add(current);
            }
            // Item times are relative to the start of the stage the item lands in.
            Item item = item(e, i, current.startMs, outcome);
            current.items.add(item);
            if (item.kind == ItemKind.TIMING) {
                timingCount++;
            }
            if (item.severity != Severity.NONE) {
                issueCount++;
                // Severity here is only WARN or BAD, so BAD always wins and a later WARN never
                // lowers a BAD already seen: WARN, BAD, WARN leaves BAD.
                if (item.severity == Severity.BAD || worst == Severity.NONE) {
                    worst = item.severity;
                }
                if (item.severity == Severity.BAD
                        || current.worst == Severity.NONE) {
                    current.worst = item.severity;
                }
            }
            // Priority is BAD, then WARN, then TIMING, then NOTE. A prep timing whose outcome is
            // threw counts both as a timing and as an issue, and shows as BAD.
            lanes.add(item.severity == Severity.BAD ? LineClass.BAD
                    : item.severity == Severity.WARN ? LineClass.WARN
                    : item.kind == ItemKind.TIMING ? LineClass.TIMING
                    : LineClass.NOTE);
        }
        List<Stage> stages = new ArrayList<Stage>(builders.size());
        for (int i = 0; i < builders.size(); i++) {
            stages.add(builders.get(i).build(
                    i == builders.size() - 1, outcome, nowMs));
        }
        // Each pass of the loop adds exactly one lane, so lanes has safe.size() elements and lines
        // up with the input by index.
        return new Result(outcome, stages, issueCount, worst, timingCount,
                safe.size(), lanes);
    }

    /** The clock at which the timeline ends: for READY the browser-ready
     * time (or the backend-ready time) when known, otherwise the
     * snapshot's elapsed time; 0 for a null snapshot.
     *
     * @param snap    trace snapshot, may be null
     * @param outcome overall outcome of the run
     * @return end of the timeline in ms
     */
    public static long endMs(StartupTrace.Snapshot snap, Outcome outcome) {
        if (snap == null) {
            return 0L;
        }
        if (outcome == Outcome.READY) {
            if (snap.browserReadyMs >= 0) {
                return snap.browserReadyMs;
            }
            if (snap.backendReadyMs >= 0) {
                return snap.backendReadyMs;
            }
        }
        return snap.elapsedMs;
    }

    private static Item item(StartupTrace.Entry e, int idx, long stageStart,
                             Outcome outcome) {
        String b = e.body;
        long atMs = e.atMs;
        // An entry logged before the stage start is clamped to 0 rather than going negative.
        long rel = Math.max(0, atMs - stageStart);
        if (e.problem) {
            // A problem entry is BAD only when the whole run failed; under any other outcome it
            // stays a WARN.
            Severity s = outcome == Outcome.FAILED
                    ? Severity.BAD : Severity.WARN;
            return new Item(
                    ItemKind.ISSUE,
                    s, b, rel, atMs, -1, idx);
        }
        Matcher pm = PREP.matcher(b);
        if (pm.matches()) {
            boolean threw = false;
            Matcher pm2 = PREP_OUTCOME.matcher(b);
            // outcome= is looked for anywhere in the line, including the trailing text after
            // durationMs.
            if (pm2.find()) {
                threw = "threw".equals(pm2.group(1));
            }
            // The digits can overflow a long, e.g. twenty nines; parseLong then gives -1 and the
            // line is not a timing but falls through to the CAS, error and note checks.
            long dur = parseLong(pm.group(2));
            if (dur >= 0) {
                return new Item(
                        ItemKind.TIMING, threw
                        ? Severity.BAD : Severity.NONE, pm.group(1), dur, atMs, -1, idx);
            }
        }
        Matcher cm = CAS.matcher(b);
        if (cm.matches()) {
            // Phase and elapsedMs are searched for separately inside the braces, not parsed as
            // JSON, so key order and extra keys don't matter. Both are required; entries is
            // optional and gives -1.
            Matcher ph = CAS_PHASE.matcher(cm.group(1));
            Matcher el = CAS_ELAPSED.matcher(cm.group(1));
            if (ph.find() && el.find()) {
                Matcher en = CAS_ENTRIES.matcher(cm.group(1));
                // Fractional elapsed times are rounded to whole ms, e.g. 12.5 gives 13.
                long dur = Math.round(parseDouble(el.group(1)));
                if (dur >= 0) {
                    return new Item(ItemKind.TIMING,
                            Severity.NONE,
                            "cas " + ph.group(1), dur, atMs,
                            en.find() ? parseLong(en.group(1)) : -1, idx);
                }
            }
        }
        // These checks run after the timing patterns, so a line already returned as a timing is
        // never an issue. Without MULTILINE, ERROR_HEAD matches only at the start of the whole
        // body.
        if (ERROR_HEAD.matcher(b).find()
                || ERROR_ANYWHERE.matcher(b).find()) {
            return new Item(
                    ItemKind.ISSUE, Severity.WARN, b, rel, atMs, -1, idx);
        }
        // tagged notes show their value; an empty value or a bare
        // duration falls back to the tag
        Matcher tg = TAGGED.matcher(b);
        if (tg.matches()) {
            // E.g. "LISTEN[x]: 8080" shows "8080", while "WAIT_MS: 120ms" shows "WAIT_MS".
            String value = tg.group(2).trim();
            b = value.isEmpty() || BARE_DURATION.matcher(value).matches()
                    ? tg.group(1) : value;
        }
        return new Item(
                ItemKind.NOTE, Severity.NONE, b, rel, atMs, -1, idx);
    }

    /**
     * -1 marks an unparseable value; callers accept only values of 0 or more.
     */
    private static long parseLong(String digits) {
        try {
            return Long.parseLong(digits);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static double parseDouble(String digits) {
        try {
            return Double.parseDouble(digits);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static final Pattern PREP = Pattern.compile(
            "^STARTUP_PREP_TIMING: phase=(\\S+) durationMs=(\\d+)(?:\\s.*)?$");
    private static final Pattern PREP_OUTCOME =
            Pattern.compile("\\boutcome=(\\w+)");
    private static final Pattern CAS = Pattern.compile(
            "^CAS_TIMING: (\\{.*\\})$");
    private static final Pattern CAS_PHASE =
            Pattern.compile("\"phase\"\\s*:\\s*\"([^\"]{1,64})\"");
    private static final Pattern CAS_ELAPSED =
            Pattern.compile("\"elapsedMs\"\\s*:\\s*(\\d+(?:\\.\\d+)?)");
    /**
     * At most nine digits, so the parsed count always fits in a long.
     */
    private static final Pattern CAS_ENTRIES =
            Pattern.compile("\"entries\"\\s*:\\s*(\\d{1,9})");
    /** A leading upper-case tag of at least four characters, optionally
     * followed by a bracketed part, then ": " and the value. */
    private static final Pattern TAGGED = Pattern.compile(
            "^([A-Z][A-Z0-9_]{3,})(?:\\[[^\\]]*\\])?: (.*)$", Pattern.DOTALL);
    private static final Pattern BARE_DURATION =
            Pattern.compile("^\\d+(?:\\.\\d+)?m?s$");
    /** Error markers recognised only at the start of a line. */
    private static final Pattern ERROR_HEAD = Pattern.compile(
            "^(?:[A-Za-z]*Error\\b|FATAL\\b|Fatal\\b|fatal:"
                    + "|Uncaught\\b|Unhandled\\b|panic:|错误[:：]|启动失败)");
    /** Nonzero exits and early exits anywhere in a line. */
    private static final Pattern ERROR_ANYWHERE = Pattern.compile(
            "(?:exited with code [1-9]|退出码 [1-9]"
                    + "|在鉴权前退出|exited before auth)");

    /** One stage under construction: its items, worst severity and,
     * once closed, the close time and whether it ended as failed. */
    private static final class Builder {
        String name;
        final long startMs;
        final int firstIndex;
        boolean closed;
        boolean left;
        long closedAt;
        final List<Item> items = new ArrayList<Item>();
        Severity worst = Severity.NONE;

        Builder(String name, long startMs, int firstIndex) {
            this.name = name;
            this.startMs = startMs;
            this.firstIndex = firstIndex;
        }

        void close(long atMs, boolean failed) {
            closed = true;
            left = failed;
            closedAt = atMs;
        }

        Stage build(boolean last, Outcome outcome, long nowMs) {
            State verdict = worst == Severity.BAD ? State.BAD
                    : worst == Severity.WARN ? State.WARN : State.GOOD;
            if (closed) {
                // A stage ended by a failed end mark, or the last stage of a failed run, is BAD
                // even when its own items were clean; other stages keep the verdict of their items.
                State state = left || (last && outcome == Outcome.FAILED)
                        ? State.BAD : verdict;
                return new Stage(name, startMs,
                        Math.max(0, closedAt - startMs), state,
                        items, firstIndex);
            }
            // an open stage is measured up to nowMs and judged by the outcome
            long dur = Math.max(0, nowMs - startMs);
            // Every stage but the last is closed when the next stage mark arrives, so only the
            // last stage can reach this switch.
            switch (outcome) {
                case RUNNING:
                    return new Stage(
                            name, startMs, dur, worst == Severity.BAD
                            ? State.BAD : State.RUNNING, items, firstIndex);
                case FAILED:
                    return new Stage(name, startMs, dur, State.BAD, items, firstIndex);
                case READY:
                    // A zero-length open stage in a ready run gets duration -1.
                    return new Stage(
                            name, startMs, dur == 0 ? -1 : dur, verdict, items, firstIndex);
                default:
                    // For IDLE or STOPPED, a stage without issues is MUTED rather than GOOD.
                    return new Stage(
                            name, startMs, dur, worst == Severity.NONE
                            ? State.MUTED : verdict, items, firstIndex);
            }
        }
    }
}
