/*
 * Turns consent, root, Shizuku and screen states into Item pairs of Label and Tone for a summary
 * display, and derives a column count and side padding from widths in dp. Each mapping method
 * checks its inputs in a fixed priority order, so an earlier condition hides later ones.
 * sidePadding relies on columns to choose its content-width cap.
 */
package com.talverex.app.util;

public final class GrantSummary {
    /**
     * Widths at or above this give two columns; the same value also caps single-column content
     * width.
     */
    public static final int TWO_COLUMN_DP = 640;
    public static final int TWO_COLUMN_MAX_DP = 1040;
    public static final int SINGLE_COLUMN_MAX_DP = TWO_COLUMN_DP;

    private GrantSummary() {
    }

    public enum Tone {
        GOOD,
        WARN,
        BAD,
        NEUTRAL
    }

    public enum Label {
        GLOBAL_ON,
        GLOBAL_OFF,
        GLOBAL_ATTENTION,
        GLOBAL_UPDATING,
        ROOT_OFF,
        ROOT_NO_SU,
        ROOT_STRICT,
        ROOT_RELAXED,
        ROOT_FULL,
        SHIZUKU_READY,
        SHIZUKU_NOT_AUTHORIZED,
        SHIZUKU_BINDING,
        SHIZUKU_FAILED,
        SHIZUKU_NOT_RUNNING,
        SCREEN_NOT_SET,
        SCREEN_CONNECTING,
        SCREEN_PAUSED,
        SCREEN_MANUAL,
        SCREEN_CUSTOM,
        SCREEN_ALLOW_ALL
    }

    public static final class Item {
        public final Label label;
        public final Tone tone;

        Item(Label label, Tone tone) {
            this.label = label;
            this.tone = tone;
        }
    }

    /**
     * Null counts as needing attention, and UNCONFIGURED reads like OFF. There is no default
     * branch, so a constant not listed falls through to the exception.
     */
    public static Item global(NativeConsentPolicy.ReadState state) {
        if (state == null) {
            return new Item(Label.GLOBAL_ATTENTION, Tone.WARN);
        }
        switch (state) {
            case ON:
                return new Item(Label.GLOBAL_ON, Tone.BAD);
            case OFF:
            case UNCONFIGURED:
                return new Item(Label.GLOBAL_OFF, Tone.GOOD);
            case CHANGING:
                return new Item(Label.GLOBAL_UPDATING, Tone.NEUTRAL);
            case MALFORMED:
            case READ_UNAVAILABLE:
            case SAVE_FAILED:
            case RECONFIRM_REQUIRED:
                return new Item(Label.GLOBAL_ATTENTION, Tone.WARN);
        }
        throw new IllegalArgumentException("Unknown global state: " + state);
    }

    /**
     * A disallowed setting wins first, and FULL or RELAXED global modes are reported even when su
     * is missing.
     */
    public static Item root(
            boolean configuredAllowed,
            boolean suAvailable,
            DeviceShellPolicy.Mode globalMode
    ) {
        if (!configuredAllowed) {
            return new Item(Label.ROOT_OFF, Tone.NEUTRAL);
        }
        if (globalMode == DeviceShellPolicy.Mode.FULL) {
            return new Item(Label.ROOT_FULL, Tone.BAD);
        }
        if (globalMode == DeviceShellPolicy.Mode.RELAXED) {
            return new Item(Label.ROOT_RELAXED, Tone.WARN);
        }
        if (!suAvailable) {
            return new Item(Label.ROOT_NO_SU, Tone.WARN);
        }
        return new Item(Label.ROOT_STRICT, Tone.GOOD);
    }

    /**
     * Null is shown like a service that is not running.
     */
    public static Item shizuku(ShizukuChannelStatus.Step step) {
        if (step == null) {
            return new Item(Label.SHIZUKU_NOT_RUNNING, Tone.NEUTRAL);
        }
        switch (step) {
            case READY:
                return new Item(Label.SHIZUKU_READY, Tone.GOOD);
            case REQUEST:
            case AUTHORIZE_IN_OWNER:
                return new Item(Label.SHIZUKU_NOT_AUTHORIZED, Tone.WARN);
            case BINDING:
                return new Item(Label.SHIZUKU_BINDING, Tone.NEUTRAL);
            case BIND_FAILED:
                return new Item(Label.SHIZUKU_FAILED, Tone.WARN);
            case INSTALL:
            case CONNECT:
            case PROFILE_NO_SERVICE:
                return new Item(Label.SHIZUKU_NOT_RUNNING, Tone.NEUTRAL);
        }
        throw new IllegalArgumentException("Unknown Shizuku step: " + step);
    }

    /**
     * Order matters: not allowed, then not connected, then paused. Any mode other than ALLOW_ALL
     * or CUSTOM, including null, shows as manual.
     */
    public static Item screen(
            boolean configuredAllowed,
            boolean connected,
            boolean paused,
            ScreenConfirmationPolicy.Mode mode
    ) {
        if (!configuredAllowed) {
            return new Item(Label.SCREEN_NOT_SET, Tone.WARN);
        }
        if (!connected) {
            return new Item(Label.SCREEN_CONNECTING, Tone.NEUTRAL);
        }
        if (paused) {
            return new Item(Label.SCREEN_PAUSED, Tone.WARN);
        }
        if (mode == ScreenConfirmationPolicy.Mode.ALLOW_ALL) {
            return new Item(Label.SCREEN_ALLOW_ALL, Tone.WARN);
        }
        if (mode == ScreenConfirmationPolicy.Mode.CUSTOM) {
            return new Item(Label.SCREEN_CUSTOM, Tone.GOOD);
        }
        return new Item(Label.SCREEN_MANUAL, Tone.GOOD);
    }

    public static int columns(int availableWidthDp) {
        return availableWidthDp >= TWO_COLUMN_DP ? 2 : 1;
    }

    /**
     * Columns are judged on the width minus both margins; half the excess over the content cap
     * then becomes the padding, never less than the margin. Example: 1200 wide with a margin of 16
     * leaves 1168, so two columns, a cap of 1040 and padding 80; 600 wide gives one column and
     * (600-640)/2 = -20, so 16.
     */
    public static int sidePadding(int widthDp, int minimumMarginDp) {
        int margins = minimumMarginDp * 2;
        int columns = columns(widthDp - margins);
        int contentLimit = columns == 2
                ? TWO_COLUMN_MAX_DP
                : SINGLE_COLUMN_MAX_DP;
        return Math.max(minimumMarginDp, (widthDp - contentLimit) / 2);
    }
}
