package com.talverex.app.util;

import com.talverex.app.util.DiagnosticReport.Health;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stable status grouping for diagnostic results. These pure helpers order
 *  entries by group while keeping their relative order within each group. */
public final class DiagnosticSummary {

    public enum Tone {
        IDLE, RUNNING, GOOD, ATTENTION, UNVERIFIED, FAILED
    }

    public enum Group {
        ATTENTION, UNVERIFIED, OK
    }

    private DiagnosticSummary() {
    }

    public static Group group(Health health) {
        if (health == Health.NEEDS_ATTENTION) return Group.ATTENTION;
        if (health == Health.UNVERIFIED) return Group.UNVERIFIED;
        // Any other value, including null, counts as OK.
        return Group.OK;
    }

    /** Attention, unverified and healthy, preserving relative order in each part. */
    public static List<Integer> order(List<Health> healths) {
        List<Integer> order = new ArrayList<>(healths.size());
        // Group declaration order sets the output order, so reordering the enum reorders results.
        // Each group rescans the whole list, and every index appears exactly once.
        for (Group group : Group.values()) {
            for (int i = 0; i < healths.size(); i++) {
                if (group(healths.get(i)) == group) order.add(i);
            }
        }
        return Collections.unmodifiableList(order);
    }

    public static int count(List<Health> healths, Group group) {
        int count = 0;
        for (Health health : healths) {
            if (group(health) == group) count++;
        }
        return count;
    }

    /** Running overrides failed; an empty list stays idle. */
    public static Tone tone(boolean running, boolean failed, List<Health> healths) {
        if (running) return Tone.RUNNING;
        if (failed) return Tone.FAILED;
        // With no results and neither running nor failed, the tone is IDLE rather than GOOD.
        if (healths.isEmpty()) return Tone.IDLE;
        if (count(healths, Group.ATTENTION) > 0) return Tone.ATTENTION;
        if (count(healths, Group.UNVERIFIED) > 0) return Tone.UNVERIFIED;
        return Tone.GOOD;
    }

    /** Two columns only for wide screens at a modest text scale; otherwise one. */
    public static int okColumns(int screenWidthDp, float fontScale) {
        // The width bound is inclusive and the scale bound strict. For example, 560dp at 1.0 gives
        // 2 columns, while 600dp at 1.15 gives 1.
        return screenWidthDp >= 560 && fontScale < 1.15f ? 2 : 1;
    }
}
