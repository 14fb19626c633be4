package com.talverex.app.util;

/** Pure whole-window theme-transition policy and circular-reveal geometry. */
public final class ThemeMotion {
    public static final String CIRCLE = "circle";
    public static final String DIAGONAL = "diagonal";
    public static final String FADE = "fade";
    public static final String NONE = "none";
    public static final String[] STYLES = {CIRCLE, DIAGONAL, FADE, NONE};

    public static final long REVEAL_MS = 560L;
    public static final long DIAGONAL_MS = 1000L;
    /** Soft leading-edge width of the diagonal band, as a fraction of the band length. */
    static final float DIAGONAL_FEATHER = 0.18f;
    public static final long FADE_MS = 320L;
    /** Screenshot validity span. */
    public static final long CAPTURE_TTL_MS = 3_000L;
    /** Minimum time the splash product mark stays visible. */
    public static final long SPLASH_MIN_VISIBLE_MS = 1_200L;
    /** Splash exit animation length. */
    public static final long SPLASH_EXIT_MS = 600L;

    private ThemeMotion() {}

    public static String normalizeStyle(String style) {
        // A null or unknown style becomes CIRCLE.
        for (String candidate : STYLES) if (candidate.equals(style)) return candidate;
        return CIRCLE;
    }

    /** Per-style budget; `none` has zero duration and intentionally has no capture. */
    public static long durationMs(String style) {
        switch (normalizeStyle(style)) {
            case CIRCLE: return REVEAL_MS;
            case DIAGONAL: return DIAGONAL_MS;
            case FADE: return FADE_MS;
            default: return 0L;
        }
    }

    /** Whether this style blends a frozen capture over the already-committed new theme. */
    public static boolean needsCapture(String style) {
        return !NONE.equals(normalizeStyle(style));
    }

    /** Horizontal cubic ease-in-out for the band sweep. Clamped and monotone; {@code t=0.5}
     maps to exactly {@code 0.5} so the leading edge passes through the centre. */
    public static float easeInOut(float normalised) {
        // NaN and values of 1 or more snap to the finished state.
        if (Float.isNaN(normalised) || normalised >= 1f) return 1f;
        if (normalised <= 0f) return 0f;
        // The curve is cubic on both halves. For example, 0.25 maps to 0.0625 and 0.75 to 0.9375.
        if (normalised < 0.5f) return 4f * normalised * normalised * normalised;
        float inverse = -2f * normalised + 2f;
        return 1f - inverse * inverse * inverse / 2f;
    }

    /** A {@code LinearGradient} descriptor for the diagonal sweep.

     <p>Returns {@code [x0, y0, x1, y1]}. The band starts one feather width before the leading
     corner, so the offsets may lie outside the view for part of the transition. */
    public static float[] diagonalGradient(float width, float height, boolean inRtl,
                                           float normalised) {
        float leadingX = inRtl ? width : 0f;
        float trailingX = inRtl ? 0f : width;
        float transitionLength = (float) Math.hypot(width, height);
        // A zero-sized view gets a degenerate gradient instead of dividing by zero.
        if (transitionLength <= 0f) return new float[] {0f, 0f, 0f, 0f};

        /* Unit vector from the leading to the trailing corner. */
        float directionX = (trailingX - leadingX) / transitionLength;
        float directionY = height / transitionLength;
        float feather = DIAGONAL_FEATHER * transitionLength;
        // For 300×400 the length is 500 and the feather is 90. At t=0 the band runs from -90 to 0,
        // ending on the leading corner. At t=1 it runs from 500 to 590, past the far corner.
        float startOffset = -feather;
        float endOffset = transitionLength;
        float currentOffset =
                startOffset + (endOffset - startOffset) * easeInOut(normalised);
        float feathered = currentOffset + feather;
        return new float[] {
                leadingX + directionX * currentOffset, currentOffset * directionY,
                leadingX + directionX * feathered, feathered * directionY
        };
    }

    /** Decelerating origin reveal; clamped and monotone over {@code [0, 1]}. */
    public static float revealFraction(float normalised) {
        if (Float.isNaN(normalised) || normalised >= 1f) return 1f;
        if (normalised <= 0f) return 0f;
        float inverse = 1f - normalised;
        // Cubic ease-out, so 0.5 already reveals 0.875.
        return 1f - inverse * inverse * inverse;
    }

    /** Farthest destination corner radius from an arbitrary contact point. */
    public static float maxRadius(float width, float height, float centerX, float centerY) {
        // Absolute values keep a touch point outside the view correct. For a 100×200 view touched
        // at (20, 50), the farthest offsets are 80 and 150, giving a radius of 170.
        float farthestX = Math.max(Math.abs(centerX), Math.abs(width - centerX));
        float farthestY = Math.max(Math.abs(centerY), Math.abs(height - centerY));
        return (float) Math.hypot(farthestX, farthestY);
    }

    /** Remaining product-mark exposure for a monotonic splash display; a clock that appears
     to run backwards holds for the full minimum. */
    public static long splashHoldMs(boolean splashShown, long displayedAtMonotonicMs,
                                    long nowMonotonicMs) {
        if (!splashShown) return 0L;
        long elapsed = nowMonotonicMs - displayedAtMonotonicMs;
        // A negative elapsed time holds the full 1200ms rather than shortening the splash.
        if (elapsed < 0L) return SPLASH_MIN_VISIBLE_MS;
        // After 500ms elapsed, the splash holds 700ms more; after 1200ms or later, it holds 0.
        return Math.max(0L, SPLASH_MIN_VISIBLE_MS - elapsed);
    }

    /** A capture older than the TTL, or stamped after now, is not fresh. */
    public static boolean captureFresh(long capturedAtMonotonicMs, long nowMonotonicMs) {
        // A capture exactly 3000ms old still counts as fresh.
        return nowMonotonicMs >= capturedAtMonotonicMs
                && nowMonotonicMs - capturedAtMonotonicMs <= CAPTURE_TTL_MS;
    }
}
