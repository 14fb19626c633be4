/*
 * Decides from timestamps alone whether screen events after a request have gone quiet, are still
 * awaited or have run out of time. evaluate returns a state plus the delay until the next check.
 * outcome turns a final state and its timestamps into diagnostics.
 */
package com.talverex.app.util;

/** Decides when a burst of screen events has settled. */
public final class ScreenSettlePolicy
{
    private ScreenSettlePolicy() {}

    public record Config(long firstEventMillis, long quietMillis, long totalMillis)
    {
        public Config
        {
            // Each window must be positive, and neither the first-event nor the quiet window may
            // exceed the total.
            if (firstEventMillis <= 0 || quietMillis <= 0 || totalMillis <= 0 ||
                firstEventMillis > totalMillis || quietMillis > totalMillis)
                throw new IllegalArgumentException("SCREEN_SETTLE_CONFIG_INVALID");
        }
    }

    public static final Config DEFAULT = new Config(800L, 250L, 2_500L);

    public enum State { WAITING_FIRST_EVENT, WAITING_QUIET, SETTLED, TIMED_OUT }

    /** Next state and how long to wait before checking again. */
    public record Decision(State state, long nextCheckInMillis)
    {
        public boolean terminal() { return state == State.SETTLED || state == State.TIMED_OUT; }
    }

    /**
     * A negative start or a clock before the start counts as timed out. Event timestamps before the
     * start are ignored.
     */
    public static Decision evaluate(long nowMillis, long startedMillis, long firstEventMillis,
        long lastEventMillis, Config config)
    {
        if (config == null) throw new IllegalArgumentException("SCREEN_SETTLE_CONFIG_MISSING");
        if (startedMillis < 0L || nowMillis < startedMillis) return new Decision(State.TIMED_OUT, 0L);
        long firstElapsed = since(startedMillis, firstEventMillis);
        long lastElapsed = since(startedMillis, lastEventMillis);
        // since returns the event time, not an elapsed value, so nowMillis - lastElapsed is the
        // time since the last event. Quiet is checked before the total limit, so SETTLED wins when
        // both hold.
        if (lastElapsed >= 0L && nowMillis - lastElapsed >= config.quietMillis())
            return new Decision(State.SETTLED, 0L);
        long requestElapsed = nowMillis - startedMillis;
        if (requestElapsed >= config.totalMillis()) return new Decision(State.TIMED_OUT, 0L);
        // With no event since the start, the wait ends as SETTLED, not TIMED_OUT, once the
        // first-event window passes. Example with DEFAULT: start 1 000 and now 1 500 give 800 -
        // 500 = 300, so it waits 300 ms; at now 1 800 it settles.
        if (firstElapsed < 0L)
        {
            long first = config.firstEventMillis() - requestElapsed;
            if (first <= 0L) return new Decision(State.SETTLED, 0L);
            return new Decision(State.WAITING_FIRST_EVENT, first);
        }
        // The wait is whichever ends sooner, the rest of the quiet window or the rest of the
        // total. Example with DEFAULT: start 1 000, last event 1 400 and now 1 500 give quiet 150
        // and total 2 000, so it waits 150.
        long quiet = config.quietMillis() - (nowMillis - lastElapsed);
        long total = config.totalMillis() - requestElapsed;
        return new Decision(State.WAITING_QUIET, Math.min(quiet, total));
    }

    /** Timing diagnostics for a finished settle wait. */
    public record Outcome(boolean settled, boolean timedOut, boolean sawEvent, long firstEventMs,
        long quietMs, long totalMs, int events)
    {}

    public static Outcome outcome(State state, long observeStartedAt, long finishedAt, long firstEventAt,
        long lastEventAt, int events)
    {
        long firstRelative = since(observeStartedAt, firstEventAt);
        long lastRelative = since(observeStartedAt, lastEventAt);
        // firstEventMs is the time from start to the first event, and quietMs is the time from the
        // last event to finish. Each is -1 when no event came at or after the start.
        return new Outcome(state == State.SETTLED, state == State.TIMED_OUT, firstRelative >= 0L,
            firstRelative >= 0L ? firstRelative - observeStartedAt : -1L,
            lastRelative >= 0L ? Math.max(0L, finishedAt - lastRelative) : -1L,
            Math.max(0L, finishedAt - observeStartedAt), Math.max(0, events));
    }

    /** Returns the event time if it is not before the origin, otherwise -1. */
    private static long since(long origin, long eventTime)
    {
        return eventTime >= origin ? eventTime : -1L;
    }
}
