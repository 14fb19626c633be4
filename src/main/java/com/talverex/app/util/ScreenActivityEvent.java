/*
 * An immutable record of one on-screen accessibility event, with its sequence number, time, kind,
 * source, window and node details, and any assistant action. The constructor rejects a missing
 * kind or source and turns null text fields into empty strings, so readers never get null text.
 * stamped copies an event with a new sequence and time.
 */
package com.talverex.app.util;

import java.util.Objects;

/** An Accessibility activity event observed on screen. */
public record ScreenActivityEvent(
        long sequence,
        long atMillis,
        Kind kind,
        Source source,
        String packageName,
        String activity,
        long windowId,
        String label,
        String nodeClass,
        int centerX,
        int centerY,
        boolean password,
        boolean sensitive,
        String assistantAction) {

    public enum Kind { TARGET_CHANGED, USER_TAP, USER_SCROLL, CONTENT_CHANGED, ASSISTANT_ACTION }

    public enum Source { USER, ASSISTANT }

    public ScreenActivityEvent {
        Objects.requireNonNull(kind, "SCREEN_ACTIVITY_KIND_MISSING");
        Objects.requireNonNull(source, "SCREEN_ACTIVITY_SOURCE_MISSING");
        // After this point a missing value and an empty one look the same.
        packageName = packageName == null ? "" : packageName;
        activity = activity == null ? "" : activity;
        label = label == null ? "" : label;
        nodeClass = nodeClass == null ? "" : nodeClass;
        assistantAction = assistantAction == null ? "" : assistantAction;
    }

    /**
     * Builds a new record and leaves this one as it is; every other field is carried over
     * unchanged.
     */
    public ScreenActivityEvent stamped(long newSequence, long newAtMillis) {
        return new ScreenActivityEvent(newSequence, newAtMillis, kind, source,
                packageName, activity, windowId, label, nodeClass, centerX, centerY,
                password, sensitive, assistantAction);
    }
}
