package com.talverex.app.util;

/**
 * Pure responsive geometry for the shared bottom-sheet source.
 *
 * <ul>
 *   <li>{@link Mode#BOTTOM}: narrow windows; 90% of the height below the top inset.</li>
 *   <li>{@link Mode#CENTER}: wide windows; capped centered panel.</li>
 *   <li>{@link Mode#SIDE}: large size in a short, wide window; bounded side column.</li>
 *   <li>{@link Mode#COMPACT}: other short windows.</li>
 * </ul>
 */
public final class SheetGeometry {
    private SheetGeometry() {}

    public enum Mode { BOTTOM, CENTER, COMPACT, SIDE }
    public enum Size { S, M, L }

    public static final int WIDE_MIN_WIDTH = 600;
    public static final int EXPANDED_MIN_WIDTH = 840;
    public static final int TALL_MIN_HEIGHT = 480;
    public static final int DIALOG_WINDOW_INSET = 24;

    /** Share of the height below the top inset used by {@link #bottomDrawerMaxHeight}. */
    public static final float BOTTOM_DRAWER_HEIGHT_RATIO = 0.72f;

    public static Mode mode(int windowWidth, int windowHeight, Size size) {
        // Short height is checked first. A height of zero or less skips this branch and falls
        // through to the width rules. Example: 700x400 with L gives SIDE, and with M gives
        // COMPACT.
        if (windowHeight > 0 && windowHeight < TALL_MIN_HEIGHT) {
            return size == Size.L && windowWidth >= WIDE_MIN_WIDTH ? Mode.SIDE : Mode.COMPACT;
        }
        if (windowWidth < WIDE_MIN_WIDTH) return Mode.BOTTOM;
        return Mode.CENTER;
    }

    /** @return the panel width for the mode, never negative. */
    public static int width(Mode mode, Size size, int windowWidth) {
        int available = Math.max(0, windowWidth);
        return switch (mode) {
            case BOTTOM -> available;
            // S is 400, M is 480, and L is 720 from a width of 840 up, otherwise 640. The result
            // is capped at the window width minus 48; at 700 wide, L gives min(640, 652) = 640.
            case CENTER -> clamp(size == Size.S ? 400 : size == Size.L
                    ? (available >= EXPANDED_MIN_WIDTH ? 720 : 640) : 480, available - 48);
            case SIDE -> clamp(680, available - 48);
            // This branch covers COMPACT: M is 480, S and L are 400, capped at the width minus 32.
            default -> clamp(size == Size.M ? 480 : 400, available - 32);
        };
    }

    public static int maxHeight(Mode mode, int availableHeight, int topInset) {
        int available = Math.max(0, availableHeight);
        return switch (mode) {
            // Example: height 1000 with a top inset of 100 gives round(900 * 0.90) = 810.
            case BOTTOM -> Math.max(0, Math.round((available - Math.max(0, topInset)) * 0.90f));
            case CENTER -> Math.max(0, Math.min(available - 80, 800));
            // SIDE and COMPACT keep 24 below the available height.
            default -> Math.max(0, available - 24);
        };
    }

    /** 72% of the height left below the top inset. */
    public static int bottomDrawerMaxHeight(int availableHeight, int topInset) {
        // Example: height 1000 with a top inset of 100 gives round(900 * 0.72) = 648.
        return Math.max(0, Math.round((Math.max(0, availableHeight) - Math.max(0, topInset))
                * BOTTOM_DRAWER_HEIGHT_RATIO));
    }

    /** The side column receives 36% of the available width. */
    public static int sideColumnWidth(int availableWidth) {
        return Math.round(Math.max(0, availableWidth) * 0.36f);
    }

    /** Footer actions share one row only for exactly two actions outside the side mode. */
    public static boolean footerInRow(Mode mode, int actionCount) {
        return mode != Mode.SIDE && actionCount == 2;
    }

    public static int dialogWindowWidth(int availableWindowWidth, boolean modal) {
        // A modal dialog wants 512 + 48 = 560, a non-modal one 400 + 48 = 448, and both shrink to
        // the available width.
        int normal = (modal ? 512 : 400) + DIALOG_WINDOW_INSET * 2;
        return Math.max(0, Math.min(normal, Math.max(0, availableWindowWidth)));
    }

    private static int clamp(int preferred, int available) {
        return Math.max(0, Math.min(preferred, available));
    }
}
