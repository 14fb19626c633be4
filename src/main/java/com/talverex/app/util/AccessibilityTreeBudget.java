package com.talverex.app.util;

/** Visit, depth and output budget for one accessibility tree walk. */
public final class AccessibilityTreeBudget {
  public static final int VISIT_LIMIT = 4096;
  public static final int DEPTH_LIMIT = 24;
  public static final int OUTPUT_LIMIT = 200;

  /**
   * Entries and child slots both count against VISIT_LIMIT.
   */
  private int visits;

  public int visits() {
    return visits;
  }

  public boolean exhausted() {
    return visits >= VISIT_LIMIT;
  }

  public boolean enter(int depth, int outputCount) {
    // Depth 24 is still allowed and 25 is refused. Each accepted entry uses one of the 4096
    // visits.
    if (depth > DEPTH_LIMIT || outputCount >= OUTPUT_LIMIT || exhausted()) return false;
    visits++;
    return true;
  }

  /** Counts a child visit only while output room and visits remain. */
  public boolean childSlot(int outputCount) {
    if (outputCount >= OUTPUT_LIMIT || exhausted()) return false;
    visits++;
    return true;
  }
}
