/*
 * Describes a window on screen as window and content rectangles, an obscured flag, exclusion
 * rectangles and occluders, and answers geometric questions about where input may land.
 * containsTrajectory checks that both endpoints of a segment, padded by a radius, lie inside the
 * content and that the padded segment avoids every exclusion, using the crosses clip test.
 * hasUnexcludedArea subtracts each exclusion in turn from the part of the content inside a clip
 * rectangle and reports whether anything is left. Bounds are half-open: right and bottom are
 * exclusive, as contains and intersects treat them.
 */
package com.talverex.app.util;

import java.util.ArrayList;
import java.util.List;

public record ScreenWindowRegion(Bounds window, Bounds content, boolean obscured,
                                 List<Exclusion> exclusions, List<Occluder> occluders) {
    public ScreenWindowRegion {
        // List.copyOf stores unmodifiable copies, so later edits to the caller's lists do not
        // change the record; it throws NullPointerException for a null list or a null element.
        exclusions = List.copyOf(exclusions);
        occluders = List.copyOf(occluders);
    }

    public ScreenWindowRegion(Bounds window, Bounds content, boolean obscured) {
        this(window, content, obscured, List.of(), List.of());
    }

    public ScreenWindowRegion(Bounds window, Bounds content, boolean obscured,
                              List<Exclusion> exclusions) {
        this(window, content, obscured, exclusions, List.of());
    }

    /**
     * Window and content are the same rectangle from (0,0) to (width,height), with no exclusions
     * and not obscured.
     */
    public static ScreenWindowRegion full(int width, int height) {
        Bounds bounds = new Bounds(0, 0, width, height);
        return new ScreenWindowRegion(bounds, bounds, false);
    }

    /**
     * True only when the window is valid and the content is valid, fits the width by height screen
     * and lies entirely inside the window.
     */
    public boolean within(int width, int height) {
        return window != null && content != null && window.valid()
            && content.within(width, height)
            && content.left >= window.left && content.top >= window.top
            && content.right <= window.right && content.bottom <= window.bottom;
    }

    /**
     * With content right = 100 and radius 5, an endpoint x can be at most 94, because contains
     * requires x + radius < right.
     */
    public boolean containsTrajectory(int startX, int startY, int endX, int endY, int radius) {
        if (obscured || !content.contains(startX, startY, radius)
            || !content.contains(endX, endY, radius)) return false;
        for (Exclusion exclusion : exclusions) {
            if (crosses(exclusion.bounds, startX, startY, endX, endY, radius)) return false;
        }
        return true;
    }

    public boolean overlapsExclusion(Bounds bounds) {
        for (Exclusion exclusion : exclusions) {
            if (exclusion.bounds.intersects(bounds)) return true;
        }
        return false;
    }

    /// Whether at least one valid atomic pixel remains after every protected
    /// surface is subtracted.
    public boolean hasUnexcludedArea(Bounds clip) {
        // An obscured window, a null or invalid clip, or a clip that misses the content leaves no
        // free area.
        if (obscured || clip == null || !clip.valid() || !content.intersects(clip)) {
            return false;
        }
        // The starting fragment is the overlap of content and clip, which is valid because the
        // intersects check above passed.
        List<Bounds> free = new ArrayList<>();
        free.add(new Bounds(
            Math.max(content.left, clip.left), Math.max(content.top, clip.top),
            Math.min(content.right, clip.right), Math.min(content.bottom, clip.bottom)));
        // Each exclusion splits every fragment it overlaps into at most four pieces: full-width
        // bands above and below it, plus left and right pieces limited to the shared rows
        // midTop..midBottom so corners are not counted twice. Fragment (0,0,100,100) minus
        // (40,40,60,60) gives (0,0,100,40), (0,60,100,100), (0,40,40,60) and (60,40,100,60).
        for (Exclusion exclusion : exclusions) {
            List<Bounds> next = new ArrayList<>();
            for (Bounds fragment : free) {
                // An invalid exclusion never intersects, so it leaves the fragment unchanged.
                if (!fragment.intersects(exclusion.bounds)) {
                    next.add(fragment);
                    continue;
                }
                if (fragment.top < exclusion.bounds.top) {
                    next.add(new Bounds(
                        fragment.left, fragment.top, fragment.right, exclusion.bounds.top));
                }
                if (fragment.bottom > exclusion.bounds.bottom) {
                    next.add(new Bounds(
                        fragment.left, exclusion.bounds.bottom,
                        fragment.right, fragment.bottom));
                }
                int midTop = Math.max(fragment.top, exclusion.bounds.top);
                int midBottom = Math.min(fragment.bottom, exclusion.bounds.bottom);
                if (fragment.left < exclusion.bounds.left) {
                    next.add(new Bounds(
                        fragment.left, midTop, exclusion.bounds.left, midBottom));
                }
                if (fragment.right > exclusion.bounds.right) {
                    next.add(new Bounds(
                        exclusion.bounds.right, midTop, fragment.right, midBottom));
                }
            }
            // Once every fragment is covered, later exclusions cannot restore area, so the loop
            // stops early.
            if (next.isEmpty()) return false;
            free = next;
        }
        return !free.isEmpty();
    }

    // Liang-Barsky clip of the segment against the bounds grown by the radius.
    private static boolean crosses(Bounds bounds, int startX, int startY, int endX, int endY,
                                   int radius) {
        // Working in double avoids int overflow when subtracting coordinates far apart.
        double dx = endX - (double) startX, dy = endY - (double) startY;
        double[] p = {-dx, dx, -dy, dy};
        // Each p and q pair describes one edge of the rectangle grown by the radius (left, right,
        // top, bottom), and the segment is parameterised by t from 0 at start to 1 at end.
        double[] q = {startX - (double) bounds.left + radius,
            bounds.right - (double) startX + radius,
            startY - (double) bounds.top + radius,
            bounds.bottom - (double) startY + radius};
        double entering = 0, leaving = 1;
        for (int i = 0; i < 4; i++) {
            // A segment parallel to this edge is entirely outside it when q is negative, so it
            // cannot cross.
            if (p[i] == 0) {
                if (q[i] < 0) return false;
                continue;
            }
            double ratio = q[i] / p[i];
            // A negative p means the segment enters across this edge, which raises the earliest t;
            // a positive p means it leaves, which lowers the latest t. Segment (0,50) to (100,50)
            // against (40,40,60,60) with radius 0 gives entering 0.4 and leaving 0.6, so it
            // crosses.
            if (p[i] < 0) entering = Math.max(entering, ratio);
            else leaving = Math.min(leaving, ratio);
            if (entering > leaving) return false;
        }
        // A non-empty t range, including a single touching point where entering equals leaving,
        // counts as a crossing.
        return true;
    }

    public record Bounds(int left, int top, int right, int bottom) {
        public boolean valid() {
            return left < right && top < bottom;
        }

        public boolean within(int width, int height) {
            return valid() && left >= 0 && top >= 0 && right <= width && bottom <= height;
        }

        public boolean intersects(Bounds other) {
            return valid() && other.valid() && left < other.right && other.left < right
                && top < other.bottom && other.top < bottom;
        }

        /**
         * The long casts keep x + radius and y + radius from overflowing, and a negative radius
         * always fails.
         */
        public boolean contains(int x, int y, int radius) {
            return radius >= 0 && (long) x - radius >= left && (long) y - radius >= top
                && (long) x + radius < right && (long) y + radius < bottom;
        }
    }

    public record Exclusion(int windowId, long epoch, Bounds bounds) {
    }

    public record Occluder(int windowId, String kind, Bounds bounds) {
    }
}
