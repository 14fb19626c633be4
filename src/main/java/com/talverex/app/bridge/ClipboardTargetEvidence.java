package com.talverex.app.bridge;

import com.talverex.app.capabilities.TargetEvidence;

/** Target evidence for the clipboard. */
public final class ClipboardTargetEvidence implements TargetEvidence {
  /**
   * This type has no fields, so every instance denotes the same target.
   */
  @Override
  public String kind() {
    return "clipboard";
  }
}
