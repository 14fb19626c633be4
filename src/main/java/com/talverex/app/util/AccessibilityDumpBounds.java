package com.talverex.app.util;

public final class AccessibilityDumpBounds {
  private AccessibilityDumpBounds() {}

  /** Reportable when either flag is set and the bounds are ordered. */
  public static boolean reportable(
      boolean legacyHasFact,
      boolean windowsHasFact,
      int left,
      int top,
      int right,
      int bottom) {
    return (legacyHasFact || windowsHasFact) && ordered(left, top, right, bottom);
  }

  public static boolean ordered(int left, int top, int right, int bottom) {
    // Zero-width or zero-height bounds count as ordered; only inverted edges are rejected.
    return right >= left && bottom >= top;
  }
}
