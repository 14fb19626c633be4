package com.talverex.app.capabilities;

/** Window target evidence: display, window and package. */
public interface WindowTargetEvidence extends TargetEvidence {
  /**
   * Identity fields compared when matching window targets.
   */
  int displayId();
  int windowId();
  String packageName();
}
