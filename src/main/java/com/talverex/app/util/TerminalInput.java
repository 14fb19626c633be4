/*
 * preparePaste turns raw clipboard text into a Paste: it rejects text over the cap, unifies line
 * endings, strips control characters and trailing newlines, and flags each change. Modifiers holds
 * Ctrl and Alt on/off state that only the toggles and clear change.
 */
package com.talverex.app.util;

/**
 * Small, framework-independent guards for terminal paste and extra-key
 * modifier input.
 */
public final class TerminalInput {
    /** Pastes longer than this are rejected. */
    public static final int MAX_PASTE_CHARS = 16 * 1024;

    private TerminalInput() {
    }

    public static Paste preparePaste(String raw) {
        if (raw == null) raw = "";
        // The length is checked in UTF-16 chars before any cleaning, so an over-long paste is
        // rejected even if stripping would shrink it; allowed() is then false.
        if (raw.length() > MAX_PASTE_CHARS) {
            return new Paste("", false, false, false, true);
        }
        // "\r\n" is replaced first so that a CRLF becomes one newline, not two.
        String normalized = raw.replace("\r\n", "\n").replace('\r', '\n');
        StringBuilder cleaned = new StringBuilder(normalized.length());
        int i = 0;
        boolean removedControls = false;
        while (i < normalized.length()) {
            int codePoint = normalized.codePointAt(i);
            i += Character.charCount(codePoint);
            boolean allowedWhitespace = codePoint == '\n' || codePoint == '\t';
            boolean control = (codePoint < 0x20 && !allowedWhitespace)
                    || (codePoint >= 0x7f && codePoint <= 0x9f);
            if (control) {
                removedControls = true;
                continue;
            }
            cleaned.appendCodePoint(codePoint);
        }
        // This is tested before trimming, so "ls\n" is marked multiline although its text becomes
        // "ls".
        boolean multiline = cleaned.indexOf("\n") >= 0;
        int end = cleaned.length();
        while (end > 0 && cleaned.charAt(end - 1) == '\n') end--;
        boolean trimmed = end != cleaned.length();
        return new Paste(cleaned.substring(0, end), multiline, removedControls, trimmed, false);
    }

    /**
     * A project id of zero or below never matches, nor does a null first host.
     */
    public static boolean sameTarget(String hostA, long projectA, long sessionA,
                                     String hostB, long projectB, long sessionB, boolean active) {
        return active && hostA != null && hostA.equals(hostB)
                && projectA > 0L && projectA == projectB
                && sessionA == sessionB;
    }

    public static final class Paste {
        public final String text;
        public final boolean multiline;
        public final boolean removedControls;
        public final boolean removedTrailingNewlines;
        public final boolean tooLong;

        private Paste(String text, boolean multiline, boolean removedControls,
                      boolean removedTrailingNewlines, boolean tooLong) {
            this.text = text;
            this.multiline = multiline;
            this.removedControls = removedControls;
            this.removedTrailingNewlines = removedTrailingNewlines;
            this.tooLong = tooLong;
        }

        /**
         * Also false when cleaning left nothing, as with "\n\n".
         */
        public boolean allowed() {
            return !tooLong && !text.isEmpty();
        }
    }

    public static final class Modifiers {
        private boolean control;
        private boolean alt;

        public boolean control() { return control; }
        public boolean alt() { return alt; }
        public void toggleControl() { control = !control; }
        public void toggleAlt() { alt = !alt; }
        public void clear() { control = false; alt = false; }
    }
}
