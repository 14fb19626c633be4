package com.talverex.app.util;

/** Adaptive terminal geometry and back-navigation rules. */
public final class TerminalWorkspacePolicy {
    private static final int INLINE_MIN_WIDTH_DP = 840;
    private static final int TERMINAL_MIN_WIDTH_DP = 480;
    private static final int DRAWER_MAX_WIDTH_DP = 336;
    private static final int COMPACT_HEIGHT_DP = 560;
    private static final int LANDSCAPE_COMPACT_HEIGHT_DP = 1000;
    private static final int NARROW_ACTIONS_MAX_WIDTH_DP = 240;

    public enum Back { DISMISS_PANEL, LEAVE_SELECTION, HIDE_IME, LEAVE_PAGE }

    private TerminalWorkspacePolicy() {}

    /** The first visible overlay wins; leaving the page is the fallback. */
    public static Back back(boolean panelOpen, boolean selectionActive, boolean imeVisible) {
        // Checks run from the topmost overlay down, so reordering them changes which layer Back
        // closes first.
        if (panelOpen) return Back.DISMISS_PANEL;
        if (selectionActive) return Back.LEAVE_SELECTION;
        if (imeVisible) return Back.HIDE_IME;
        return Back.LEAVE_PAGE;
    }

    /** Host and session identity prevents ephemeral state from reappearing on the wrong target. */
    public static boolean restoreSelection(String savedHostId, String currentHostId,
                                           long sessionId, boolean hostPageVisible) {
        // Session ids of zero or below never restore, even when the host matches.
        return savedHostId != null && savedHostId.equals(currentHostId)
                && sessionId > 0L && hostPageVisible;
    }

    public static boolean canInline(int widthDp) {
        // At 840dp the inline column takes 240dp, which leaves 600dp for the terminal, so inlining
        // is allowed.
        return widthDp >= INLINE_MIN_WIDTH_DP
                && widthDp - inlineWidth(widthDp) >= TERMINAL_MIN_WIDTH_DP;
    }

    public static int inlineWidth(int widthDp) {
        // A quarter of the width, kept within 240 to 296dp. For example, 1000dp gives 250 and
        // 1400dp gives 296.
        return Math.max(240, Math.min(296, Math.round(widthDp * 0.25f)));
    }

    public static int drawerWidth(int containerWidth, int desiredDrawerWidth, int minimumTerminalWidth) {
        // A zero or negative container returns the desired width unclamped.
        if (containerWidth <= 0) return desiredDrawerWidth;
        // The terminal reserve never exceeds a quarter of the container. A 400 container with a
        // 480 minimum reserves only 100, so the drawer is capped at 300.
        int terminalReserve = Math.min(Math.max(0, minimumTerminalWidth), containerWidth / 4);
        // The drawer is never narrower than 1, even when the reserve leaves nothing.
        return Math.min(desiredDrawerWidth, Math.max(1, containerWidth - terminalReserve));
    }

    public static boolean compactHeight(int availableHeightDp) {
        return compactHeight(availableHeightDp, 1f);
    }

    public static boolean compactHeight(int availableHeightDp, float fontScale) {
        return availableHeightDp < COMPACT_HEIGHT_DP * readableScale(fontScale);
    }

    private static final int DENSE_FOOTER_HEIGHT_DP = 480;
    public static boolean denseFooter(int availableHeightDp) {
        return denseFooter(availableHeightDp, 1f);
    }

    public static boolean denseFooter(int availableHeightDp, float fontScale) {
        return availableHeightDp < DENSE_FOOTER_HEIGHT_DP * readableScale(fontScale);
    }

    /** Footer columns that fit the available width; at most three when {@code wide}, otherwise two. */
    public static int footerColumns(int availableWidthDp, float fontScale, boolean wide) {
        int columnWidthDp = (int) Math.ceil(96 * readableScale(fontScale)) + 6;
        // At scale 1 a column needs 102dp. From 340dp, 16dp is removed, and 324 / 102 gives 3
        // columns (2 when not wide). The result is at least 1.
        return Math.max(1, Math.min(wide ? 3 : 2, Math.max(0, availableWidthDp - 16) / columnWidthDp));
    }

    public static boolean stackSessionDetails(int sidebarWidthDp, float fontScale) {
        return sidebarWidthDp < 320 * readableScale(fontScale);
    }

    /** True when the height left after {@code scrollOffsetDp} is smaller than {@code viewportHeightDp}. */
    public static boolean scrollWholeSidebar(int contentHeightDp, int scrollOffsetDp,
                                             int viewportHeightDp) {
        // An empty sidebar never scrolls as a whole. A negative offset counts as 0 and the
        // viewport as at least 1.
        return contentHeightDp > 0
                && (long) contentHeightDp - Math.max(0, scrollOffsetDp)
                < Math.max(1, viewportHeightDp);
    }

    /** A live PTY needs enough height for the emulator rather than a card-sized viewport. */
    public static int minimumSessionHeight(float fontScale) {
        return (int) Math.ceil(112 * readableScale(fontScale));
    }

    private static float readableScale(float fontScale) {
        // Font scale can only raise these thresholds: values up to 1, NaN and infinite values all
        // act as 1.
        return Float.isFinite(fontScale) && fontScale > 1f ? fontScale : 1f;
    }

    // ---- Floating split-handle geometry ----

    /** Clamps to {@code [0, 1]}; a non-finite value falls back to the default resting position 0.6. */
    public static float fraction(float fraction) {
        return Float.isFinite(fraction) ? Math.max(0f, Math.min(1f, fraction)) : 0.6f;
    }

    /** Vertical top for the draggable float handle. `clearBottomDp` reserves the region below
 the handle. The horizontal position is resolved by {@link #ballX}. */
    public static int ballY(int drawerHeightDp, int sizeDp, int marginDp, int clearBottomDp,
                            float fraction) {
        int travel = drawerHeightDp - sizeDp;
        // The margin is reduced when the drawer is barely taller than the handle.
        int margin = Math.min(marginDp, Math.max(0, travel));
        int bottomClearanceDp = Math.max(0, clearBottomDp);
        int maxY = travel - marginDp - bottomClearanceDp;
        int lo = margin;
        // hi never drops below lo, so the handle stays at the top margin when clearance eats the
        // whole travel.
        int hi = Math.max(lo, maxY);
        // With drawer 600, size 48, margin 16, clearance 100 and fraction 0.6: travel is 552, hi
        // is 436, and the top is 16 + round(420 × 0.6) = 268.
        return lo + Math.round((hi - lo) * fraction(fraction));
    }

    /** The floating control is a vertical edge tab; its side follows the drawer. */
    public static int ballX(int drawerWidthDp, int sizeDp, int marginDp, boolean opensOnRight) {
        int travel = drawerWidthDp - sizeDp;
        int margin = Math.min(marginDp, Math.max(0, travel));
        // On the right side the handle sits a margin in from the far edge but never left of the
        // near margin.
        return opensOnRight ? Math.max(margin, travel - marginDp) : margin;
    }

    private static final int NARROW_WINDOW_MAX_WIDTH_DP = 600;
    private static final int NARROW_DRAWER_MAX_WIDTH_DP = 224;
    /** Responsive width cap for the terminal sidebar drawer.

 Windows both narrower and shorter than 600dp get the 224dp cap;
 all others keep the 336dp cap. */
    public static int drawerMaxWidth(int windowWidthDp, int windowHeightDp) {
        return windowWidthDp < NARROW_WINDOW_MAX_WIDTH_DP
                && windowHeightDp < NARROW_WINDOW_MAX_WIDTH_DP
                ? NARROW_DRAWER_MAX_WIDTH_DP
                : DRAWER_MAX_WIDTH_DP;
    }

    /** Toolbar actions are reduced below a 240dp available width. */
    public static boolean narrowActions(int availableWidthDp) { return availableWidthDp < NARROW_ACTIONS_MAX_WIDTH_DP; }

    /** A landscape window shorter than 1000dp counts as a short landscape viewport. */
    public static boolean shortLandscape(int windowWidthDp, int windowHeightDp) {
        // A square window is not landscape.
        return windowWidthDp > windowHeightDp
                && windowHeightDp < LANDSCAPE_COMPACT_HEIGHT_DP;
    }

}
