/*
 * Decides whether and how the vscreen preview is shown and builds its strip text. Modes round-trip
 * through parse and stored as lower-case strings, with anything unknown read as STRIP. stripText
 * builds its label via targetLabel and cuts every result with truncate, which counts code points
 * so surrogate pairs are never split.
 */
package com.talverex.app.util;

/** Display-only policy for the VScreen preview. */
public final class VirtualScreenPreviewPolicy {

    public enum Mode {
        STRIP,
        FULL,
        OFF
    }

    public static final String KEY_MODE = "vscreen_preview_mode";
    public static final String KEY_COLLAPSED = "vscreen_preview_collapsed";
    public static final String STORED_FULL = "full";
    public static final String STORED_STRIP = "strip";
    public static final String STORED_OFF = "off";
    public static final int STRIP_LABEL_MAX_CODE_POINTS = 32;

    public static final float BREATH_DIM_ALPHA = 0.35f;
    public static final float BREATH_FULL_ALPHA = 1f;

    private VirtualScreenPreviewPolicy() {}

    /** Unknown or missing values fall back to strip. */
    public static Mode parse(String stored) {
        if (STORED_FULL.equals(stored)) return Mode.FULL;
        if (STORED_OFF.equals(stored)) return Mode.OFF;
        return Mode.STRIP;
    }

    public static String stored(Mode mode) {
        if (mode == Mode.FULL) return STORED_FULL;
        if (mode == Mode.OFF) return STORED_OFF;
        return STORED_STRIP;
    }

    /**
     * Shown only when the mode is non-null and not OFF, a frame exists, accessibility is enabled,
     * and no fullscreen suppression, keyboard or lock task is active; any one failing hides it.
     */
    public static boolean visible(
            Mode mode,
            boolean fullscreenSuppressed,
            boolean hasFrame,
            boolean accessibilityEnabled,
            boolean keyboardVisible,
            boolean lockTaskActive) {
        return mode != null
                && mode != Mode.OFF
                && !fullscreenSuppressed
                && hasFrame
                && accessibilityEnabled
                && !keyboardVisible
                && !lockTaskActive;
    }

    public static boolean strip(Mode mode) {
        return mode == Mode.STRIP;
    }

    public static boolean full(Mode mode) {
        return mode == Mode.FULL;
    }

    /**
     * Presents the target label behind the running prefix, or the generic text
     * when no target label is available.
     */
    public static String stripText(
            String packageName,
            String title,
            String genericText,
            String runningLabelFormat,
            int maxLabelCodePoints) {
        // Example: package "com.a", no title, prefix "Running: ", max 32 gives "Running: com.a";
        // the prefix counts toward the limit, so an overlong result loses its tail, not the
        // prefix.
        String label = targetLabel(packageName, title, maxLabelCodePoints);
        if (label.isEmpty()) return truncate(genericText, maxLabelCodePoints);
        String format = runningLabelFormat == null ? "" : runningLabelFormat;
        return truncate(format + label, maxLabelCodePoints);
    }

    /** Package leads; the title is appended only when present and different. */
    public static String targetLabel(
            String packageName,
            String title,
            int maxLabelCodePoints) {
        String pkg = clean(packageName);
        String rawTitle = clean(title);
        if (pkg.isEmpty() && rawTitle.isEmpty()) return "";
        if (pkg.isEmpty()) return truncate(rawTitle, maxLabelCodePoints);
        // A title equal to the package after trimming is dropped so the same text is not shown
        // twice.
        if (rawTitle.isEmpty() || pkg.equals(rawTitle)) {
            return truncate(pkg, maxLabelCodePoints);
        }
        return truncate(pkg + " \u00b7 " + rawTitle, maxLabelCodePoints);
    }

    /** Cuts to at most maxCodePoints code points, ending in an ellipsis when cut. */
    public static String truncate(String text, int maxCodePoints) {
        if (text == null || text.isEmpty() || maxCodePoints <= 0) return "";
        if (text.codePointCount(0, text.length()) <= maxCodePoints) return text;
        if (maxCodePoints == 1) return "\u2026";
        // Keeps maxCodePoints minus one code points and adds the ellipsis, so the result is
        // exactly maxCodePoints long; "abcdef" with 4 becomes "abc…".
        int end = text.offsetByCodePoints(0, maxCodePoints - 1);
        return text.substring(0, end) + "\u2026";
    }

    private static String clean(String text) {
        return text == null ? "" : text.trim();
    }

    /** Presentation-only alpha change for reserve/idle feedback. */
    public static float breathAlpha(boolean active, boolean reserveStrip) {
        // Dims to 0.35 only when both active and showing the reserve strip; every other
        // combination stays fully opaque.
        if (active && reserveStrip) return BREATH_DIM_ALPHA;
        return BREATH_FULL_ALPHA;
    }
}
