/*
 * Ranks the outcome of a vscreen input sequence; after() merges the first action's result with the
 * rest, spreading UNKNOWN and turning an accepted start followed by a rejection into UNKNOWN.
 */
package com.talverex.app.util;

/** Ordered result for a multi-action vscreen input sequence. */
public enum VirtualScreenInputResult {
    REJECTED,
    ACCEPTED,
    UNKNOWN;

    public static VirtualScreenInputResult after(VirtualScreenInputResult first,
            VirtualScreenInputResult remaining) {
        if (first == UNKNOWN || remaining == UNKNOWN) return UNKNOWN;
        if (first == ACCEPTED && remaining == REJECTED) return UNKNOWN;
        return remaining;
    }

    public boolean accepted() {
        return this == ACCEPTED;
    }
}
