/*
 * Picks one focused or active window on display 0 from a stacked window list, then works out how
 * much of it is unobstructed. A caller first runs selection (or select) and, when the index is not
 * -1, passes that index and the same list to region. region reads the list at that index directly,
 * so -1 there throws. Windows stacked higher go into three groups: owned exclusions, edge
 * decorations that trim the capture box, and plain occluders that only mark it as occluded.
 * ownFallbackExclusion stands apart and supplies an exclusion for the caller's own dialog.
 */
package com.talverex.app.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects the interactive window on display 0 from the ordered window stack and
 * converts it into a capture region. Owned exclusions are taken only from windows
 * stacked above the selected one.
 */
public final class MainScreenWindowPolicy {
    /**
     * A candidate edge can sit up to this many pixels inside the selected window's matching edge
     * and still count as attached to it.
     */
    private static final int EDGE_TOLERANCE_PX = 2;
    /** A window attached to an edge counts as a decoration if its depth is at most a quarter of the selected window. */
    private static final int LOCAL_EDGE_DEPTH_DIVISOR = 4;
    /**
     * An edge strip qualifies as a decoration when it spans at least this share of the selected
     * window's edge length, e.g. 864 of 1080 px.
     */
    private static final int COMPLETE_EDGE_COVERAGE_PERCENT = 80;

    private MainScreenWindowPolicy() {}

    public record Window(
            int display,
            int id,
            int layer,
            Kind kind,
            boolean focused,
            boolean active,
            ScreenWindowRegion.Bounds bounds,
            ScreenWindowRegion.Exclusion ownedExclusion) {
        /**
         * Convenience form for windows with no owned exclusion; only such windows can be selected.
         */
        public Window(
                int display,
                int id,
                int layer,
                Kind kind,
                boolean focused,
                boolean active,
                ScreenWindowRegion.Bounds bounds) {
            this(display, id, layer, kind, focused, active, bounds, null);
        }
    }

    public enum Kind { APPLICATION, SYSTEM, INPUT_METHOD, UNSUPPORTED }

    /**
     * index is -1 with a failure code, or the chosen list position with "READABLE".
     */
    public record Selection(int index, String diagnostic) {}

    /**
     * Returns -1 whenever selection fails, and the diagnostic is dropped.
     */
    public static int select(List<Window> windows) {
        return selection(windows).index();
    }

    /** Selects one interactive window, retaining a diagnostic when none is selected. */
    public static Selection selection(List<Window> windows) {
        int candidate = -1;
        // Paired with the candidate < 0 test below, so a first eligible window at
        // Integer.MIN_VALUE is still taken.
        int ambiguousLayer = Integer.MIN_VALUE;
        boolean ambiguous = false;
        for (int i = 0; i < windows.size(); i++) {
            Window window = windows.get(i);
            // Eligible windows are focused or active and on display 0; input methods and windows
            // carrying an owned exclusion are never selected.
            if (window.display() != 0 || window.id() < 0
                    || (!window.focused() && !window.active())
                    || window.kind() == Kind.INPUT_METHOD
                    || window.ownedExclusion() != null) {
                continue;
            }
            // A strictly higher layer replaces the candidate and clears ambiguity, so layers 5, 5,
            // 7 pick index 2, while 3, 5, 5 end ambiguous.
            if (candidate < 0 || window.layer() > ambiguousLayer) {
                candidate = i;
                ambiguousLayer = window.layer();
                ambiguous = false;
            } else if (window.layer() == ambiguousLayer) {
                // Two eligible windows on the same top layer cannot be told apart.
                ambiguous = true;
            }
        }
        if (ambiguous) return new Selection(-1, "AMBIGUOUS_INTERACTIVE_WINDOWS");
        if (candidate < 0) return new Selection(-1, "NO_FOCUSED_OR_ACTIVE_WINDOW");
        Window selected = windows.get(candidate);
        // Kind is checked only after the choice is made, so an UNSUPPORTED top window fails the
        // whole selection instead of letting a lower window through.
        if (selected.kind() != Kind.APPLICATION && selected.kind() != Kind.SYSTEM) {
            return new Selection(-1, "UNSUPPORTED_INTERACTIVE_WINDOW");
        }
        return new Selection(candidate, "READABLE");
    }

    /**
     * Builds a fallback exclusion from the given bounds when none exists yet,
     * the own dialog is accepted and not blocked.
     */
    public static ScreenWindowRegion.Exclusion ownFallbackExclusion(
            boolean acceptOwnDialog,
            boolean lockTaskBlocksOwnedFrames,
            int displayId,
            ScreenWindowRegion.Bounds bounds,
            ScreenWindowRegion.Exclusion existing) {
        // A non-null existing exclusion is returned unchanged; otherwise the result stays null
        // unless the dialog is accepted, lock task does not block owned frames, and bounds are
        // present and valid.
        if (existing != null || !acceptOwnDialog
                || lockTaskBlocksOwnedFrames
                || bounds == null || !bounds.valid()) {
            return existing;
        }
        return new ScreenWindowRegion.Exclusion(displayId, 0L, bounds);
    }

    public static ScreenWindowRegion region(int selectedIndex, List<Window> windows) {
        Window selected = windows.get(selectedIndex);
        ScreenWindowRegion.Bounds full = selected.bounds();
        // With no usable bounds on the selected window, callers get no region at all.
        if (full == null || !full.valid()) return null;

        ArrayList<ScreenWindowRegion.Exclusion> excluded = new ArrayList<>();
        ArrayList<Window> edgeDecorations = new ArrayList<>();
        ArrayList<Window> sameDisplay = new ArrayList<>();
        for (Window other : windows) {
            // Only display-0 windows strictly above the selected layer that overlap its bounds can
            // affect the region; the selected window itself is skipped by id.
            if (other.display() != 0 || other.id() == selected.id()) continue;
            if (other.layer() <= selected.layer()) continue;
            ScreenWindowRegion.Bounds otherBounds = other.bounds();
            if (otherBounds == null || !otherBounds.valid() || degenerate(otherBounds)
                    || !full.intersects(otherBounds)) continue;
            // An owned exclusion counts only when it covers exactly the window's own bounds; on a
            // mismatch the window is treated as a decoration or an ordinary occluder instead.
            if (other.ownedExclusion() != null
                    && otherBounds.equals(other.ownedExclusion().bounds())) {
                excluded.add(other.ownedExclusion());
            } else if (other.kind() == Kind.INPUT_METHOD
                    // Input methods and unfocused SYSTEM windows use edge inference;
                    // everything else occludes directly.
                    || (other.kind() == Kind.SYSTEM && !other.focused() && !other.active())) {
                edgeDecorations.add(other);
            } else {
                sameDisplay.add(other);
            }
        }
        // The four sides start at the full bounds and only move inward as edge decorations are
        // applied.
        int left = full.left();
        int top = full.top();
        int right = full.right();
        int bottom = full.bottom();
        ArrayList<Window> edgeOccluders = new ArrayList<>();
        // Decorations are taken in stack order and each side keeps the deepest trim so far; e.g.
        // with full top 0, a 60 px top bar sets top to 60, and a later 40 px top bar changes
        // nothing and is not listed.
        for (Window other : edgeDecorations) {
            ScreenWindowRegion.Bounds candidate = other.bounds();
            Edge edge = bestEdge(candidate, full);
            // A decoration that is not attached to any qualifying edge is treated as a plain
            // occluder.
            if (edge == null) {
                sameDisplay.add(other);
                continue;
            }
            switch (edge) {
                case TOP -> {
                    if (candidate.bottom() > top) {
                        top = candidate.bottom();
                        edgeOccluders.add(other);
                    }
                }
                case BOTTOM -> {
                    if (candidate.top() < bottom) {
                        bottom = candidate.top();
                        edgeOccluders.add(other);
                    }
                }
                case LEFT -> {
                    if (candidate.right() > left) {
                        left = candidate.right();
                        edgeOccluders.add(other);
                    }
                }
                case RIGHT -> {
                    if (candidate.left() < right) {
                        right = candidate.left();
                        edgeOccluders.add(other);
                    }
                }
            }
        }
        // Opposing trims can cross, e.g. a top bar reaching 1200 and a bottom bar starting at 1100
        // in a 2000 px window.
        ScreenWindowRegion.Bounds available =
                new ScreenWindowRegion.Bounds(left, top, right, bottom);
        boolean occluded;
        ArrayList<ScreenWindowRegion.Occluder> occluders = new ArrayList<>();
        // If the trimmed box fails valid(), the full bounds are reported as occluded and only the
        // trimming decorations are listed; plain occluders are not checked in this branch.
        if (!available.valid()) {
            available = full;
            occluded = true;
            for (Window occluder : edgeOccluders) occluders.add(occluder(occluder));
        } else {
            occluded = false;
            // Only windows that still intersect the trimmed box count, so one lying wholly inside
            // a trimmed strip leaves the region unoccluded.
            for (Window occluder : sameDisplay) {
                if (!available.intersects(occluder.bounds())) continue;
                occluded = true;
                occluders.add(occluder(occluder));
            }
        }
        return new ScreenWindowRegion(full, available, occluded, excluded, occluders);
    }

    /**
     * True only when both width and height are at most 1 px; a 1 by 100 strip is not degenerate.
     */
    private static boolean degenerate(ScreenWindowRegion.Bounds bounds) {
        return bounds.right() - bounds.left() <= 1
                && bounds.bottom() - bounds.top() <= 1;
    }

    /**
     * The kind is passed on as its enum name.
     */
    private static ScreenWindowRegion.Occluder occluder(Window window) {
        return new ScreenWindowRegion.Occluder(
                window.id(), window.kind().name(), window.bounds());
    }

    /**
     * Example: a bar at 0,0,1080,60 over a window at 0,0,1080,2000 gets TOP depth 60 and covers
     * the full width. LEFT and RIGHT attach with depth 1080 but cover only 60 of 2000 px and fail
     * the depth test. BOTTOM does not attach, so TOP is returned.
     */
    private static Edge bestEdge(
            ScreenWindowRegion.Bounds candidate, ScreenWindowRegion.Bounds selected) {
        Edge selectedEdge = null;
        long bestDepth = Long.MAX_VALUE;
        // Among attached edges that qualify as decorations, the smallest depth wins;
        // ties keep the earlier edge.
        for (Edge edge : Edge.values()) {
            long depth = attachedDepth(edge, candidate, selected);
            if (depth < 0 || !edgeDecoration(edge, candidate, selected, depth)) continue;
            if (depth < bestDepth) {
                bestDepth = depth;
                selectedEdge = edge;
            }
        }
        return selectedEdge;
    }

    /**
     * Returns -1 when the candidate's outer edge is not within tolerance of the selected edge;
     * otherwise the depth is how far the candidate reaches inward from that edge, computed in
     * long.
     */
    private static long attachedDepth(
            Edge edge, ScreenWindowRegion.Bounds candidate, ScreenWindowRegion.Bounds selected) {
        return switch (edge) {
            case TOP -> candidate.top() <= selected.top() + EDGE_TOLERANCE_PX
                    ? (long) candidate.bottom() - selected.top() : -1L;
            case BOTTOM -> candidate.bottom() >= selected.bottom() - EDGE_TOLERANCE_PX
                    ? (long) selected.bottom() - candidate.top() : -1L;
            case LEFT -> candidate.left() <= selected.left() + EDGE_TOLERANCE_PX
                    ? (long) candidate.right() - selected.left() : -1L;
            case RIGHT -> candidate.right() >= selected.right() - EDGE_TOLERANCE_PX
                    ? (long) selected.right() - candidate.left() : -1L;
        };
    }

    /**
     * Overlap is measured along the edge, and selectedDepth is the selected window's size across
     * it; e.g. a keyboard at 0,1400,1080,2000 on a 1080 by 2000 window has BOTTOM depth 600 and
     * passes on full-width coverage alone.
     */
    private static boolean edgeDecoration(
            Edge edge,
            ScreenWindowRegion.Bounds candidate,
            ScreenWindowRegion.Bounds selected,
            long depth) {
        long overlap;
        long selectedExtent;
        long selectedDepth;
        switch (edge) {
            case TOP, BOTTOM -> {
                overlap = overlap(candidate.left(), candidate.right(), selected.left(), selected.right());
                selectedExtent = (long) selected.right() - selected.left();
                selectedDepth = (long) selected.bottom() - selected.top();
            }
            default -> {
                overlap = overlap(candidate.top(), candidate.bottom(), selected.top(), selected.bottom());
                selectedExtent = (long) selected.bottom() - selected.top();
                selectedDepth = (long) selected.right() - selected.left();
            }
        }
        return overlap * 100L >= selectedExtent * COMPLETE_EDGE_COVERAGE_PERCENT
                || depth * LOCAL_EDGE_DEPTH_DIVISOR <= selectedDepth;
    }

    /**
     * Length shared by the two ranges, clamped to 0 when they do not meet, with the subtraction
     * done in long.
     */
    private static long overlap(int aStart, int aEnd, int bStart, int bEnd) {
        return Math.max(0L, (long) Math.min(aEnd, bEnd) - Math.max(aStart, bStart));
    }

    /**
     * Declaration order sets the tie-break in bestEdge: TOP, then BOTTOM, then LEFT, then RIGHT.
     */
    private enum Edge { TOP, BOTTOM, LEFT, RIGHT }
}
