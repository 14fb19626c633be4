package com.talverex.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.talverex.app.bridge.AdbBridge;
import com.talverex.app.core.DeviceGrants;
import com.talverex.app.util.DeviceCommandResult;

/**
 * Keeps the ADB channel to this device: when the user has enabled it, reconnects to the paired
 * wireless-debugging endpoint and publishes the state.
 */
public final class DeviceBridgeService extends Service {
    private static final String ENABLED = "adb_enabled";
    private static final String ENDPOINT = "adb_endpoint";
    /** "off", "need_pair", "reconnecting" or "connected". */
    public static volatile String adbState = "off";
    public static volatile String adbDetail = "";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(DeviceGrants.PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isAdbEnabled(Context context) {
        return prefs(context).getBoolean(ENABLED, false);
    }

    /** Records the user's choice and endpoint ("host:port"; "" to forget it), then applies it. */
    public static void setAdb(Context context, boolean enabled, String endpoint) {
        prefs(context).edit().putBoolean(ENABLED, enabled).putString(ENDPOINT, endpoint).commit();
        apply(context);
    }

    public static String endpoint(Context context) {
        return prefs(context).getString(ENDPOINT, "");
    }

    public static void apply(Context context) {
        Context app = context.getApplicationContext();
        if (!isAdbEnabled(app)) {
            adbState = "off";
            adbDetail = "";
            app.stopService(new Intent(app, DeviceBridgeService.class));
            return;
        }
        try {
            app.startService(new Intent(app, DeviceBridgeService.class));
        } catch (RuntimeException backgroundStartRefused) {
            new Thread(() -> reconnect(app), "adb-reconnect").start();
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        new Thread(() -> {
            reconnect(getApplicationContext());
            stopSelf(startId);
        }, "adb-reconnect").start();
        return START_NOT_STICKY;
    }

    static void reconnect(Context context) {
        String endpoint = endpoint(context);
        int colon = endpoint.lastIndexOf(':');
        if (!isAdbEnabled(context) || colon <= 0) {
            adbState = isAdbEnabled(context) ? "need_pair" : "off";
            return;
        }
        adbState = "reconnecting";
        String output;
        try {
            output = AdbBridge.connect(context, endpoint.substring(0, colon),
                    Integer.parseInt(endpoint.substring(colon + 1)));
        } catch (NumberFormatException e) {
            output = "[EXIT=126]";
        }
        if (!isAdbEnabled(context)) {
            adbState = "off";
            adbDetail = "";
            return;
        }
        adbDetail = output;
        adbState = DeviceCommandResult.exitCode(output) == 0 && output.contains("dsha-adb-ok")
                ? "connected" : "need_pair";
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
