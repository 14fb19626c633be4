/*
 * Tracks which local task turn owns the physical screen, whether control is paused, and whether a
 * fresh observation must come before the next action. Callers begin a Binding to get a Lease that
 * is stamped with a revision; begin, completeLocal, requireObservation, pause, resume and stop
 * each bump the revision, which voids every earlier lease. Actions need a current lease and a
 * recorded observation whose target matches. completedLocalTurns keeps the highest finished turn
 * for each connection and task, so finished turns cannot be reopened.
 */
package com.talverex.app.control;

import com.talverex.app.util.ScreenTarget;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** Local owner state only. */
public final class ControlTaskAuthority {
  public enum Owner { LOCAL_DSH }

  public record Binding(Owner owner, String connection, String taskSessionId, String turnId) {
    public Binding {
      Objects.requireNonNull(owner);
      check(connection); check(taskSessionId); check(turnId);
    }
    private static void check(String value) {
      if (value == null || value.isBlank() || value.length() > 256 || value.indexOf('\0') >= 0)
        throw new IllegalArgumentException("CONTROL_ID_INVALID");
    }
    /**
     * Joins the fields with NUL separators, which check forbids inside the values, so distinct
     * bindings cannot produce the same identity.
     */
    public String identity() { return owner + "\0" + connection + "\0" + taskSessionId + "\0" + turnId; }
  }

  public record Lease(Binding binding, long revision) { }

  public static long localTurn(String turnId) {
    // Accepts 1 to 16 digits with no leading zero; the bound below is the largest integer a double
    // holds exactly.
    if (turnId == null || !turnId.matches("[1-9][0-9]{0,15}"))
      throw new IllegalArgumentException("CONTROL_TURN_INVALID");
    long v = Long.parseLong(turnId);
    if (v > 9_007_199_254_740_991L) throw new IllegalArgumentException("CONTROL_TURN_INVALID");
    return v;
  }

  public record Snapshot(Binding binding, long revision, boolean paused, boolean needsObservation, String reason) { }

  private final Map<String, Long> completedLocalTurns = new HashMap<>();
  private Binding binding; private ScreenTarget observedTarget; private long revision, observationSequence;
  private boolean paused, needsObservation = true; private String reason = "IDLE";

  public synchronized void checkBegin(Binding b) {
    long turn = localTurn(b.turnId()); String key = localKey(b);
    // Example: once turn 3 is completed for a key, beginning turn 3 fails, while turn 4 passes.
    if (turn <= completedLocalTurns.getOrDefault(key, 0L)) throw new IllegalStateException("SCREEN_TURN_ENDED");
    // New keys are refused past 4096 tracked sessions; keys that already exist still pass.
    if (!completedLocalTurns.containsKey(key) && completedLocalTurns.size() >= 4096)
      throw new IllegalStateException("CONTROL_SESSION_LIMIT");
    if (paused) throw new IllegalStateException("SCREEN_CONTROL_PAUSED");
    if (binding != null && !binding.equals(b)) throw new IllegalStateException("PHYSICAL_SCREEN_BUSY");
  }

  public synchronized Lease begin(Binding b) {
    checkBegin(b);
    // Registers the key at 0, so it counts toward the 4096 limit before any completion.
    completedLocalTurns.putIfAbsent(localKey(b), 0L);
    // Re-beginning an equal binding keeps the existing revision, so leases already held stay
    // valid.
    if (binding == null) { binding = b; revision++; needsObservation = true; reason = "OBSERVE_REQUIRED"; }
    return new Lease(binding, revision);
  }

  private static String localKey(Binding b) { return b.connection() + "\0" + b.taskSessionId(); }

  /** Local finality is retained for the same task; a reused task_session_id cannot reopen it. */
  public boolean completeLocal(Binding b) {
    synchronized (this) {
      long turn = localTurn(b.turnId()); String key = localKey(b);
      if (!completedLocalTurns.containsKey(key) && completedLocalTurns.size() >= 4096)
        throw new IllegalStateException("CONTROL_SESSION_LIMIT");
      // Finality is recorded even when this binding does not hold the screen.
      completedLocalTurns.merge(key, turn, Math::max);
      // Example: with turn 5 bound, completing turn 4 returns false and leaves turn 5 holding the
      // screen.
      if (binding == null || !binding.connection().equals(b.connection())
          || !binding.taskSessionId().equals(b.taskSessionId()) || localTurn(binding.turnId()) > turn)
        return false;
      binding = null; needsObservation = true; revision++;
      if (!paused) reason = "LOCAL_TURN_ENDED";
    }
    return true;
  }

  public synchronized Lease lease(Binding expected) {
    if (binding == null || !binding.equals(expected) || paused) throw new IllegalStateException("SCREEN_TASK_CHANGED");
    return new Lease(binding, revision);
  }

  public synchronized boolean current(Lease lease) {
    return lease != null && !paused && binding != null && binding.equals(lease.binding()) && revision == lease.revision();
  }

  public synchronized boolean actionAllowed(Lease lease) { return current(lease) && !needsObservation; }
  public boolean observed(Lease lease) {
    // Clears observedTarget, so the two-argument actionAllowed still fails until a target is
    // recorded.
    synchronized (this) { if (!current(lease)) return false; observedTarget = null; needsObservation = false; reason = "ACTIVE"; }
    return true;
  }
  public long beginObservation(Lease lease) {
    // Returns -1 for a stale lease; each call moves the sequence on, which voids results from
    // earlier observations.
    synchronized (this) { if (!current(lease)) return -1; needsObservation = true; observedTarget = null; reason = "OBSERVE_REQUIRED"; return ++observationSequence; }
  }

  /** Records the observed display/window/package identity for the current observation sequence. */
  public boolean observed(Lease lease, long epoch, ScreenTarget target) {
    synchronized (this) {
      if (!current(lease) || epoch != observationSequence) return false;
      // Only display 0 is accepted, along with a non-negative window and a non-empty package.
      if (target == null || target.displayId != 0 || target.windowId < 0 || target.packageName.isEmpty()) return false;
      observedTarget = target;
      needsObservation = false;
      reason = "ACTIVE";
    }
    return true;
  }

  public synchronized boolean actionAllowed(Lease lease, ScreenTarget target) {
    return actionAllowed(lease) && observedTarget != null && observedTarget.matches(target);
  }

  public boolean checkActionTarget(Lease lease, ScreenTarget target) {
    synchronized (this) {
      if (actionAllowed(lease, target)) return true;
      // A mismatch on a live lease forces re-observation instead of letting the action run against
      // the old target.
      if (current(lease)) { needsObservation = true; observedTarget = null; reason = "OBSERVE_REQUIRED"; }
    }
    return false;
  }

  public synchronized void requireObservation(Binding expected) {
    if (paused) throw new IllegalStateException("SCREEN_CONTROL_PAUSED");
    if (binding != null && !binding.equals(expected)) throw new IllegalStateException("SCREEN_TASK_CHANGED");
    // Bumping the revision also voids current leases, so the holder must take a new lease.
    needsObservation = true; revision++; reason = "OBSERVE_REQUIRED";
  }
  public synchronized Binding pause(String reason) {
    // The binding is kept while paused; resume bumps the revision, so callers must call lease
    // again.
    Binding previous = binding; paused = true; needsObservation = true; revision++; this.reason = reason; return previous;
  }
  public Binding pauseCurrent(Lease lease, String reason) {
    // Pauses only for the holder of a current lease, and otherwise returns null.
    synchronized (this) { if (current(lease)) return pause(reason); }
    return null;
  }
  public synchronized void resume() { paused = false; needsObservation = true; revision++; reason = "OBSERVE_REQUIRED"; }
  public synchronized Binding stop(String reason) {
    // A pause reason takes precedence, so stopping while paused keeps the pause reason.
    Binding previous = binding; binding = null; needsObservation = true; revision++; if (!paused) this.reason = reason; return previous;
  }
  public synchronized Snapshot snapshot() { return new Snapshot(binding, revision, paused, needsObservation, reason); }
}
