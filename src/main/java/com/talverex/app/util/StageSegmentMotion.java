package com.talverex.app.util;

import com.talverex.app.util.DeployStages.Phase;
import com.talverex.app.util.DeployStages.Step;

/**
 * Pure time → value math for the staging pipeline step icons. Deliberately
 * dependency-free (no android.*, no Log) so it unit-tests as plain Java and
 * the view's draw pass stays call-and-paint thin.
 *
 * <p>Three independent effects, all composited by the view's own draw pass:
 * <ul>
 *   <li><b>Fill sweep</b> - a filled stage's tinted segment grows to its full
 *       extent over {@link #FILL_MS}ms. Staggered by {@link #STAGGER_MS} per
 *       stage when several stages fill in the same update, so they pop off
 *       one after another instead of all flipping in one frame.</li>
 *   <li><b>Color morph</b> - a stage's display color eases from its previous
 *       color to its new one over {@link #COLOR_MS}ms, keyed to
 *       {@link Tracker}'s own timestamp.</li>
 *   <li><b>Current-step shimmer</b> - a highlight band sweeps along the
 *       CURRENT segment on a {@link #SHIMMER_CYCLE_MS}ms loop.</li>
 * </ul>
 *
 * <p>Fill and color easing use the {@code cubic-bezier(.22,1,.36,1)} curve via
 * {@link WaveMotion.Bezier}.
 *
 * <p>Time is a plain monotonic {@code now} millisecond timestamp supplied by
 * the caller every frame - this class never reads a clock.
 */
public final class StageSegmentMotion {

    private StageSegmentMotion() {
    }

    /** Fill sweep duration per filled stage. */
    public static final long FILL_MS = 420L;

    /** Color morph duration. */
    public static final long COLOR_MS = 260L;

    /** Current-step shimmer loop length. */
    public static final long SHIMMER_CYCLE_MS = 1600L;

    /** Shimmer band width as a fraction of the segment. */
    public static final float SHIMMER_WIDTH = 0.45f;

    /** Delay between successive fill sweeps that start in the same update. */
    public static final long STAGGER_MS = 70L;

    private static final WaveMotion.Bezier STANDARD = new WaveMotion.Bezier(0.22f, 1f, 0.36f, 1f);

    /** A stage counts as "filled" once it is past TODO. */
    public static boolean filled(Step step) {
        return step != null && step != Step.TODO;
    }

    /** The one stage a current-step shimmer band sweeps - RUNNING's CURRENT only. */
    public static boolean shimmer(Phase phase, Step step) {
        return phase == Phase.RUNNING && step == Step.CURRENT;
    }

    /** Eased 0..1 fill reveal progress for {@code elapsed} ms past a fill-in's stagger delay. */
    public static float fill(long elapsed) {
        // Negative elapsed is still inside a stagger delay, so the stage shows no fill yet.
        if (elapsed <= 0L) return 0f;
        if (elapsed >= FILL_MS) return 1f;
        return clamp01(STANDARD.y(elapsed / (float) FILL_MS));
    }

    /** Eased 0..1 color morph progress. */
    public static float colorMix(long elapsed) {
        if (elapsed <= 0L) return 0f;
        if (elapsed >= COLOR_MS) return 1f;
        return clamp01(STANDARD.y(elapsed / (float) COLOR_MS));
    }

    /**
     * Center of the current-step shimmer band as a fraction along the
     * segment. The sweep runs over the first three quarters of each cycle
     * with smoothstep easing, from {@code -SHIMMER_WIDTH} to
     * {@code 1 + SHIMMER_WIDTH}, so the band starts and ends fully clear of
     * the segment and the wrap never pops; it then rests off the end for the
     * remainder of the cycle.
     */
    public static float shimmerCenter(long elapsed) {
        // Java's % keeps the dividend's sign, so adding a cycle and taking % again keeps phaseMs
        // in [0, SHIMMER_CYCLE_MS) even for negative elapsed; -100 maps to 1500.
        long phaseMs = ((elapsed % SHIMMER_CYCLE_MS) + SHIMMER_CYCLE_MS) % SHIMMER_CYCLE_MS;
        // Reaches 1 at three quarters of the cycle (1200 / 1600 / 0.75 = 1) and holds there, which
        // is the rest off the end.
        float max = Math.min(1f, phaseMs / (float) SHIMMER_CYCLE_MS / 0.75f);
        // Smoothstep 3t² - 2t³ has zero slope at both ends, so the band eases in and out.
        float eased = max * max * (3f - max * 2f);
        // Spans -0.45 to 1.45; halfway through the sweep, eased 0.5 gives -0.45 + 0.5 * 1.9 = 0.5.
        return -SHIMMER_WIDTH + eased * (1f + 2f * SHIMMER_WIDTH);
    }

    /** Per-channel ARGB linear interpolation. */
    public static int mix(int fromColor, int toColor, float fraction) {
        float f = clamp01(fraction);
        if (f <= 0f) return fromColor;
        if (f >= 1f) return toColor;
        int result = 0;
        // Shifts 0, 8, 16 and 24 cover blue, green, red and alpha.
        for (int shift = 0; shift <= 24; shift += 8) {
            int a = (fromColor >>> shift) & 0xFF;
            int b = (toColor >>> shift) & 0xFF;
            // Rounds to the nearest value; 0 to 255 at 0.5 gives 127.5, which rounds to 128.
            int mixed = Math.round(a + (b - a) * f);
            result |= (mixed & 0xFF) << shift;
        }
        return result;
    }

    static float clamp01(float value) {
        return value < 0f ? 0f : (value > 1f ? 1f : value);
    }

    /**
     * Per-instance animation-state record for the pipe.
     *
     * <p>Reacts to <em>transitions</em> between successive {@code update}
     * calls with the same key, so repeating an update with unchanged state
     * does not replay fill or color morph. A new key or a different stage
     * count resets the tracker.
     */
    public static final class Tracker {

        private String key = null;
        /** Timestamp at which each stage's fill sweep starts. */
        private long[] fillAt = new long[0];
        /** Filled state per stage from the last update. */
        private boolean[] wasFilled = new boolean[0];
        /** Display colors, for the color morph. */
        private int[] from = new int[0];
        private int[] to = new int[0];
        private long[] colorAt = new long[0];

        /**
         * Applies the stages' filled state and target display colors at
         * {@code now}. Newly filled stages start their fill sweep, staggered
         * in stage order; changed colors start a morph from the color
         * currently shown.
         */
        public void update(String key, boolean[] filledSteps, int[] display, long now) {
            // A null key is stored as null, so every update that passes one resets again.
            boolean reset = this.key == null || !this.key.equals(key) || fillAt.length != filledSteps.length;
            if (reset) {
                this.key = key;
                // wasFilled starts all false, so every stage already filled at reset counts as
                // newly filled and sweeps in, staggered.
                fillAt = new long[filledSteps.length];
                wasFilled = new boolean[filledSteps.length];
                // Both ends take the new targets, so a reset snaps colors with no morph.
                from = display.clone();
                to = display.clone();
                colorAt = new long[filledSteps.length];
            }
            int filledOrder = 0;
            for (int i = 0; i < filledSteps.length; i++) {
                boolean isFilled = filledSteps[i];
                if (isFilled && !wasFilled[i]) {
                    // Delay grows only with newly filled stages; the third one in an update starts
                    // at now + 140.
                    fillAt[i] = now + filledOrder * STAGGER_MS;
                    filledOrder++;
                }
                wasFilled[i] = isFilled;
                // display needs an entry per stage here; on reset the short circuit skips reading
                // it.
                if (!reset && display[i] != to[i]) {
                    // Starts from the blend shown right now, so retargeting mid-morph does not
                    // jump. This must run before to[i] is overwritten.
                    from[i] = displayColor(i, now);
                    to[i] = display[i];
                    colorAt[i] = now;
                }
            }
        }

        public int size() {
            return fillAt.length;
        }

        /** Current fill sweep fraction for stage {@code i}, 0 until the
         *  stagger delay elapses. */
        public float fillFraction(int i, long now) {
            if (i < 0 || i >= fillAt.length || !wasFilled[i]) return 0f;
            return fill(now - fillAt[i]);
        }

        /** Current interpolated display color for stage {@code i}. */
        public int displayColor(int i, long now) {
            // Out of range gives 0, which as ARGB is fully transparent.
            if (i < 0 || i >= to.length) return 0;
            return mix(from[i], to[i], colorMix(now - colorAt[i]));
        }

        /** True while anything mid-transition needs another frame. */
        public boolean animating(long now) {
            for (int i = 0; i < fillAt.length; i++) {
                // During a stagger delay now - fillAt is negative, so this stays true and frames
                // keep coming until the sweep ends.
                if (wasFilled[i] && now - fillAt[i] < FILL_MS) return true;
                if (now - colorAt[i] < COLOR_MS) return true;
            }
            return false;
        }
    }
}
