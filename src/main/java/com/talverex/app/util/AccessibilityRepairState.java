/*
 * Runs one repair attempt at a time. begin claims an attempt and a fresh epoch, disable re-reads
 * the live settings and writes the enabled list without this app's entry, and restore writes that
 * entry back; each step checks through Ports that the attempt is still current, within its
 * deadline, permitted and not already connected. Every transition stores a Snapshot and appends a
 * bounded Event. stop, cancel and connected clear the active attempt and bump the epoch, so stale
 * work returns early. Writes are counted while in flight, and an uncertain write blocks new
 * attempts until connected sees no write pending.
 */
package com.talverex.app.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * State machine for temporarily removing this app's accessibility service from the enabled list and
 * restoring it. Platform access goes through injected ports.
 */
public final class AccessibilityRepairState {
  /**
   * now() drives the cooldown, the deadline and elapsed times; an exception from reading or
   * writing the list is turned into a failure stop by disable or restore.
   */
  public interface Ports {
    long now();
    boolean current();
    boolean permitted();
    boolean connected();
    String readEnabled() throws Exception;
    boolean writeEnabled(String enabled) throws Exception;
    void revokeScreenRequests();
    boolean ownComponent(String component);
    void diagnostic(long epoch, String operation, Throwable error);
  }

  /**
   * Handle returned by begin and passed back to each step; it is acted on only while it is the
   * active attempt and its epoch equals the current one.
   */
  public static final class Attempt {
    public final String deviceInstanceId;
    private final long epoch;
    private final long startedAt;
    private final long deadline;
    private final Ports ports;
    /**
     * Set under the lock together with disableClaimed before the disabling write, so restore can
     * rebuild the list from these two fields.
     */
    private String disabled;
    private String ownEntry;
    /**
     * Each claim flag flips once, so disable and restore each run their write at most once per
     * attempt.
     */
    private boolean disableClaimed;
    private boolean restoreClaimed;

    private Attempt(String deviceInstanceId, long epoch, long startedAt, long deadline, Ports ports) {
      this.deviceInstanceId = deviceInstanceId;
      this.epoch = epoch;
      this.startedAt = startedAt;
      this.deadline = deadline;
      this.ports = ports;
    }
  }

  public record Snapshot(
      long epoch, String phase, String code, boolean mayRemainDisabled) {}

  public enum CancelCause {
    SCREEN_AUTHORITY_REVOKED,
    POLICY_CHANGED,
    PAUSE_CHANGED,
    ADB_INTENT_CHANGED,
    DEVICE_SERVICE_STOPPED,
    PLATFORM_DISCONNECTED,
    EXECUTOR_UNAVAILABLE
  }

  /** Diagnostic record of one state transition. */
  public record Event(
      long repairEpoch,
      String phase,
      String code,
      long elapsedMillis,
      boolean mayRemainDisabled) {}

  private static final long COOLDOWN_MILLIS = 30_000L;
  private static final long DEADLINE_MILLIS = 5_000L;
  private static final int EVENT_LIMIT = 32;

  /**
   * Bumped by begin and by every stop, cancel and connected, so an Attempt created earlier stops
   * being current.
   */
  private long epoch;
  /**
   * MIN_VALUE means there has been no attempt yet, and it skips the cooldown check in begin.
   */
  private long lastAttempt = Long.MIN_VALUE;
  private Attempt active;
  private int writesInFlight;
  /**
   * Set when the disable write is claimed and cleared only by connected when no write is in
   * flight; while it is set, begin refuses new attempts.
   */
  private boolean uncertainWrite;
  private Snapshot snapshot = new Snapshot(0L, "IDLE", "NOT_ATTEMPTED", false);
  private final ArrayDeque<Event> events = new ArrayDeque<>();

  public synchronized Snapshot snapshot() {
    return snapshot;
  }

  public synchronized long intentEpoch() {
    return epoch;
  }

  public synchronized List<Event> drainEvents() {
    ArrayList<Event> copy = new ArrayList<>(events);
    events.clear();
    return copy;
  }

  public synchronized boolean hasEvents() {
    return !events.isEmpty();
  }

  private void observed(Attempt attempt, Snapshot next) {
    snapshot = next;
    if (attempt == null) return;
    long elapsed = 0;
    // A failing clock must not break the state transition.
    try {
      elapsed = Math.max(0, attempt.ports.now() - attempt.startedAt);
    } catch (RuntimeException ignored) {
      // Elapsed time stays zero.
    }
    // Drops the oldest entry first, so only the latest 32 events are kept.
    if (events.size() == EVENT_LIMIT) events.removeFirst();
    events.addLast(
        new Event(attempt.epoch, next.phase(), next.code(), elapsed, next.mayRemainDisabled()));
  }

  public synchronized Attempt begin(String deviceInstanceId, Ports ports) {
    // Passes the current epoch, so this overload fails only on an active attempt, a write in
    // flight, an uncertain write or the cooldown.
    return begin(deviceInstanceId, ports, epoch);
  }

  /**
   * Atomically claims an attempt, but only if the epoch still matches the expected one, nothing is
   * active or in flight, and the cooldown has passed.
   */
  public Attempt begin(String deviceInstanceId, Ports ports, long expectedEpoch) {
    synchronized (this) {
      long now = ports.now();
      if (epoch != expectedEpoch
          || active != null
          || writesInFlight != 0
          || uncertainWrite
          || (lastAttempt != Long.MIN_VALUE && now - lastAttempt < COOLDOWN_MILLIS)) {
        return null;
      }
      // lastAttempt changes only when an attempt is claimed, so a refused begin does not restart
      // the 30-second cooldown. The deadline falls 5 seconds after now.
      lastAttempt = now;
      Attempt attempt =
          new Attempt(deviceInstanceId, ++epoch, now, now + DEADLINE_MILLIS, ports);
      active = attempt;
      observed(attempt, new Snapshot(epoch, "CHECKING", "CHECKING_LIVE_FACTS", false));
      return attempt;
    }
  }

  /** Idempotent work item; it re-reads every live fact before writing. */
  public boolean disable(Attempt attempt) {
    synchronized (this) {
      // An early check that avoids platform calls for a stale or already claimed attempt; the
      // claim itself is repeated under the lock below.
      if (!current(attempt) || attempt.disableClaimed) return false;
    }
    try {
      if (!live(attempt)) return false;
      String enabled = attempt.ports.readEnabled();
      Plan plan = Plan.removeOwn(enabled, attempt.ports::ownComponent);
      // A null plan covers an empty list, an empty entry, no own entry, or more than one own
      // entry.
      if (plan == null) return stop(attempt, "UNAVAILABLE", "SERVICE_NOT_ENABLED_OR_AMBIGUOUS");

      attempt.ports.revokeScreenRequests();
      // The list is read again after screen requests are revoked, and any change since the plan
      // was built stops the attempt instead of overwriting the list.
      if (!enabled.equals(attempt.ports.readEnabled())) {
        return stop(attempt, "SETTINGS_CHANGED", "SETTINGS_CHANGED_BEFORE_DISABLE");
      }
      if (!live(attempt)) return false;

      synchronized (this) {
        if (!current(attempt) || attempt.disableClaimed) return false;
        attempt.disabled = plan.disabled;
        attempt.ownEntry = plan.ownEntry;
        attempt.disableClaimed = true;
        // Marked before the write starts, so cancel and connected treat the service as possibly
        // disabled from this point on.
        uncertainWrite = true;
        writesInFlight++;
        observed(attempt, new Snapshot(epoch, "DISABLE_SENT", "WRITE_MAY_HAVE_OCCURRED", true));
      }

      // A false result stops the attempt with UNKNOWN rather than UNAVAILABLE, because a write was
      // attempted.
      if (!writeOnce(attempt, attempt.disabled)) {
        return stop(attempt, "UNKNOWN", "DISABLE_RESULT_UNKNOWN");
      }
      synchronized (this) {
        if (!current(attempt)) return false;
        observed(attempt, new Snapshot(epoch, "DISABLED_WAIT", "WAITING_BOUNDED_RESTORE", true));
      }
      return true;
    } catch (Exception e) {
      return failed(attempt, "DISABLE", e);
    }
  }

  /** Idempotent restore of the own entry removed by {@link #disable}. */
  public void restore(Attempt attempt) {
    synchronized (this) {
      if (!current(attempt) || !attempt.disableClaimed || attempt.restoreClaimed) return;
    }
    try {
      if (!live(attempt)) return;
      // Restore writes only if the list still equals exactly what disable wrote; otherwise the
      // list has changed since, and the attempt stops without writing.
      if (!attempt.disabled.equals(attempt.ports.readEnabled())) {
        stop(attempt, "SETTINGS_CHANGED", "DISABLED_LIST_NO_LONGER_OWNED");
        return;
      }
      if (!live(attempt)) return;
      synchronized (this) {
        if (!current(attempt) || !attempt.disableClaimed || attempt.restoreClaimed) return;
        attempt.restoreClaimed = true;
        writesInFlight++;
        observed(attempt, new Snapshot(epoch, "RESTORE_SENT", "WRITE_MAY_HAVE_OCCURRED", true));
      }
      // Example: disabled "a/b" with own entry "c/.D" gives "a/b:c/.D", while an empty disabled
      // list gives the own entry alone. The own entry keeps its original text and goes last.
      String restored =
          attempt.disabled.isEmpty() ? attempt.ownEntry : attempt.disabled + ':' + attempt.ownEntry;
      if (!writeOnce(attempt, restored)) {
        stop(attempt, "UNKNOWN", "RESTORE_RESULT_UNKNOWN");
        return;
      }
      synchronized (this) {
        if (current(attempt)) {
          observed(
              attempt, new Snapshot(epoch, "WAITING_CONNECTED", "AWAITING_REAL_SERVICE_CALLBACK", true));
        }
      }
    } catch (Exception e) {
      failed(attempt, "RESTORE", e);
    }
  }

  /** Performs one write and releases the in-flight count whether or not it throws. */
  private boolean writeOnce(Attempt attempt, String value) throws Exception {
    // The finally block balances the writesInFlight increment made when the write was claimed,
    // even when writeEnabled throws.
    try {
      return attempt.ports.writeEnabled(value);
    } finally {
      synchronized (this) {
        writesInFlight--;
      }
    }
  }

  /**
   * Currency and the deadline are checked under the lock, then the port checks run outside it,
   * then currency is checked again, since another thread may stop the attempt during the port
   * calls.
   */
  private boolean live(Attempt attempt) {
    synchronized (this) {
      if (!current(attempt)) return false;
      if (attempt.ports.now() >= attempt.deadline) {
        return stop(attempt, "TIMED_OUT", "REPAIR_DEADLINE");
      }
    }
    if (!attempt.ports.current()) return stop(attempt, "CANCELLED", "DEVICE_OR_INTENT_CHANGED");
    if (!attempt.ports.permitted()) {
      return stop(attempt, "UNAVAILABLE", "WRITE_SECURE_SETTINGS_MISSING");
    }
    if (attempt.ports.connected()) return stop(attempt, "CANCELLED", "ALREADY_CONNECTED");
    synchronized (this) {
      return current(attempt);
    }
  }

  private synchronized boolean current(Attempt attempt) {
    return attempt != null && active == attempt && epoch == attempt.epoch;
  }

  private boolean failed(Attempt attempt, String operation, Throwable error) {
    synchronized (this) {
      // A failure after the disable was claimed reports UNKNOWN, since the list may already have
      // been changed.
      stop(
          attempt,
          attempt.disableClaimed ? "UNKNOWN" : "UNAVAILABLE",
          operation + "_PLATFORM_FAILURE");
    }
    // A failing diagnostic sink must not affect the recorded state.
    try {
      attempt.ports.diagnostic(attempt.epoch, operation, error);
    } catch (Throwable ignored) {
      // Ignored.
    }
    return false;
  }

  private synchronized boolean stop(Attempt attempt, String phase, String code) {
    if (!current(attempt)) return false;
    active = null;
    // The snapshot carries disableClaimed, so a stop after the claim reports that the service may
    // remain disabled.
    observed(attempt, new Snapshot(++epoch, phase, code, attempt.disableClaimed));
    return false;
  }

  /** Stops the attempt once its deadline has passed. */
  public synchronized void expire(Attempt attempt) {
    if (current(attempt) && attempt.ports.now() >= attempt.deadline) {
      stop(attempt, "TIMED_OUT", "REPAIR_DEADLINE");
    }
  }

  /** Cancels the attempt when its work cannot be scheduled. */
  public synchronized void executorUnavailable(Attempt attempt) {
    if (current(attempt)) cancel(CancelCause.EXECUTOR_UNAVAILABLE);
  }

  /** Cancels any active attempt and records the cause. */
  public synchronized void cancel(CancelCause cause) {
    Attempt cancelled = active;
    // The epoch is bumped even with no active attempt, so begin fails for callers holding the old
    // epoch; with a null attempt only the snapshot changes and no event is recorded.
    active = null;
    // Without an active attempt, an earlier uncertain write may still leave the service disabled.
    observed(
        cancelled,
        new Snapshot(
            ++epoch,
            "CANCELLED",
            cause.name(),
            cancelled != null ? cancelled.disableClaimed : uncertainWrite));
  }

  /** Cancels only when the active attempt belongs to the stopped device service instance. */
  public synchronized void deviceStopped(String deviceInstanceId) {
    Attempt cancelled = active;
    if (cancelled != null && cancelled.deviceInstanceId.equals(deviceInstanceId)) {
      cancel(CancelCause.DEVICE_SERVICE_STOPPED);
    }
  }

  /** Once the disable has been claimed, a disconnection is expected and the attempt continues. */
  public synchronized void platformDisconnected() {
    Attempt cancelled = active;
    if (cancelled != null && !cancelled.disableClaimed) cancel(CancelCause.PLATFORM_DISCONNECTED);
  }

  /** Ends any attempt; a write still in flight keeps the outcome uncertain. */
  public synchronized void connected() {
    Attempt connected = active;
    active = null;
    // Clears uncertainWrite unless a write is still in flight; a pending write keeps begin
    // blocked.
    uncertainWrite = writesInFlight != 0;
    observed(
        connected,
        new Snapshot(
            ++epoch,
            "CONNECTED",
            uncertainWrite
                ? "REAL_SERVICE_CONNECTED_WRITE_PENDING"
                : "REAL_SERVICE_CONNECTED",
            uncertainWrite));
  }

  /** Splits the enabled list into the other entries and the single own entry. */
  static final class Plan {
    final String disabled;
    final String ownEntry;

    private Plan(String disabled, String ownEntry) {
      this.disabled = disabled;
      this.ownEntry = ownEntry;
    }

    /**
     * Example: for "x/.A:own/.S:y/.B", where ownComponent accepts only the middle entry, disabled
     * is "x/.A:y/.B" and ownEntry is "own/.S". Entries are tested trimmed but copied untrimmed.
     */
    static Plan removeOwn(String enabled, Predicate<String> ownComponent) {
      if (enabled == null || enabled.isEmpty()) return null;
      String[] entries = enabled.split(":", -1);
      StringBuilder disabled = new StringBuilder();
      String owned = null;
      boolean writtenAny = false;
      for (String entry : entries) {
        String component = entry.trim();
        if (component.isEmpty()) return null;
        if (ownComponent.test(component)) {
          if (owned != null) return null;
          owned = entry;
        } else {
          if (writtenAny) disabled.append(':');
          disabled.append(entry);
          writtenAny = true;
        }
      }
      if (owned == null) return null;
      return new Plan(disabled.toString(), owned);
    }
  }
}
