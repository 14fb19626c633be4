package com.talverex.app.util;

/** Kinds of the environment notice on the main screen and their tone. */
public final class RecoveryBannerState {
    public enum Kind { NONE, CHECKING, AWAITING_CONFIRMATION, LIMITED, REPAIR }
    public enum Tone { WARN, BAD, ACCENT }

    private RecoveryBannerState() {}

    public static Tone tone(Kind kind) {
        switch (kind) {
            case REPAIR: return Tone.BAD;
            case AWAITING_CONFIRMATION:
            case LIMITED: return Tone.WARN;
            default: return Tone.ACCENT;
        }
    }

    /** A check in progress shows a spinner instead of an icon. */
    public static boolean spinning(Kind kind) {
        return kind == Kind.CHECKING;
    }
}
