/*
 * Describes a screen target by display, window and package, and validates all three at
 * construction.
 */
package com.talverex.app.capabilities;

import java.util.Objects;

/** Display, window and package identity of a screen target. */
public final class ScreenTargetEvidence implements WindowTargetEvidence {
  public final int displayId;
  public final int windowId;
  public final String packageName;

  public ScreenTargetEvidence(int displayId, int windowId, String packageName) {
    // Ids must be non-negative, and the package name must be 1 to 255 characters.
    if (displayId < 0 || windowId < 0 || packageName == null || packageName.isEmpty() || packageName.length() > 255)
      throw new IllegalArgumentException("INVALID_SCREEN_TARGET");
    this.displayId = displayId;
    this.windowId = windowId;
    this.packageName = packageName;
  }

  @Override public String kind() { return "screen-window"; }
  @Override public int displayId() { return displayId; }
  @Override public int windowId() { return windowId; }
  @Override public String packageName() { return packageName; }
  public boolean matches(WindowTargetEvidence target) {
    // A match needs all three fields to be equal, so the same package in a different window does
    // not match.
    return target != null && displayId == target.displayId() && windowId == target.windowId()
        && Objects.equals(packageName, target.packageName());
  }
}
