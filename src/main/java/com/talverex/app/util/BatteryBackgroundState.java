/*
 * Maps two battery flags to a three-way state, with background restriction overriding any
 * optimization exemption; granted accepts every state except RESTRICTED, and rejects null.
 */
package com.talverex.app.util;

public final class BatteryBackgroundState {
    private BatteryBackgroundState() {
    }

    public enum State {UNRESTRICTED, ALLOWED, RESTRICTED}

    public static State of(boolean ignoringOptimizations, boolean backgroundRestricted) {
        if (backgroundRestricted) return State.RESTRICTED;
        return ignoringOptimizations ? State.UNRESTRICTED : State.ALLOWED;
    }

    public static boolean granted(State current) {
        return current == State.UNRESTRICTED || current == State.ALLOWED;
    }
}
