/*
 * Computes animation values from fractions and elapsed milliseconds: indeterminate segment ends,
 * ripple speeds, wave amplitude, a spring fill, a settle ease, and the terminal hold-then-fade
 * timing and alpha. Several of these ease their input through the nested cubic Bezier, whose y(x)
 * first solves for the curve parameter at x. Nothing here holds mutable state, so callers track
 * time themselves and measure it against the duration constants.
 */
package com.talverex.app.util;

/** Pure Java motion equations. */
public final class WaveMotion {
    public static final long INDETERMINATE_CYCLE_MS = 1750L;
    public static final float MIN_SEGMENT = 0.08f;
    public static final long SETTLE_MS = 520L;
    public static final long SUCCESS_HOLD_MS = 700L;
    public static final long FAILURE_HOLD_MS = 900L;
    public static final long FADE_MS = 240L;
    public static final long FILL_MS = 680L;
    public static final float TAPER_DP = 14f;

    private static final Bezier HEAD = new Bezier(0.2f, 0f, 0.1f, 1f);
    private static final Bezier TAIL = new Bezier(0.6f, 0f, 0.25f, 1f);
    /**
     * A y1 of 1.7 makes this curve overshoot past 1 before ending at 1.
     */
    private static final Bezier SPRING = new Bezier(0.3f, 1.7f, 0.55f, 1f);

    private WaveMotion() {}

    public static float[] indeterminateSegment(float rawProgress) {
        float t = clamp01(rawProgress);
        // Stretches eased values to [-0.1, 1.1] so the segment runs past both ends; at t=0 tail
        // and head are both -0.1, and the next line lifts head to -0.02.
        float tail = -0.1f + 1.2f * TAIL.y(t);
        float head = -0.1f + 1.2f * HEAD.y(t);
        if (head - tail < MIN_SEGMENT) head = tail + MIN_SEGMENT;
        return new float[] {tail, head};
    }

    public static float indeterminateRippleSpeed(float rawProgress) {
        float t = clamp01(rawProgress);
        float next = Math.min(1f, t + 0.02f);
        // Forward-difference slope of HEAD over a 0.02 step, clamped to [0, 2.2]; at t=1 next
        // equals t, so the 0.0001 floor avoids dividing by zero and the speed becomes 0.7.
        float velocity = Math.min(2.2f, Math.max(0f, (HEAD.y(next) - HEAD.y(t)) / Math.max(0.0001f, next - t)));
        return 0.7f + 0.56f * velocity;
    }

    public static float determinateRippleSpeed(float delta, long age) {
        // The boost saturates once |delta| reaches 1/6 and fades to zero by age 900; delta 0.1 at
        // age 450 gives 2.2*0.6*0.5=0.66.
        float directional = 2.2f * Math.min(1f, Math.abs(delta) * 6f) * Math.max(0f, 1f - age / 900f);
        // The base stays 1 up to 1200 ms, then falls linearly and bottoms out at 0.55 from 1920
        // ms.
        float base = age <= 1200L ? 1f : Math.max(0.55f, 1f - (age - 1200L) / 1600f);
        return base + directional;
    }

    public static float determinateAmplitude(float rawFraction) {
        float f = clamp01(rawFraction);
        // A fraction of 0.5 gives 0.93125; a full fraction gives 0.45.
        return 1f - 0.55f * f * f * f;
    }

    public static float fill(float from, float to, long elapsed) {
        if (elapsed <= 0L) return from;
        if (elapsed >= FILL_MS) return to;
        // Because SPRING overshoots, midway results can pass beyond to.
        return from + (to - from) * SPRING.y(elapsed / (float) FILL_MS);
    }
    public static float settle(long elapsed, boolean active) {
        if (!active) return 1f;
        float u = clamp01(elapsed / (float) SETTLE_MS);
        // Quadratic ease-out: at 260 ms it returns 0.75.
        return 1f - (1f - u) * (1f - u);
    }
    public static long terminalDuration(boolean success, boolean animated) {
        // An animated success lasts 520+240+700 = 1460 ms.
        return (animated ? SETTLE_MS + FADE_MS : 0L) + (success ? SUCCESS_HOLD_MS : FAILURE_HOLD_MS);
    }
    public static float terminalAlpha(long elapsed, boolean success, boolean animated) {
        long hold = success ? SUCCESS_HOLD_MS : FAILURE_HOLD_MS;
        long start = animated ? SETTLE_MS : 0L;
        if (elapsed <= start + hold) return 1f;
        if (!animated) return 0f;
        // An animated failure stays opaque until 1420 ms, so 1540 ms gives 0.5.
        return Math.max(0f, 1f - (elapsed - (start + hold)) / (float) FADE_MS);
    }
    public static float taper(float distance, float start, float end, float width) {
        if (end <= start || width <= 0f) return 1f;
        // Ramps from 0 at either end to 1 at width inside; points outside the range clamp to 0.
        return clamp01(Math.min(distance - start, end - distance) / width);
    }
    public static float clamp01(float v) { return v < 0f ? 0f : Math.min(1f, v); }

    public static final class Bezier {
        private final float x1, y1, x2, y2;
        public Bezier(float x1, float y1, float x2, float y2) {
            // Keeping both x controls in [0,1] makes x(t) non-decreasing, which both solvers rely
            // on.
            if (x1 < 0f || x1 > 1f || x2 < 0f || x2 > 1f) throw new IllegalArgumentException("BEZIER_X");
            this.x1 = x1; this.y1 = y1; this.x2 = x2; this.y2 = y2;
        }
        public float y(float x) {
            if (x <= 0f) return 0f;
            if (x >= 1f) return 1f;
            return curve(solve(x), y1, y2);
        }
        /** Finds the curve parameter for x: Newton steps first, bisection as fallback. */
        private float solve(float x) {
            float t = x;
            for (int i = 0; i < 8; i++) {
                float error = curve(t, x1, x2) - x;
                if (Math.abs(error) < 0.00001f) return t;
                float slope = slope(t, x1, x2);
                if (Math.abs(slope) < 0.000001f) break;
                // Clamping keeps Newton steps inside the curve; a near-flat slope falls through to
                // bisection.
                t = Math.max(0f, Math.min(1f, t - error / slope));
            }
            float lo = 0f, hi = 1f;
            // Bisection restarts from x itself, and after 24 rounds returns the last midpoint.
            t = x;
            for (int i = 0; i < 24; i++) {
                float value = curve(t, x1, x2);
                if (Math.abs(value - x) < 0.00001f) return t;
                if (value < x) lo = t; else hi = t;
                t = (lo + hi) / 2f;
            }
            return t;
        }
        private static float curve(float t, float p1, float p2) {
            float u = 1f - t;
            // Bernstein form with endpoints fixed at 0 and 1, so one function serves both axes.
            return p1*3f*t*u*u + p2*3f*t*t*u + t*t*t;
        }
        private static float slope(float t, float p1, float p2) {
            float u = 1f - t;
            return p1*3f*u*u + (p2-p1)*6f*t*u + (1f-p2)*3f*t*t;
        }
    }
}
