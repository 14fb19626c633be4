package com.talverex.app.util;

/** Split summary → {@code [preview, full]}. */
public final class SummaryText {
    private SummaryText() {}

    /** What the preview shows; {@code hasMore} is set exactly when a shorter preview exists, so the toggle
     * shows only when there is something to reveal. */
    public static final class Split {
        public final String summary;
        public final String full;
        public final boolean hasMore;

        Split(String summary, String full, boolean hasMore) {
            this.summary = summary;
            this.full = full;
            this.hasMore = hasMore;
        }
    }

    /** Splits at the end of the first sentence ({@code 。！？؟}, a line break, or {@code . ! ?} followed by
     * whitespace); otherwise, or when a part would be empty, returns the whole text with
     * {@code hasMore == false}. */
    public static Split split(String summary) {
        // Null reads as empty; trimming first keeps leading or trailing whitespace from producing
        // a break or an empty part.
        String text = summary == null ? "" : summary.trim();
        int end = firstSentenceEnd(text);
        if (end < 0 || end >= text.length()) {
            // No sentence break, or it falls at the very end of the text.
            return new Split(text, text, false);
        }
        String head = text.substring(0, end).trim();
        // For a line break, end points at the break itself, so it starts the tail and this trim
        // drops it.
        String tail = text.substring(end).trim();
        if (head.isEmpty() || tail.isEmpty()) {
            return new Split(text, text, false);
        }
        return new Split(head, text, true);
    }

    /** Index of the first sentence end: a line break itself, just past {@code 。！？؟} always, or just past
     * {@code . ! ?} when followed by whitespace; closing quotes/brackets right after the mark stay in the
     * sentence. Returns -1 when there is none. */
    static int firstSentenceEnd(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Returning the break's own index, not past it, leaves the newline out of the preview.
            if (c == '\n') return i;
            // Full-width marks need no following space, as CJK text is written without spaces.
            if (c == '\u3002' || c == '\uff01' || c == '\uff1f' || c == '\u061f') return closeQuotes(text, i + 1);
            // Requiring whitespace after the mark keeps "3.5" unsplit, and a mark as the last
            // character never splits.
            if ((c == '.' || c == '!' || c == '?')
                    && i + 1 < text.length()
                    && Character.isWhitespace(text.charAt(i + 1))) return closeQuotes(text, i + 1);
        }
        return -1;
    }

    private static int closeQuotes(String text, int i) {
        // Closers only extend the end after a full-width mark: after . ! ? the next character is
        // whitespace, so i comes back unchanged.
        final String closers = "\u300d\u300f\uff09)\"\u201d\u2019";
        while (i < text.length() && closers.indexOf(text.charAt(i)) >= 0) i++;
        return i;
    }
}
