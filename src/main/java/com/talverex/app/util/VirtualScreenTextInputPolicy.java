package com.talverex.app.util;

/**
 * Text-input admission policy for the software virtual screen.
 *
 * A focused password field is blocked. When no accessibility service is
 * available, input is allowed as an unverified fallback. When a non-password
 * focus cannot be proven, the action is blocked as a retryable state that must
 * be observed again.
 */
public final class VirtualScreenTextInputPolicy {
    public static final String CODE_PASSWORD = "PASSWORD_INPUT_UNAVAILABLE";
    public static final String CODE_UNVERIFIED = "PASSWORD_FOCUS_UNVERIFIED";

    public enum FocusEvidence {
        PASSWORD_FOCUSED,
        SAFE_FOCUS,
        FOCUS_UNREADABLE,
        ACCESSIBILITY_UNAVAILABLE
    }

    public enum Decision {
        ALLOW,
        /** Returned only for ACCESSIBILITY_UNAVAILABLE evidence. */
        ALLOW_UNVERIFIED,
        BLOCK_PASSWORD,
        BLOCK_UNVERIFIED
    }

    private VirtualScreenTextInputPolicy() {}

    public static Decision decide(FocusEvidence evidence) {
        // Null evidence is handled like unreadable focus, so a missing reading blocks as retryable
        // instead of allowing input.
        if (evidence == null) return Decision.BLOCK_UNVERIFIED;
        switch (evidence) {
            case PASSWORD_FOCUSED:
                return Decision.BLOCK_PASSWORD;
            case SAFE_FOCUS:
                return Decision.ALLOW;
            case ACCESSIBILITY_UNAVAILABLE:
                return Decision.ALLOW_UNVERIFIED;
            case FOCUS_UNREADABLE:
            // Any constant without its own case also blocks as unverified.
            default:
                return Decision.BLOCK_UNVERIFIED;
        }
    }

    public static String code(Decision decision) {
        if (decision == Decision.BLOCK_PASSWORD) return CODE_PASSWORD;
        if (decision == Decision.BLOCK_UNVERIFIED) return CODE_UNVERIFIED;
        // ALLOW, ALLOW_UNVERIFIED and a null decision carry no code and give the empty string.
        return "";
    }

    public static String nextAction(Decision decision) {
        if (decision == Decision.BLOCK_PASSWORD) {
            return "REPORT_TO_USER";
        }
        if (decision == Decision.BLOCK_UNVERIFIED) {
            return "SEE_AGAIN";
        }
        return "";
    }

    /**
     * Only the unverified block is retried; a password block goes to the user instead.
     */
    public static boolean retryable(Decision decision) {
        return decision == Decision.BLOCK_UNVERIFIED;
    }

    public static String evidenceName(FocusEvidence evidence) {
        // Null is reported as FOCUS_UNREADABLE, matching how decide treats it.
        return evidence == null ? "FOCUS_UNREADABLE" : evidence.name();
    }
}
