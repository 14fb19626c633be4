package com.talverex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talverex.app.core.GuestFixture;
import com.talverex.app.util.ShizukuManagers;
import com.talverex.app.vscreen.VirtualScreenHostStandIn;
import com.talverex.app.vscreen.VirtualScreenManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Starts the app under Robolectric (its host here) and prints what the screen shows: the texts of
 * its visible views. Not a test of its own; run it as the README says:
 * {@code mvn -q test -Dtest=AppStart -Dstart.activity=.ui.MainActivity -Dstart.extra=open_plugins=true
 * -Dstart.prefs=welcomed=true}. When the started activity hands over to another one and finishes,
 * the next one is started and shown too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The guest stand-in is the app's proot, as the device's native library folder would hold it.
        Context app = GuestFixture.app();
        // What the device would have: su, the virtual screen's privileged side, and a running
        // Shizuku-protocol manager (installed, its service handing its binder to the app).
        RootShell.suPaths = new String[]{new File("stubs/root/su").getAbsolutePath()};
        ReflectionHelpers.setStaticField(VirtualScreenManager.class, "host", new VirtualScreenHostStandIn());
        PackageInfo manager = new PackageInfo();
        manager.packageName = ShizukuManagers.STELLAR;
        Shadows.shadowOf(app.getPackageManager()).installPackage(manager);
        ShizukuServiceStandIn.start(app);
        SharedPreferences.Editor prefs = app.getSharedPreferences("talverex", Context.MODE_PRIVATE).edit();
        for (String pair : System.getProperty("start.prefs", "").split(",")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            if (kv[1].equals("true") || kv[1].equals("false")) prefs.putBoolean(kv[0], Boolean.parseBoolean(kv[1]));
            else prefs.putString(kv[0], kv[1]);
        }
        prefs.commit();
        String name = System.getProperty("start.activity", ".ui.MainActivity");
        Intent intent = new Intent(app, Class.forName(name.startsWith(".") ? "com.talverex.app" + name : name));
        for (String pair : System.getProperty("start.extra", "").split(",")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            if (kv[1].equals("true") || kv[1].equals("false")) intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
            else intent.putExtra(kv[0], kv[1]);
        }
        for (int hop = 0; hop < 4 && intent != null; hop++) {
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity(
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
            ShadowLooper.idleMainLooper();
            System.out.println("=== " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
            print(activity.getWindow().getDecorView());
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            intent = activity.isFinishing() && next != null && next.getComponent() != null ? next : null;
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) System.out.println(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
