package com.talverex.app.util;

import java.util.List;

/**
 * Foreground-window policy for a software virtual display.
 *
 * Among application windows on the display, a focused window beats an active
 * one, which beats the rest; the highest layer breaks ties within a rank. An
 * exact tie on rank and layer leaves the selection ambiguous.
 */
public final class VirtualScreenWindowPolicy {
    public static final int TYPE_OTHER = 0;
    public static final int TYPE_APPLICATION = 1;
    public static final int TYPE_INPUT_METHOD = 2;
    public static final int TYPE_SYSTEM = 3;
    public static final int TYPE_ACCESSIBILITY_OVERLAY = 4;

    public static final class Window {
        public final int display;
        public final int id;
        public final int type;
        public final int layer;
        /** True when the window type is TYPE_APPLICATION. */
        public final boolean application;
        public final boolean focused;
        public final boolean active;

        public Window(int display, int id, int layer, boolean application,
                      boolean focused, boolean active) {
            // Non-application windows get TYPE_OTHER here, so they count toward none of the type
            // totals.
            this(display, id, application ? TYPE_APPLICATION : TYPE_OTHER, layer,
                focused, active);
        }

        public Window(int display, int id, int type, int layer,
                      boolean focused, boolean active) {
            this.display = display;
            this.id = id;
            this.type = type;
            this.layer = layer;
            this.application = type == TYPE_APPLICATION;
            this.focused = focused;
            this.active = active;
        }
    }

    public static final class Selection {
        public final int index;
        public final boolean ambiguous;
        public final int applicationWindows;
        public final int inputMethodWindows;
        public final int systemWindows;
        public final int focusedWindowId;
        public final int activeWindowId;

        Selection(int index, boolean ambiguous, int applicationWindows,
                  int inputMethodWindows, int systemWindows, int focusedWindowId,
                  int activeWindowId) {
            this.index = index;
            this.ambiguous = ambiguous;
            this.applicationWindows = applicationWindows;
            this.inputMethodWindows = inputMethodWindows;
            this.systemWindows = systemWindows;
            this.focusedWindowId = focusedWindowId;
            this.activeWindowId = activeWindowId;
        }
    }

    private VirtualScreenWindowPolicy() {}

    /** Index is -1 when no application window exists or the best ones tie on rank and layer. */
    public static Selection selectDetailed(int display, List<Window> windows) {
        int best = -1;
        int bestRank = -1;
        int bestLayer = Integer.MIN_VALUE;
        boolean ambiguous = false;
        int applications = 0;
        int inputs = 0;
        int systems = 0;
        int focusedId = -1;
        int activeId = -1;
        for (int i = 0; i < windows.size(); i++) {
            Window w = windows.get(i);
            // Windows on another display or with a negative id are skipped for counts, focus and
            // active ids, and selection alike.
            if (w.display != display || w.id < 0) continue;
            switch (w.type) {
                case TYPE_APPLICATION:
                    applications++;
                    break;
                case TYPE_INPUT_METHOD:
                    inputs++;
                    break;
                case TYPE_SYSTEM:
                    systems++;
                    break;
                default:
                    break;
            }
            // The first focused or active window in list order is reported, whatever its type. The
            // id stays -1 when there is none.
            if (w.focused && focusedId < 0) focusedId = w.id;
            if (w.active && activeId < 0) activeId = w.id;
            // Only application windows compete. Overlay and other types are neither counted nor
            // selectable.
            if (!w.application) continue;
            int rank = rank(w.focused, w.active);
            // A later window must strictly beat the rank, or the layer at equal rank, to replace
            // the best. Doing so clears any earlier tie.
            if (best < 0 || rank > bestRank || (rank == bestRank && w.layer > bestLayer)) {
                best = i;
                bestRank = rank;
                bestLayer = w.layer;
                ambiguous = false;
            } else if (rank == bestRank && w.layer == bestLayer) {
                ambiguous = true;
            }
        }
        // The ambiguous flag stays set, which tells a tie apart from having no application window.
        if (ambiguous) best = -1;
        return new Selection(best, ambiguous, applications, inputs, systems,
            focusedId, activeId);
    }

    /** Returns the selected window index, or -1 if no unambiguous target exists. */
    public static int select(int display, List<Window> windows) {
        return selectDetailed(display, windows).index;
    }

    /** True when a positive display and a non-empty package both match the actual ones. */
    public static boolean approved(int display, String pkg,
                                   int actualDisplay, String actualPkg) {
        // Display 0 and negative displays are never approved, and a null actual package fails the
        // equals.
        return display > 0 && display == actualDisplay && pkg != null
            && !pkg.isEmpty() && pkg.equals(actualPkg);
    }

    public static int rank(boolean focused, boolean active) {
        // Focused wins even when active is also set, so focused and active together rank 2, the
        // same as focused alone.
        return focused ? 2 : (active ? 1 : 0);
    }
}
