package com.talverex.app.util;

/** Pure geometry for movable system overlays */
public final class OverlayPlacement {
  private OverlayPlacement() {}

  /** Moving the finger down decreases the offset */
  public static int offset(int base, float fingerStart, float fingerNow) {
    // Measured from the start point each time, so rounding never builds up across moves.
    return Math.round(base - (fingerNow - fingerStart));
  }

  /** Keeps at least minVisible pixels inside both edges */
  public static int clamp(int value, int inset, int screen, int minVisible) {
    // For example, screen 1000, inset 50 and minVisible 48 give a max of 902.
    int max = screen - inset - minVisible;
    if (max < minVisible) return minVisible;  // tiny/invalid screen: keep a tappable sliver rather than crossing
    return Math.max(minVisible, Math.min(value, max));
  }

  /** Squared comparison avoids a sqrt on every move */
  public static boolean isDrag(float dx, float dy, int slop) {
    return dx * dx + dy * dy > (float) slop * slop;
  }
}
