package com.talverex.app.util;

/** Pure decision model for the Recovery page's action footer: decides the visual model from
 *  already-mapped booleans. No Android imports. */
public final class MaintenanceFooterPolicy {
    private MaintenanceFooterPolicy() {
    }

    public enum Primary {
        PROGRESS, NORMAL, DANGER, DEMOTED
    }

    public enum Entry {
        OUTLINE, ACCENT_OUTLINE, PRIMARY
    }

    public enum Emphasis {
        NONE, LOGS, EMERGENCY
    }

    public static final class Model {
        public final Primary primary;
        public final Entry entry;
        public final Emphasis emphasis;
        public final boolean rescue;

        /**
         * Package-private, so callers outside the package get models only from decide.
         */
        Model(Primary primary, Entry entry, Emphasis emphasis, boolean rescue) {
            this.primary = primary;
            this.entry = entry;
            this.emphasis = emphasis;
            this.rescue = rescue;
        }
    }

    /** Repair takes precedence over everything; log review or emergency reset yields the danger
     *  model; otherwise the logs entry, then the diagnostics entry, decide the model. */
    public static Model decide(boolean repairEnabled, boolean logReviewNavRequested,
            boolean emergencyResetEnabled, boolean logsEntryEnabled, boolean diagnosticsEntryEnabled) {
        // Branch order is the precedence. Reordering changes the footer whenever several flags are
        // true at once.
        if (repairEnabled) {
            return new Model(Primary.PROGRESS, Entry.OUTLINE, Emphasis.NONE, false);
        }
        if (logReviewNavRequested || emergencyResetEnabled) {
            return new Model(Primary.DANGER, Entry.OUTLINE, Emphasis.EMERGENCY, true);
        }
        if (logsEntryEnabled) {
            return new Model(Primary.NORMAL, Entry.ACCENT_OUTLINE, Emphasis.LOGS, true);
        }
        if (diagnosticsEntryEnabled) {
            return new Model(Primary.DEMOTED, Entry.PRIMARY, Emphasis.NONE, false);
        }
        return new Model(Primary.NORMAL, Entry.OUTLINE, Emphasis.NONE, false);
    }

    /** Maps progress onto a 0..10000 scale; a step in flight counts as half done.
     *  {@code steps <= 0} yields 0. */
    public static int progressLevel(int step, int steps, boolean mapBeforeCallback) {
        if (steps <= 0) {
            return 0;
        }
        // Step is clamped to 0..steps, and the half step is added only while steps remain. For
        // example, step 2 of 4 in flight gives 2.5 / 4 = 0.625, which maps to 6250. Step 4 of 4
        // gives exactly 10000.
        double done = Math.max(0, Math.min(step, steps))
                + ((mapBeforeCallback && step < steps) ? 0.5 : 0d);
        return (int) Math.round(Math.min(1d, done / steps) * 10000);
    }

    /** Side-by-side when the width has room or the height is short. */
    public static boolean sideBySide(int widthDp, int heightDp) {
        // A height of zero or less is ignored, so an unreported height never forces side-by-side.
        return widthDp >= 600 || (heightDp > 0 && heightDp <= 480);
    }

    /** Stack links vertically under a large font scale or a narrow width. */
    public static boolean stackedLinks(float fontScale, int widthDp) {
        return fontScale >= 1.25f || widthDp < 340;
    }
}
