package com.talverex.app.util;

/**
 * Directional owner decision for a scrolling child nested in a rounded viewport.
 * A vertical gesture with remaining child movement is owned by the child; an
 * exhausted child hands the same gesture outward to the viewport.
 */
public final class NestedScrollArbiter {
    public enum Owner { UNDECIDED, INNER, OUTER }

    private final float slop;
    private float downX;
    private float downY;
    /**
     * Starts as OUTER, so moves without a preceding down leave the viewport in charge.
     */
    private Owner owner = Owner.OUTER;

    public NestedScrollArbiter(float slopPx) {
        // A negative slop is clamped to 0, so any movement at all decides the owner.
        slop = Math.max(0f, slopPx);
    }

    public boolean down(
            float x,
            float y,
            boolean canScrollUp,
            boolean canScrollDown
    ) {
        downX = x;
        downY = y;
        // A child that cannot scroll either way never claims the gesture. True means the child may
        // still take it.
        owner = canScrollUp || canScrollDown ? Owner.UNDECIDED : Owner.OUTER;
        return owner != Owner.OUTER;
    }

    /** @return whether the viewport must forego this touch stream. */
    public boolean move(
            float x,
            float y,
            boolean canScrollUp,
            boolean canScrollDown
    ) {
        if (owner == Owner.UNDECIDED) {
            float dx = x - downX;
            float dy = y - downY;
            float ax = Math.abs(dx);
            float ay = Math.abs(dy);
            // The owner is decided once, on the first move past slop. Later moves keep that
            // decision.
            if (Math.max(ax, ay) > slop) {
                // A diagonal tie counts as vertical. A downward finger (dy > 0) needs canScrollUp.
                // Horizontal or exhausted gestures go to the viewport.
                owner = ay >= ax
                        && (dy > 0f ? canScrollUp : canScrollDown)
                        ? Owner.INNER : Owner.OUTER;
            }
        }
        return owner != Owner.OUTER;
    }

    public void end() {
        owner = Owner.OUTER;
    }

    public Owner owner() {
        return owner;
    }
}
