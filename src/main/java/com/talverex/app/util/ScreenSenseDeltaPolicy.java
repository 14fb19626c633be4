/*
 * Picks between resending the full state, sending a delta, or reporting no change. It checks, in
 * order, an explicit full request, a missing previous state, tree, target and sid changes, header
 * changes, and then the diff itself. The conditions diff would reject are tested first so each
 * gets its own reason, and anything diff still refuses maps to DIFF_UNAVAILABLE.
 */
package com.talverex.app.util;

/** Chooses delivery from structural truth alone; tokens and elapsed time are never inputs. */
public final class ScreenSenseDeltaPolicy {
    private static final int THRESHOLD_DENOMINATOR = 3;

    public enum Mode { FULL, DELTA, SAME }

    public record Decision(
            Mode mode, String reason, ScreenSenseCodec.Delta delta) {}

    private ScreenSenseDeltaPolicy() {}

    public static Decision decide(ScreenSenseState previous, ScreenSenseState current, boolean full) {
        if (current == null) throw new IllegalArgumentException("SCREEN_SENSE_STATE_MISSING");
        if (full) return full("FULL_REQUESTED");
        if (previous == null) return full("NO_PREVIOUS");
        if (!previous.treeId.equals(current.treeId)) return full("SCOPE_CHANGED");
        if (!previous.target.matches(current.target)) return full("TARGET_CHANGED");
        if (current.sid <= previous.sid) return full("SID_NOT_MONOTONIC");
        if (previous.width != current.width || previous.height != current.height
                || previous.focused != current.focused || previous.ime != current.ime
                || !previous.source.equals(current.source)
                || previous.truncated != current.truncated
                || !previous.truncationReason.equals(current.truncationReason)) {
            return full("FRAME_CHANGED");
        }
        ScreenSenseCodec.Delta delta;
        try {
            delta = ScreenSenseCodec.diff(previous, current);
        } catch (IllegalArgumentException unavailable) {
            return full("DIFF_UNAVAILABLE");
        }
        // SAME still carries the empty delta so the caller has both sids.
        if (delta.changedCount == 0) {
            return new Decision(Mode.SAME, "UNCHANGED", delta);
        }
        int elementCount = Math.max(previous.elements.size(), current.elements.size());
        // A delta is used only when changes are at most a third of the larger element count; 3
        // changes over 9 elements gives 9 > 9, false, so DELTA, while 4 gives 12 > 9, so FULL. The
        // long cast keeps the product from overflowing.
        if ((long) delta.changedCount * THRESHOLD_DENOMINATOR > elementCount) {
            return full("CHANGED_OVER_THIRD");
        }
        return new Decision(Mode.DELTA, "WITHIN_THRESHOLD", delta);
    }

    private static Decision full(String reason) {
        return new Decision(Mode.FULL, reason, null);
    }
}
