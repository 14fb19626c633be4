package com.talverex.app.screen;

import android.content.Context;
import android.content.SharedPreferences;

import com.talverex.app.DshaAccessibilityService;
import com.talverex.app.core.DeviceGrants;
import com.talverex.app.util.ScreenCapabilityGate;
import com.talverex.app.util.ScreenModePolicy;
import com.talverex.app.vscreen.VirtualScreenManager;

/**
 * The user's screen-understanding mode, kept with the device grants. A mode the device no longer
 * supports is demoted to OFF when read, and the reason is kept for the settings page.
 */
public final class ScreenMode {
    private static final String MODE = "screen_mode";
    private static final String REASON = "screen_mode_reason";

    private ScreenMode() {}

    public static final class Result {
        public final ScreenModePolicy.Switch outcome;
        /** Why the virtual screen was not created; "" when it was or was not asked for. */
        public final String code;

        Result(ScreenModePolicy.Switch outcome, String code) {
            this.outcome = outcome;
            this.code = code == null ? "" : code;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(DeviceGrants.PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized ScreenModePolicy.Mode current(Context context) {
        ScreenModePolicy.Mode persisted = ScreenModePolicy.Mode.parse(prefs(context).getString(MODE, null));
        if (persisted == ScreenModePolicy.Mode.OFF) return persisted;
        ScreenModePolicy.Mode now = ScreenModePolicy.afterCapabilityChange(persisted,
                ScreenModePolicy.retained(persisted, ScreenCapabilities.sample(context)));
        if (now != persisted) {
            prefs(context).edit().putString(MODE, now.wire()).putString(REASON,
                    persisted == ScreenModePolicy.Mode.PHYSICAL ? "ACCESSIBILITY_LOST" : "DEVICE_CHANNEL_LOST").commit();
            DshaAccessibilityService.revokeRequests();
            if (persisted == ScreenModePolicy.Mode.VIRTUAL) VirtualScreenManager.from(context).revokeFor("SCREEN_MODE_DEMOTED");
        }
        return now;
    }

    /** Why the mode was last turned off automatically; "" after a user choice. */
    public static String lastReason(Context context) {
        return prefs(context).getString(REASON, "");
    }

    public static ScreenCapabilityGate.Verdict verdict(Context context, ScreenModePolicy.Mode mode) {
        ScreenCapabilityGate.Inputs inputs = ScreenCapabilities.sample(context);
        return mode == ScreenModePolicy.Mode.VIRTUAL
                ? ScreenCapabilityGate.virtual(inputs) : ScreenCapabilityGate.physical(inputs);
    }

    /** Switches as ScreenModePolicy.evaluate allows; any switch ends the requests of the old mode. */
    public static synchronized Result request(Context context, ScreenModePolicy.Mode mode, String orientation) {
        ScreenModePolicy.Mode current = current(context);
        VirtualScreenManager virtual = VirtualScreenManager.from(context);
        ScreenModePolicy.Switch outcome = ScreenModePolicy.evaluate(current, mode,
                ScreenModePolicy.admitted(mode, ScreenCapabilities.sample(context)), virtual.cleanupPending());
        if (outcome != ScreenModePolicy.Switch.ALLOWED) return new Result(outcome, "");
        if (current == ScreenModePolicy.Mode.VIRTUAL) virtual.revokeFor("SCREEN_MODE_CHANGED");
        if (!prefs(context).edit().putString(MODE, mode.wire()).remove(REASON).commit()) return new Result(null, "");
        DshaAccessibilityService.revokeRequests();
        return new Result(outcome, mode == ScreenModePolicy.Mode.VIRTUAL ? virtual.start(orientation) : "");
    }
}
