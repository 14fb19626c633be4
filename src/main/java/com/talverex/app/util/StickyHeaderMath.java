package com.talverex.app.util;

/** Pure layout math for the scroll-synced grouped-header pin. */
public final class StickyHeaderMath {

    private StickyHeaderMath() {}

    /**
     * Which group should own the pinned header: the last group whose top, shifted by {@code extra[i]}
     * (0 when {@code extra} is null or too short), has been reached by {@code scrollY}, provided its own top
     * is at or above {@code scrollY}. Returns -1 when no group qualifies.
     */
    public static int activeGroup(int scrollY, int[] tops, int[] extra) {
        if (tops == null || tops.length == 0) return -1;
        int active = -1;
        for (int i = 0; i < tops.length; i++) {
            int e = (extra != null && i < extra.length) ? extra[i] : 0;
            // Assumes tops ascending; the first group not reached ends the scan, so later groups
            // are never checked.
            // A group leads while its own (non-shifted) top is at or above the viewport top.
            if (scrollY + e >= tops[i]) { if (scrollY >= tops[i]) active = i; }
            else break;
        }
        return active;
    }

    /**
     * Pinned-header Y offset within its group: it follows the scroll past {@code top}, but stops where the
     * header's bottom meets {@code next}, the top of the following group.
     */
    public static int offset(int scrollY, int top, int height, int next) {
        if (height <= 0) return 0;
        int scrolled = scrollY - top;
        if (scrolled <= 0) return 0;
        // The cap keeps the header inside its group. E.g. top 100, height 40, next 300, scrollY
        // 350 gives min(250, 160) = 160; max(0, …) holds it at 0 when the group is shorter than
        // the header.
        return Math.min(scrolled, Math.max(0, next - top - height));
    }
}
