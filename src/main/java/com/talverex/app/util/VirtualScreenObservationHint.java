/*
 * Turns accessibility and window signals about a virtual screen into string error codes and
 * next-action codes. Accessibility.of reduces a connected flag and a declared state to one enum
 * value, which the other static methods take as input. windowState and windowEvidence feed
 * frameNotReady, which packs its result into an immutable Hint. The remaining methods map stop
 * reasons, conflicts and accessibility states to actions or reasons, each checking conditions in a
 * fixed order where the first match wins.
 */
package com.talverex.app.util;

/** Classifies frame-observation failures into next steps. */
public final class VirtualScreenObservationHint {

    public enum Accessibility {
        CONNECTED,
        ENABLED_NOT_CONNECTED,
        NOT_ENABLED,
        UNKNOWN_NOT_CONNECTED;

        /**
         * A live connection outranks the declared state; otherwise only exact "NO" or "YES" are
         * recognised, so null, lower case or any other text gives UNKNOWN_NOT_CONNECTED.
         */
        public static Accessibility of(boolean connected, String declaredState) {
            if (connected) return CONNECTED;
            if ("NO".equals(declaredState)) {
                return NOT_ENABLED;
            }
            if ("YES".equals(declaredState)) {
                return ENABLED_NOT_CONNECTED;
            }
            return UNKNOWN_NOT_CONNECTED;
        }
    }

    public static final String FRAME_NOT_READY = "FRAME_NOT_READY";
    public static final String FRAME_UNRESOLVED = "FRAME_NOT_READY";
    public static final String FRAME_PENDING = "FRAME_PENDING";
    public static final String FRAME_STALLED = "FRAME_STALLED";
    public static final String NO_WINDOW = "VSCREEN_NO_WINDOW";
    /**
     * Frame age in milliseconds at or above which frameNotReady reports a present window's frame
     * as stalled instead of pending.
     */
    public static final long FRAME_PENDING_MS = 10_000L;

    public static final String CREATE_FIRST = "CREATE_FIRST";
    public static final String ASK_USER_TO_CLOSE = "ASK_USER_TO_CLOSE";
    public static final String ASK_USER_TO_CLOSE_SPLIT_SCREEN =
            "ASK_USER_TO_CLOSE_SPLIT_SCREEN";
    public static final String CHECK_STATUS = "CHECK_STATUS";
    public static final String WAIT_AND_SEE_AGAIN = "WAIT_AND_SEE_AGAIN";
    public static final String SEE_AGAIN = "SEE_AGAIN";
    public static final String LAUNCH_APP_FIRST = "LAUNCH_APP_FIRST";
    public static final String ENABLE_ACCESSIBILITY = "ENABLE_ACCESSIBILITY";
    public static final String WAIT_ACCESSIBILITY_RECONNECT =
            "WAIT_ACCESSIBILITY_RECONNECT";
    public static final String LAUNCH_APP_OR_WAIT = "LAUNCH_APP_OR_WAIT";
    public static final String REPORT_TO_USER = "REPORT_TO_USER";
    public static final String VSCREEN_WINDOW_AMBIGUOUS =
            "VSCREEN_WINDOW_AMBIGUOUS";
    public static final String HANDOFF_TO_USER = "HANDOFF_TO_USER";

    public enum WindowState { NONE, PRESENT, UNKNOWN }

    public static final class Hint {
        public final String error;
        public final String windowState;
        public final String windowEvidence;
        public final String nextAction;
        public final boolean retryable;

        /**
         * Stores the window state as its enum name, so callers read strings such as "PRESENT"; a
         * null windowState would throw a NullPointerException here.
         */
        Hint(String error, WindowState windowState, String windowEvidence,
                String nextAction, boolean retryable) {
            this.error = error;
            this.windowState = windowState.name();
            this.windowEvidence = windowEvidence;
            this.nextAction = nextAction;
            this.retryable = retryable;
        }
    }

    private VirtualScreenObservationHint() {}

    /**
     * Accessibility states are used only when connected with a non-null state; otherwise, or for
     * an unlisted state, a non-empty top task package means PRESENT and anything else UNKNOWN.
     * Example: connected, "NO_WINDOWS" and no top task gives NONE, the only path to NONE.
     */
    public static WindowState windowState(Accessibility accessibility,
            String accessibilityState, String topTaskPackage) {
        boolean hasCoreTaskApplication = topTaskPackage != null
                && !topTaskPackage.isEmpty();
        if (accessibility == Accessibility.CONNECTED && accessibilityState != null) {
            switch (accessibilityState) {
                case "NO_WINDOWS":
                    // A known top task still counts as a present window.
                    return hasCoreTaskApplication
                            ? WindowState.PRESENT : WindowState.NONE;
                case "WINDOW_ID_MISMATCH":
                case "ROOT_UNAVAILABLE":
                case "NO_UNIQUE_APPLICATION_WINDOW":
                case "READABLE":
                    return WindowState.PRESENT;
                default:
                    break;
            }
        }
        return hasCoreTaskApplication ? WindowState.PRESENT : WindowState.UNKNOWN;
    }

    /**
     * ACCESSIBILITY only when connected with a state other than null or
     * "ACCESSIBILITY_UNAVAILABLE", otherwise CORE_TASKS.
     */
    public static String windowEvidence(Accessibility accessibility,
            String accessibilityState) {
        return accessibility == Accessibility.CONNECTED && accessibilityState != null
                && !accessibilityState.equals("ACCESSIBILITY_UNAVAILABLE")
                ? "ACCESSIBILITY" : "CORE_TASKS";
    }

    /**
     * Returns null for any error other than FRAME_NOT_READY, so callers must check for null.
     * Otherwise NONE gives NO_WINDOW with LAUNCH_APP_FIRST, UNKNOWN keeps FRAME_NOT_READY with
     * LAUNCH_APP_OR_WAIT, and a present window is split by frame age; every returned Hint is
     * retryable.
     */
    public static Hint frameNotReady(String error, Accessibility accessibility,
            String accessibilityState, String topTaskPackage, long frameAgeMs) {
        if (!FRAME_NOT_READY.equals(error)) return null;
        WindowState windowState = windowState(
                accessibility, accessibilityState, topTaskPackage);
        String windowEvidence =
                windowEvidence(accessibility, accessibilityState);
        if (windowState == WindowState.NONE) {
            return new Hint(NO_WINDOW, windowState, windowEvidence,
                    LAUNCH_APP_FIRST, true);
        }
        if (windowState == WindowState.UNKNOWN) {
            return new Hint(FRAME_NOT_READY, windowState, windowEvidence,
                    LAUNCH_APP_OR_WAIT, true);
        }
        // Example: a present window with frameAgeMs 12000 gives FRAME_STALLED and REPORT_TO_USER,
        // while 9999 or a negative age gives FRAME_PENDING and WAIT_AND_SEE_AGAIN.
        if (frameAgeMs >= 0L
                && frameAgeMs >= FRAME_PENDING_MS) {
            return new Hint(FRAME_STALLED, windowState, windowEvidence,
                    REPORT_TO_USER, true);
        }
        return new Hint(FRAME_PENDING, windowState, windowEvidence,
                WAIT_AND_SEE_AGAIN, true);
    }

    /**
     * Checks accessibility first, then request, target and consent evidence, returning the first
     * failing code. A missing target becomes ANCHOR_NO_WINDOW only for the exact state
     * "NO_WINDOWS"; every path returns a non-null code, including when all evidence is present.
     */
    public static String anchorUnavailable(Accessibility accessibility,
            String accessibilityState, boolean hasRequestEvidence,
            boolean hasTargetEvidence, boolean hasConsentEvidence) {
        if (accessibility == Accessibility.NOT_ENABLED) {
            return "ANCHOR_ACCESSIBILITY_NOT_ENABLED";
        }
        if (accessibility != Accessibility.CONNECTED) {
            return "ANCHOR_ACCESSIBILITY_NOT_CONNECTED";
        }
        if (!hasRequestEvidence) return "ANCHOR_REQUEST_EVIDENCE_REQUIRED";
        if (!hasTargetEvidence) {
            return "NO_WINDOWS".equals(accessibilityState)
                    ? "ANCHOR_NO_WINDOW"
                    : "ANCHOR_TARGET_EVIDENCE_UNAVAILABLE";
        }
        if (!hasConsentEvidence) return "ANCHOR_CONSENT_EVIDENCE_UNAVAILABLE";
        return "ANCHOR_TARGET_EVIDENCE_UNAVAILABLE";
    }

    /**
     * An enabled screen yields ASK_USER_TO_CLOSE whatever the stop reason; otherwise known stop
     * reasons map to their actions and null or unrecognised reasons fall back to CHECK_STATUS.
     */
    public static String statusNextAction(String stopReason, boolean enabled) {
        if (enabled) return ASK_USER_TO_CLOSE;
        if ("STALE_GENERATION".equals(stopReason)) {
            return ASK_USER_TO_CLOSE;
        }
        if ("VSCREEN_NOT_RUNNING".equals(stopReason)) {
            return CREATE_FIRST;
        }
        if ("VSCREEN_START_IN_PROGRESS".equals(stopReason)) {
            return WAIT_AND_SEE_AGAIN;
        }
        return CHECK_STATUS;
    }

    /**
     * Only "VSCREEN_GENERATION_CHANGED" yields SEE_AGAIN; null or any other conflict gives
     * CHECK_STATUS.
     */
    public static String identityNextAction(String conflict) {
        return "VSCREEN_GENERATION_CHANGED"
                .equals(conflict) ? SEE_AGAIN : CHECK_STATUS;
    }

    /**
     * Passes no snapshot, so the NO_UNIQUE_APPLICATION_WINDOW refinement is skipped and that state
     * yields SEE_AGAIN.
     */
    public static String semanticNextAction(Accessibility accessibility,
            String accessibilityState) {
        return semanticNextAction(accessibility, accessibilityState, null);
    }

    /**
     * DISPLAY_UNAVAILABLE is checked before accessibility, so it yields CHECK_STATUS even when
     * accessibility is off; window states are consulted only once connected.
     */
    public static String semanticNextAction(Accessibility accessibility,
            String accessibilityState,
            VirtualScreenWindowEvidence.Snapshot windowSnapshot) {
        if ("DISPLAY_UNAVAILABLE"
                .equals(accessibilityState)) return CHECK_STATUS;
        if (accessibility == Accessibility.NOT_ENABLED) return ENABLE_ACCESSIBILITY;
        if (accessibility != Accessibility.CONNECTED) {
            return WAIT_ACCESSIBILITY_RECONNECT;
        }
        if ("NO_WINDOWS"
                .equals(accessibilityState)) return LAUNCH_APP_FIRST;
        if ("ROOT_UNAVAILABLE"
                .equals(accessibilityState)) return WAIT_AND_SEE_AGAIN;
        // Example: zero application windows gives LAUNCH_APP_FIRST; some windows with ambiguous
        // set gives ASK_USER_TO_CLOSE_SPLIT_SCREEN; windows without ambiguity fall through to
        // SEE_AGAIN.
        if ("NO_UNIQUE_APPLICATION_WINDOW"
                .equals(accessibilityState) && windowSnapshot != null) {
            if (windowSnapshot.applicationWindows == 0) return LAUNCH_APP_FIRST;
            if (windowSnapshot.ambiguous) {
                return ASK_USER_TO_CLOSE_SPLIT_SCREEN;
            }
        }
        return SEE_AGAIN;
    }

    /**
     * Follows the order of semanticNextAction but returns a reason; any connected state other than
     * DISPLAY_UNAVAILABLE or NO_WINDOWS, null included, is reported as unreadable.
     */
    public static String semanticReason(Accessibility accessibility,
            String accessibilityState) {
        if ("DISPLAY_UNAVAILABLE"
                .equals(accessibilityState)) {
            return "VSCREEN_DISPLAY_UNAVAILABLE";
        }
        if (accessibility == Accessibility.NOT_ENABLED) {
            return "ACCESSIBILITY_NOT_ENABLED";
        }
        if (accessibility != Accessibility.CONNECTED) {
            return "ACCESSIBILITY_NOT_CONNECTED";
        }
        if ("NO_WINDOWS"
                .equals(accessibilityState)) return "VSCREEN_NO_WINDOW";
        return "VSCREEN_WINDOW_UNREADABLE";
    }

    /**
     * With a snapshot, NO_UNIQUE_APPLICATION_WINDOW is resolved before any accessibility check, to
     * VSCREEN_WINDOW_AMBIGUOUS when ambiguous and otherwise VSCREEN_NO_WINDOW; every other case
     * defers to the two-argument overload.
     */
    public static String semanticReason(Accessibility accessibility,
            String accessibilityState,
            VirtualScreenWindowEvidence.Snapshot windowSnapshot) {
        if ("NO_UNIQUE_APPLICATION_WINDOW"
                .equals(accessibilityState) && windowSnapshot != null) {
            return windowSnapshot.ambiguous
                    ? VSCREEN_WINDOW_AMBIGUOUS : NO_WINDOW;
        }
        return semanticReason(accessibility, accessibilityState);
    }
}
