package com.talverex.app.util;

/** Horizontal swipe-to-reveal geometry. */
public final class SwipeGesture {

    /** The travel, as a fraction of the panel width, that commits an open. */
    public static final float OPEN_FRACTION = 0.45f;

    /** Overdrag resistance: past the panel edge, the drag advances this share of the finger. */
    public static final float OVERDRAG_RESPONSE = 0.3f;

    /** A touch is horizontal when its travel exceeds this multiple of its vertical travel. */
    public static final float HORIZONTAL_RATIO = 1.5f;

    private SwipeGesture() {}

    /**
     * Whether a touch's travel reads as a horizontal swipe: the horizontal travel must exceed {@code slop}
     * (negative values count as 0) and dominate the vertical travel by {@link #HORIZONTAL_RATIO}.
     */
    public static boolean horizontal(float dx, float dy, int slop) {
        // Both tests are strict. E.g. dx 20, dy 10, slop 8 passes (20 > 8, 20 > 15), but dy 14
        // fails (20 is not above 21).
        return Math.abs(dx) > Math.max(0, slop) && Math.abs(dx) > Math.abs(dy) * HORIZONTAL_RATIO;
    }

    /** The offset an active drag of {@code deltaX} gives a panel {@code width} wide, mirrored when
     * {@code sign} is set. Travel in the closing direction yields 0; travel beyond the width is damped by
     * {@link #OVERDRAG_RESPONSE}. */
    public static float dragOffset(float deltaX, int width, boolean sign) {
        float d = sign ? -deltaX : deltaX;
        // Travel toward closed is clamped to 0, so the panel never moves past its resting
        // position.
        if (d > 0f) return 0f;
        // A negative width counts as 0, so all travel is damped.
        float w = Math.max(0, width);
        float pulled = -d;
        // E.g. width 200, pulled 260: the 60 past the edge adds 18, giving 218 of travel.
        if (pulled > w) d = -(w + (pulled - w) * OVERDRAG_RESPONSE);
        return sign ? -d : d;
    }

    /** Whether a release at {@code offset} passes the open threshold of a panel {@code width} wide. */
    public static boolean opens(float offset, int width) {
        // A zero or negative width never opens; otherwise a 0 threshold would open on any release.
        if (width <= 0) return false;
        // abs lets mirrored offsets count; e.g. width 200 needs 90 of travel.
        return Math.abs(offset) >= Math.max(0, width) * OPEN_FRACTION;
    }

    /** The resting offset after release: {@code -width} when open, 0 when closed, mirrored when
     * {@code sign} is set. */
    public static float settleOffset(boolean open, int width, boolean sign) {
        float off = open ? -Math.max(0, width) : 0f;
        return sign ? -off : off;
    }

    /** Whether {@code deltaX} points in the opening direction: leftward, or rightward when {@code sign} is
     * set. */
    public static boolean revealDirection(float deltaX, boolean sign) {
        // Zero travel counts as neither direction.
        return sign ? deltaX > 0f : deltaX < 0f;
    }
}
