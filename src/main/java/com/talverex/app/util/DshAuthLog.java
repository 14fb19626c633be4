package com.talverex.app.util;

/** Redacts DSH auth-command logs across arbitrary stream chunk boundaries.
 *  Newline is the only complete-line flush point. A very long newline-free line
 *  is bounded instead of accumulating forever; after the bound is crossed, the rest
 *  of that incomplete line is consumed but never becomes text. */
public final class DshAuthLog {
    private final StringBuilder pending = new StringBuilder();
    private boolean discarded;

    public String append(String chunk) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < chunk.length(); i++) {
            char c = chunk.charAt(i);
            if (c == '\n') {
                // A discarded line still yields a placeholder and its newline, so output line
                // boundaries stay aligned.
                out.append(discarded
                        ? UiText.text("[已略过超长输出]")
                        : DshAuthUrl.redact(pending.toString()));
                out.append('\n');
                pending.setLength(0);
                discarded = false;
            } else if (!discarded) {
                pending.append(c);
                // A line is discarded once it passes 65536 characters, that is, when the 65537th
                // character arrives.
                if (pending.length() > 65536) {
                    // Keep no prefix of a line whose redaction cannot be proven.
                    // Complete output lines still stream; an overlong line
                    // cannot grow memory without limit.
                    pending.setLength(0);
                    discarded = true;
                }
            }
        }
        return out.toString();
    }

    public String finish() {
        // This always emits a newline, even with nothing pending, and resets state for reuse.
        return append("\n");
    }
}
