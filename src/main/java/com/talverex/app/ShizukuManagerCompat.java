package com.talverex.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.talverex.app.util.ShizukuManagers;

import java.util.ArrayList;
import java.util.List;

/** The installed Shizuku-protocol manager app, chosen from ShizukuManagers' allow-list. */
public final class ShizukuManagerCompat {
    private ShizukuManagerCompat() {}

    /** Package of the manager to use, or null when none is installed. */
    public static String manager(Context context) {
        List<String> installed = new ArrayList<>();
        PackageManager packages = context.getPackageManager();
        for (String name : ShizukuManagers.knownPackages()) {
            try {
                packages.getPackageInfo(name, 0);
                installed.add(name);
            } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
                // Not installed or not visible.
            }
        }
        return ShizukuManagers.choose(null, installed).packageName();
    }

    public static boolean isStellar(Context context) {
        return ShizukuManagers.isStellar(manager(context));
    }

    public static Intent launchIntent(Context context) {
        String manager = manager(context);
        return manager == null ? null : context.getPackageManager().getLaunchIntentForPackage(manager);
    }

    /** Asks the manager for its binder again and waits up to 3 s; then runs done on the main thread. */
    public static void reconnect(Context context, Runnable done) {
        Context app = context.getApplicationContext();
        new Thread(() -> {
            ShizukuShell.ensureBound(app);
            long until = SystemClock.elapsedRealtime() + 3000;
            while (!ShizukuShell.isAvailable() && SystemClock.elapsedRealtime() < until) {
                SystemClock.sleep(100);
            }
            new Handler(Looper.getMainLooper()).post(done);
        }, "shizuku-reconnect").start();
    }
}
