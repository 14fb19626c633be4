/*
 * Gates each capability request through one pending user confirmation or a direct authorize, then
 * hands out at most one dispatch permit per request. Authority is fenced by epochs: every revoke
 * draws a fresh value from one shared sequence, so a request stamped with an older epoch stops
 * being current. The claimed, authorized and canceled sets hold requests weakly, and because
 * CapabilityRequest does not override equals they match by identity. A request flows from
 * beginConfirmation through resolve and finish (or authorize) into claimDispatch, and current is
 * rechecked at every step.
 */
package com.talverex.app.capabilities;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

/** Thread-safe authority broker. */
public final class CapabilityBroker {
  private final LongSupplier monotonicMillis;
  /**
   * Per-capability epochs; a capability with no entry falls back to globalEpoch.
   */
  private final Map<String, Long> epochs = new HashMap<>();
  private final Set<CapabilityRequest> claimed = Collections.newSetFromMap(new WeakHashMap<CapabilityRequest, Boolean>());
  private final Set<CapabilityRequest> authorized = Collections.newSetFromMap(new WeakHashMap<CapabilityRequest, Boolean>());
  private final Set<CapabilityRequest> canceled = Collections.newSetFromMap(new WeakHashMap<CapabilityRequest, Boolean>());
  /**
   * Only one confirmation may be outstanding at a time across all capabilities.
   */
  private Confirmation pending;
  private long globalEpoch;
  /**
   * Shared counter behind both per-capability and global epochs. Example: starting from 0,
   * revoke("camera") sets camera to 1, and revokeAll then sets global to 2 and clears the map, so
   * camera reads 2 and a request stamped 1 is stale.
   */
  private long sequence;

  public CapabilityBroker(LongSupplier monotonicMillis) { this.monotonicMillis = Objects.requireNonNull(monotonicMillis, "clock"); }

  public long nowMillis() { return monotonicMillis.getAsLong(); }
  public synchronized long epoch(String capability) { return epochs.getOrDefault(capability, globalEpoch); }

  public synchronized boolean current(CapabilityRequest r) {
    // A request is current only if it is not canceled, its runtime has a positive generation and
    // non-empty instance id, its install id equals the runtime owner, its epoch matches and the
    // deadline has not passed.
    return r != null && !canceled.contains(r) && r.runtime.generation > 0 && !r.runtime.instanceId.isEmpty()
        && r.installInstanceId.equals(r.runtime.ownerId) && r.authorityEpoch == epoch(r.capability)
        && nowMillis() < r.deadlineElapsedRealtimeMillis;
  }

  public synchronized Confirmation beginConfirmation(CapabilityRequest request) {
    if (pending != null || !current(request) || claimed.contains(request)) return null;
    // Drops any earlier authorization, so a request awaiting confirmation cannot be dispatched on
    // the strength of a previous authorize.
    authorized.remove(request);
    return pending = new Confirmation(request);
  }

  public synchronized boolean pending(Confirmation confirmation) {
    // A latch count of zero means the confirmation was already answered or finished.
    return confirmation != null && pending == confirmation && current(confirmation.request) && confirmation.done.getCount() != 0L;
  }

  /** An answer may satisfy only the presently pending confirmation for a still-current authority. */
  public boolean resolve(Confirmation confirmation, boolean allow) {
    synchronized (this) {
      if (!pending(confirmation)) return false;
      if (allow) authorized.add(confirmation.request);
      else cancelAuthority(confirmation.request);
      // The answer is stored before the latch is released, so a waiter woken by countDown reads it
      // through the volatile field.
      confirmation.answer = allow;
      confirmation.done.countDown();
      return true;
    }
  }

  public synchronized void finish(Confirmation confirmation) {
    if (pending != confirmation || confirmation == null) return;
    // Denial, timeout or an unanswered finish all cancel the request; only an explicit true answer
    // keeps its authority.
    if (!Boolean.TRUE.equals(confirmation.answer)) cancelAuthority(confirmation.request);
    confirmation.done.countDown();
    pending = null;
  }

  public synchronized void revoke(String capability) {
    epochs.put(capability, nextEpoch());
    // Ends a confirmation for the revoked capability; even if it was allowed, the epoch bump makes
    // the request non-current.
    if (pending != null && pending.request.capability.equals(capability)) finish(pending);
  }

  public synchronized void revokeAll() {
    globalEpoch = nextEpoch();
    epochs.clear();
    if (pending != null) finish(pending);
  }

  private long nextEpoch() {
    // Refuses to wrap, since a repeated epoch could make a revoked request current again.
    if (sequence == Long.MAX_VALUE) throw new IllegalStateException("AUTHORITY_EPOCH_EXHAUSTED");
    return ++sequence;
  }

  public boolean authorize(CapabilityRequest request) {
    // Grants authority without a confirmation, but never to a request that has already been
    // claimed.
    synchronized (this) { if (!current(request) || claimed.contains(request)) return false; authorized.add(request); }
    return true;
  }

  public synchronized boolean authorized(CapabilityRequest request) { return current(request) && authorized.contains(request) && !claimed.contains(request); }

  public synchronized void cancel(CapabilityRequest request) {
    if (request == null) return;
    cancelAuthority(request);
    if (pending != null && pending.request == request) finish(pending);
  }

  private void cancelAuthority(CapabilityRequest request) { authorized.remove(request); canceled.add(request); }

  public synchronized DispatchPermit claimDispatch(CapabilityRequest request) {
    // The request moves from authorized to claimed, so only one permit is issued per request, and
    // a second call returns null.
    if (!current(request) || !authorized.remove(request) || !claimed.add(request)) return null;
    return new DispatchPermit(this, request);
  }

  /**
   * A permit stays usable only while its request remains current, so later revocation,
   * cancellation or deadline expiry invalidates it.
   */
  public boolean isCurrent(DispatchPermit permit) { return permit != null && permit.owner == this && current(permit.request); }

  public static final class Confirmation {
    public final CapabilityRequest request;
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile Boolean answer;
    private Confirmation(CapabilityRequest request) { this.request = request; }
    /**
     * True only if the latch is released within the timeout and the stored answer is true; a
     * finish with no answer yields false.
     */
    public boolean await(long timeout, TimeUnit unit) throws InterruptedException { return done.await(timeout, unit) && Boolean.TRUE.equals(answer); }
    public Boolean answer() { return answer; }
  }

  public static final class DispatchPermit {
    private final CapabilityBroker owner; public final CapabilityRequest request;
    private DispatchPermit(CapabilityBroker owner, CapabilityRequest request) { this.owner = owner; this.request = request; }
    public boolean isCurrent() { return owner.isCurrent(this); }
  }
}
