package com.talverex.app.screen;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.talverex.app.DeviceBridgeService;
import com.talverex.app.DshaAccessibilityService;
import com.talverex.app.RootShell;
import com.talverex.app.ShizukuShell;
import com.talverex.app.bridge.LocalNetworkAccess;
import com.talverex.app.util.ScreenCapabilityGate;

/** Samples what the device currently allows for screen control. */
public final class ScreenCapabilities {
    private ScreenCapabilities() {}

    /** Accessibility counts once the user has enabled the service, through system rebinds. */
    public static ScreenCapabilityGate.Inputs sample(Context context) {
        ScreenCapabilityGate.Shizuku shizuku = ShizukuShell.isReady() ? ScreenCapabilityGate.Shizuku.READY
                : ShizukuShell.hasPermission() ? ScreenCapabilityGate.Shizuku.PERMITTED
                : ScreenCapabilityGate.Shizuku.NONE;
        boolean overlay;
        try {
            overlay = Settings.canDrawOverlays(context);
        } catch (RuntimeException e) {
            overlay = false;
        }
        return new ScreenCapabilityGate.Inputs(Build.VERSION.SDK_INT,
                "YES".equals(DshaAccessibilityService.enabledState(context)),
                RootShell.enabled(context), RootShell.present(), shizuku,
                DeviceBridgeService.isAdbEnabled(context), LocalNetworkAccess.granted(context),
                "connected".equals(DeviceBridgeService.adbState), overlay);
    }
}
