package com.talverex.app.util;

import java.util.function.LongSupplier;

/** Touch policy for the system overlay. Touches are rejected while a new layout settles, and stop
 * requires a second tap within the confirmation window. */
public final class OverlayTouchGuard {
  public static final long SETTLE_MILLIS = 400L;
  public static final long CONFIRM_MILLIS = 3000L;

  public enum StopTap { IGNORED, ARMED, CONFIRMED }

  private final LongSupplier clock;
  /**
   * Long.MIN_VALUE marks both timestamps as never set.
   */
  private long settledAt = Long.MIN_VALUE;
  private long stopArmedAt = Long.MIN_VALUE;

  public OverlayTouchGuard(LongSupplier clock) {
    if (clock == null) throw new IllegalArgumentException("OVERLAY_GUARD_CLOCK_MISSING");
    this.clock = clock;
  }

  /** Starts a settle period and invalidates any armed stop. */
  public synchronized void layoutChanged() {
    settledAt = clock.getAsLong() + SETTLE_MILLIS;
    stopArmedAt = Long.MIN_VALUE;
  }

  /** True when an ordinary overlay touch is not inside a settle period; it also disarms stop. */
  public synchronized boolean accept() {
    if (settling()) return false;
    stopArmedAt = Long.MIN_VALUE;
    return true;
  }

  /** Returns CONFIRMED only for a second stop tap inside the confirmation window. */
  public synchronized StopTap stop() {
    // A stop tap during settle neither arms nor confirms.
    if (settling()) return StopTap.IGNORED;
    long now = clock.getAsLong();
    if (armed(now)) {
      stopArmedAt = Long.MIN_VALUE;
      return StopTap.CONFIRMED;
    }
    stopArmedAt = now;
    return StopTap.ARMED;
  }

  public synchronized boolean stopArmed() { return armed(clock.getAsLong()); }

  private boolean armed(long now) {
    // now >= stopArmedAt rejects a clock that went backwards; the window is inclusive, so a tap
    // exactly 3000 ms later still confirms.
    return stopArmedAt != Long.MIN_VALUE && now >= stopArmedAt && now - stopArmedAt <= CONFIRM_MILLIS;
  }

  /** True while the last layout change is still settling. */
  private boolean settling() {
    return settledAt != Long.MIN_VALUE && clock.getAsLong() < settledAt;
  }
}
