package com.talverex.app.control;

import com.talverex.app.util.ScreenWindowRegion;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks the overlay windows published by each owner. Cropped metadata can prove ownership only by the exact
 * published id and a rectangle that entirely contains the published overlay rectangle.
 */
public final class OwnedScreenOverlay {
    private record Entry(int id, ScreenWindowRegion.Bounds bounds, boolean expanded, long epoch) {}

    private static final Map<String, Entry> entries = new HashMap<>();
    /**
     * Volatile so publish can read it outside the lock.
     */
    private static volatile Runnable expansionListener;
    private static long epoch;

    private OwnedScreenOverlay() {}

    public static void publish(String owner, int id, ScreenWindowRegion.Bounds bounds, boolean expanded) {
        // The listener runs after the lock is released, so it can call back into this class. It
        // runs on every expanded publish, even when the entry is unchanged.
        publishMeasured(owner, id, bounds, expanded);
        var listener = expansionListener;
        if (expanded && listener != null) listener.run();
    }

    private static synchronized void publishMeasured(String owner, int id, ScreenWindowRegion.Bounds bounds, boolean expanded) {
        if (owner == null || owner.isBlank()) throw new IllegalArgumentException("OVERLAY_OWNER_INVALID");
        // An invalid id or bounds withdraws the owner's overlay instead of failing.
        if (id < 0 || bounds == null || !bounds.valid()) {
            clear(owner);
            return;
        }
        var current = entries.get(owner);
        // Republishing the same state keeps the epoch, so exclusions already handed out stay
        // valid.
        if (current != null && current.id() == id && current.bounds().equals(bounds) && current.expanded() == expanded) return;

        // Every change gets a fresh epoch so exclusions derived from the old entry can be told apart.
        entries.put(owner, new Entry(id, bounds, expanded, ++epoch));
    }

    public static synchronized void clear(String owner) {
        // Clearing an owner with no entry leaves the epoch alone.
        if (entries.remove(owner) != null) ++epoch;
    }

    /**
     * A cropped window is matched to a collapsed published overlay only when the ids agree and the given bounds
     * contain the published overlay bounds.
     */
    public static synchronized ScreenWindowRegion.Exclusion match(int id, ScreenWindowRegion.Bounds bounds, boolean containedCrop) {
        if (!containedCrop || bounds == null || !bounds.valid()) return null;

        for (var entry : entries.values()) {
            // Expanded overlays never match. With a shared id, the first entry the HashMap yields
            // decides the epoch.
            if (!entry.expanded() && entry.id() == id && contains(bounds, entry.bounds())) {
                return new ScreenWindowRegion.Exclusion(id, entry.epoch(), bounds);
            }
        }
        return null;
    }

    /**
     * Edges count as inside. For example, region (0,0,100,100) contains occluder (10,10,100,50).
     */
    private static boolean contains(ScreenWindowRegion.Bounds region, ScreenWindowRegion.Bounds occluder) {
        return occluder.left() >= region.left() && occluder.top() >= region.top()
            && occluder.right() <= region.right() && occluder.bottom() <= region.bottom();
    }

    /** True when any published overlay is expanded. */
    public static synchronized boolean expanded() {
        for (var entry : entries.values()) if (entry.expanded()) return true;
        return false;
    }

    static void setExpansionListener(Runnable listener) {
        expansionListener = listener;
    }
}
