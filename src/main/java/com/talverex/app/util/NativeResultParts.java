package com.talverex.app.util;

/** Small result text projection helpers without Android dependencies. */
public final class NativeResultParts {
    private NativeResultParts() {}

    /** Return the complete "count 项 · status" meta line. */
    public static String meta(long itemCount, String status) {
        // A null status leaves the text after the separator empty.
        return UiText.format("%s 项 · %s", itemCount, status == null ? "" : status);
    }

    /** Join both trimmed parts on separate lines, skipping an empty part. */
    public static String problems(String warnings, String errors) {
        String first = warnings == null ? "" : warnings.trim();
        String second = errors == null ? "" : errors.trim();
        // Whitespace-only parts count as empty. If both are empty the result is "".
        if (first.isEmpty()) return second;
        if (second.isEmpty()) return first;
        return first + "\n" + second;
    }
}
