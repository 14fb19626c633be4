package com.talverex.app.util;

/** Picks and sizes the surface of an info hint from the window size; all values in dp. */
public final class InfoSurfacePolicy {
    public enum Kind { POPOVER, SHEET, DIALOG, COMPACT_DIALOG }

    /** Wide windows get popovers and dialogs instead of bottom sheets. */
    static final int WIDE_DP = 600;
    /** Below this height a dialog drops its extra spacing. */
    static final int SHORT_DP = 480;
    static final int EDGE_DP = 12;
    static final int GAP_DP = 8;
    /** Keeps the caret clear of the card's rounded corners. */
    static final int CARET_INSET_DP = 20;

    private InfoSurfacePolicy() {}

    public static Kind kind(int widthDp, int heightDp, boolean anchored) {
        if (heightDp < SHORT_DP) return Kind.COMPACT_DIALOG;
        if (widthDp >= WIDE_DP) return anchored ? Kind.POPOVER : Kind.DIALOG;
        return Kind.SHEET;
    }

    public static int width(Kind kind, int widthDp) {
        switch (kind) {
            case POPOVER: return Math.max(0, Math.min(360, widthDp - 2 * EDGE_DP));
            case SHEET: return Math.min(640, widthDp);
            default: return Math.max(0, Math.min(kind == Kind.DIALOG ? 480 : 560, widthDp - 48));
        }
    }

    public static int maxHeight(Kind kind, int heightDp) {
        switch (kind) {
            case POPOVER: return heightDp * 3 / 5;
            case SHEET: return heightDp * 17 / 20;
            case DIALOG: return heightDp * 4 / 5;
            default: return Math.max(0, heightDp - 2 * EDGE_DP);
        }
    }

    /** Where a popover card goes relative to the frame's top-left corner. */
    public static final class Placement {
        public final int left;
        public final int top;
        public final int maxHeight;
        /** Caret centre, from the card's left edge. */
        public final int caretX;
        public final boolean below;

        Placement(int left, int top, int maxHeight, int caretX, boolean below) {
            this.left = left;
            this.top = top;
            this.maxHeight = maxHeight;
            this.caretX = caretX;
            this.below = below;
        }
    }

    /** Below the icon when the content fits there or there is more room below than above. */
    public static Placement place(int frameW, int frameH, int iconL, int iconT, int iconR,
            int iconB, int cardW, int contentH) {
        int roomBelow = Math.max(0, frameH - iconB - GAP_DP - EDGE_DP);
        int roomAbove = Math.max(0, iconT - GAP_DP - EDGE_DP);
        boolean below = contentH <= roomBelow || roomBelow >= roomAbove;
        int cap = Math.min(maxHeight(Kind.POPOVER, frameH), below ? roomBelow : roomAbove);
        int height = Math.min(contentH, cap);
        int top = below ? iconB + GAP_DP : iconT - GAP_DP - height;
        int centre = (iconL + iconR) / 2;
        int left = Math.max(EDGE_DP, Math.min(centre - cardW / 2, frameW - EDGE_DP - cardW));
        if (cardW > frameW - 2 * EDGE_DP) left = Math.max(0, (frameW - cardW) / 2);
        int caretX = centre - left;
        if (cardW >= 2 * CARET_INSET_DP) {
            caretX = Math.max(CARET_INSET_DP, Math.min(caretX, cardW - CARET_INSET_DP));
        }
        return new Placement(left, top, cap, caretX, below);
    }
}
