package com.talverex.app.util;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Centralized, bounded entrance-stagger policy.
 *
 * <p>Stagger is purely additive cosmetic motion: it can only delay a
 * reveal/animation a little, never hide content permanently. Two properties
 * are enforced here so that every site which uses it shares them:
 *
 * <ul>
 *   <li><b>Bounded count</b> — at most {@link #max()} items per load ever
 *       stagger. Items beyond that reveal immediately, so a long session does
 *       not pay an ever-growing animation cost.</li>
 *   <li><b>No re-stagger on recompose</b> — once an item's key has been
 *       claimed ({@link #claim(String)}), it stays revealed until
 *       {@link #reset()}. A re-composed/re-inserted item with an
 *       already-revealed key shows at full alpha instead of re-animating.</li>
 * </ul>
 *
 * <p>Keeps stagger purely additive: each revealed item's final visual state is
 * identical — only its arrival is delayed, and the delay is never permanent.
 *
 * <p>Instance-scoped (not static) and JVM-unit-testable — no Android
 * dependency. One policy per adapter/screen.
 */
public final class StaggerPolicy {

    private final int max;
    private final Set<String> revealed = new LinkedHashSet<>();

    /**
     * @param max maximum number of distinct items that may stagger per load;
     *            items past this count reveal immediately.
     */
    public StaggerPolicy(int max) {
        // A negative bound is treated as 0, which means nothing ever staggers.
        this.max = Math.max(0, max);
    }

    /**
     * Claim the stagger slot for {@code key}. Returns {@code true} exactly
     * once per key, and only while the per-load bound has not been reached.
     * A {@code false} return means: render at full alpha immediately.
     */
    public boolean claim(String key) {
        // Once the bound is reached every claim fails, new keys included. A null key is never
        // recorded, so revealed(null) stays false.
        if (key == null || max == 0 || revealed.size() >= max) return false;
        // add returns false for a key already in the set, which gives the once-per-key guarantee.
        return revealed.add(key);
    }

    /** Whether {@code key} has already been claimed. */
    public boolean revealed(String key) {
        return key != null && revealed.contains(key);
    }

    /** Number of items claimed so far this load (for tests/diagnostics). */
    public int count() {
        return revealed.size();
    }

    /** The configured per-load bound. */
    public int max() {
        return max;
    }

    /** Drop all revealed keys — start a fresh load. */
    public void reset() {
        // Clears the count too, so earlier keys can claim and stagger again.
        revealed.clear();
    }
}
