/*
 * Reports a capability outcome as a state plus a short code and an optional detail. Callers use it
 * to tell whether a non-idempotent action may already have run and whether it is still allowed to
 * retry over another transport.
 */
package com.talverex.app.capabilities;

import java.util.Objects;

/** Structured result that preserves whether non-idempotent execution may have started. */
public final class CapabilityResult {
  public enum State { NOT_SENT, REJECTED, COMPLETED, PARTIAL, UNKNOWN }

  public final State state;
  public final String code;
  public final String detail;

  private CapabilityResult(State state, String code, String detail) {
    this.state = Objects.requireNonNull(state, "state");
    // Codes must be 1 to 128 characters; a null detail is stored as an empty string, so detail is
    // never null.
    if (code == null || code.isEmpty() || code.length() > 128) throw new IllegalArgumentException("INVALID_CAPABILITY_RESULT_CODE");
    this.code = code;
    this.detail = detail == null ? "" : detail;
  }

  public static CapabilityResult notSent(String code, String detail) { return new CapabilityResult(State.NOT_SENT, code, detail); }
  public static CapabilityResult rejected(String code, String detail) { return new CapabilityResult(State.REJECTED, code, detail); }
  public static CapabilityResult completed(String code, String detail) { return new CapabilityResult(State.COMPLETED, code, detail); }
  public static CapabilityResult partial(String code, String detail) { return new CapabilityResult(State.PARTIAL, code, detail); }
  public static CapabilityResult unknown(String code, String detail) { return new CapabilityResult(State.UNKNOWN, code, detail); }

  public boolean executionMayHaveOccurred() {
    // Only NOT_SENT and REJECTED count as certain non-execution; UNKNOWN is treated as possibly
    // executed.
    return state == State.COMPLETED || state == State.PARTIAL || state == State.UNKNOWN;
  }

  /**
   * REJECTED does not permit an alternate transport, since the action reached a receiver that
   * refused it.
   */
  public boolean mayTryAlternateTransport() { return state == State.NOT_SENT; }
}
