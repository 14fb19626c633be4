package com.talverex.app.util;

import java.util.Locale;

/**
 * Screen-understanding mode: a user-level authorization decision, separate from the
 * runtime capability gate. The mode answers which domain the user has turned on; the
 * capability gate answers whether the device still allows it.
 */
public final class ScreenModePolicy {

    public static final String SCREEN_MODE_OFF = "SCREEN_MODE_OFF";
    public static final String SCREEN_MODE_PHYSICAL_OFF = "SCREEN_MODE_PHYSICAL_OFF";
    public static final String SCREEN_MODE_VIRTUAL_OFF = "SCREEN_MODE_VIRTUAL_OFF";

    public enum Mode {
        OFF, PHYSICAL, VIRTUAL;

        public String wire() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Only the exact lowercase strings match. Null, uppercase or unknown values give OFF.
         * Because wire() emits these strings, parse(m.wire()) returns m.
         */
        public static Mode parse(String value) {
            if ("physical".equals(value)) {
                return PHYSICAL;
            }
            if ("virtual".equals(value)) {
                return VIRTUAL;
            }
            return OFF;
        }
    }

    public enum Domain { PHYSICAL, VIRTUAL }

    /** Outcome of a user-requested mode switch. */
    public enum Switch {
        /** The requested mode is already the current one. */
        UNCHANGED,
        /** The switch may proceed. */
        ALLOWED,
        /** The capability side does not admit the target mode. */
        NOT_ADMITTED,
        /** Leaving VIRTUAL while the virtual screen still awaits cleanup. */
        CLEANUP_PENDING
    }

    private ScreenModePolicy() {
    }

    /** Null when the domain's tools may run under the current mode. */
    public static String rejection(Mode mode, Domain domain) {
        // A null mode is treated as OFF and rejects both domains.
        Mode current = mode == null ? Mode.OFF : mode;
        if (current == Mode.OFF) {
            return SCREEN_MODE_OFF;
        }
        if (domain == Domain.PHYSICAL) {
            return current == Mode.PHYSICAL ? null : SCREEN_MODE_PHYSICAL_OFF;
        }
        // Any domain other than PHYSICAL, including null, is checked against VIRTUAL.
        return current == Mode.VIRTUAL ? null : SCREEN_MODE_VIRTUAL_OFF;
    }

    /** task-end is the one physical tool allowed regardless of the mode. */
    public static boolean exempt(Domain domain, String toolName) {
        return domain == Domain.PHYSICAL && "task-end".equals(toolName);
    }

    /** Legacy booleans migrate one way: virtual takes precedence over physical. */
    public static Mode migrate(boolean virtualEnabled, boolean physicalEnabled) {
        if (virtualEnabled) {
            return Mode.VIRTUAL;
        }
        if (physicalEnabled) {
            return Mode.PHYSICAL;
        }
        return Mode.OFF;
    }

    /** Decides how a user-requested switch from current to requested proceeds. */
    public static Switch evaluate(Mode current, Mode requested, boolean admitted, boolean cleanupPending) {
        // Order matters. Re-selecting the current mode is never blocked. A pending cleanup blocks
        // leaving VIRTUAL even for OFF, and it does so before admission is consulted.
        if (current == requested) {
            return Switch.UNCHANGED;
        }
        if (current == Mode.VIRTUAL && cleanupPending) {
            return Switch.CLEANUP_PENDING;
        }
        // Switching to OFF never needs admission.
        if (requested != Mode.OFF && !admitted) {
            return Switch.NOT_ADMITTED;
        }
        return Switch.ALLOWED;
    }

    /**
     * Recompute the persisted mode after a capability change. Only ever demotes to OFF,
     * never upgrades.
     */
    public static Mode afterCapabilityChange(Mode persisted, boolean inputGateReachable) {
        if (persisted == Mode.OFF) {
            return Mode.OFF;
        }
        // Only the input gate decides. An unreachable gate drops PHYSICAL and VIRTUAL alike, and
        // OFF is never promoted.
        return inputGateReachable ? persisted : Mode.OFF;
    }

    /** Does the persisted mode still hold with the device's current capabilities? */
    public static boolean retained(Mode persisted, ScreenCapabilityGate.Inputs inputs) {
        // persisted must not be null, or the switch throws NullPointerException.
        switch (persisted) {
            case PHYSICAL:
                return inputs.accessibility;
            case VIRTUAL:
                // Virtual mode holds while any input channel in the order is authorized.
                if (!VirtualScreenPolicy.supported(inputs.api)) {
                    return false;
                }
                for (String channel : ScreenCapabilityGate.order(inputs.api, inputs.adbConnected)) {
                    if (ScreenCapabilityGate.channelAuthorized(channel, inputs)) {
                        return true;
                    }
                }
                return false;
            case OFF:
            default:
                return true;
        }
    }

    /** Control-plane admission for a desired mode. */
    public static boolean admitted(Mode mode, ScreenCapabilityGate.Inputs inputs) {
        // mode must not be null. OFF and any unlisted mode are always admitted.
        switch (mode) {
            case PHYSICAL:
                return ScreenCapabilityGate.physical(inputs).allowed;
            case VIRTUAL:
                return ScreenCapabilityGate.virtual(inputs).allowed;
            case OFF:
            default:
                return true;
        }
    }
}
