package com.talverex.app;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;

import com.talverex.app.capabilities.CapabilityBroker;
import com.talverex.app.core.PluginRepository;
import com.talverex.app.device.DeviceChannelDiagnostics;
import com.talverex.app.nethealth.NetworkHealthMonitor;
import com.talverex.app.plugins.PluginManagementEngine;
import com.talverex.app.ui.RecentsPrivacyGuard;
import com.talverex.app.ui.ThemeController;
import com.talverex.app.util.ApplicationOwner;

/** The application: applies the stored theme and registers the app-wide activity trackers. */
public final class DshaApp extends Application {
    private final CapabilityBroker capabilityBroker =
            new CapabilityBroker(SystemClock::elapsedRealtime);
    private final ApplicationOwner<PluginManagementEngine> pluginManagementEngine = new ApplicationOwner<>();

    public static DshaApp from(Context context) {
        return (DshaApp) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ThemeController.apply(this);
        registerActivityLifecycleCallbacks(new ThemeController.PaletteHook());
        registerActivityLifecycleCallbacks(new RecentsPrivacyGuard());
        registerActivityLifecycleCallbacks(new ForegroundActivity());
        NetworkHealthMonitor.ensureStarted(this);
        DeviceChannelDiagnostics.init(this);
        DeviceChannelDiagnostics.recordFirstStartAfterUpgrade(this);
    }

    public CapabilityBroker capabilityBroker() {
        return capabilityBroker;
    }

    public PluginManagementEngine pluginManagementEngine() {
        return pluginManagementEngine.get(() -> new PluginManagementEngine(this, PluginRepository.get(this)));
    }
}
