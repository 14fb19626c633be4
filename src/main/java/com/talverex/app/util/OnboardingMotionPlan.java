/*
 * Decides how a wizard stage change animates. choose turns the animation flags and the old and new
 * stage numbers into a Kind. slideSign, delay, duration and filledSegments then turn that Kind
 * into a slide direction, per-item timing and a range of progress segments.
 */
package com.talverex.app.util;

/** Pure wizard motion policy */
public final class OnboardingMotionPlan {
  public enum Kind { NONE, INTRO, FORWARD, BACKWARD }

  public static final long ITEM_MS = 240L;
  public static final long STAGGER_MS = 35L;
  public static final long INTRO_ITEM_MS = 360L;
  public static final long INTRO_STAGGER_MS = 55L;
  public static final int MAX_STAGGER = 6;
  private OnboardingMotionPlan() {}

  public static Kind choose(boolean animate, boolean introAnimated, boolean welcome, int oldStage, int newStage) {
    if (!animate) return Kind.NONE;
    // The welcome screen gets the intro only once, and introAnimated true suppresses it.
    if (welcome) return introAnimated ? Kind.NONE : Kind.INTRO;
    if (newStage > oldStage) return Kind.FORWARD;
    if (newStage < oldStage) return Kind.BACKWARD;
    return Kind.NONE;
  }
  public static int slideSign(Kind kind, boolean rtl) {
    int sign = kind == Kind.FORWARD ? 1 : kind == Kind.BACKWARD ? -1 : 0;
    // Right-to-left layouts mirror the direction, so FORWARD gives -1 there.
    return rtl ? -sign : sign;
  }
  public static long delay(Kind kind, int index) {
    if (kind == Kind.NONE || index <= 0) return 0L;
    long step = kind == Kind.INTRO ? INTRO_STAGGER_MS : STAGGER_MS;
    // Items past index 5 share the last delay: FORWARD index 9 gives min(9, 5) * 35 = 175 ms, and
    // INTRO index 2 gives 2 * 55 = 110 ms.
    return Math.min(index, MAX_STAGGER - 1) * step;
  }
  public static long duration(Kind kind) {
    return kind == Kind.NONE ? 0L : kind == Kind.INTRO ? INTRO_ITEM_MS : ITEM_MS;
  }
  public static int[] filledSegments(Kind kind, int oldStage, int newStage) {
    // Moving from stage 2 to 4 gives {3, 4}, the first and last segment to fill.
    if (kind == Kind.FORWARD && newStage > oldStage) return new int[]{oldStage + 1, newStage};
    if (kind == Kind.INTRO) return new int[]{0, newStage};
    // A start greater than the end gives an empty range.
    return new int[]{1, 0};
  }
}
