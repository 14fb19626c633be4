package com.talverex.app.capabilities;

/** Device-specific fenced target evidence. */
public interface TargetEvidence {
  /**
   * A label naming the evidence type, such as "screen-window".
   */
  String kind();
}
