package com.talverex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talverex.app.DshaAccessibilityService;
import com.talverex.app.core.GuestFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The permission step of the first-run wizard counts what is enabled, Root left out. */
@RunWith(RobolectricTestRunner.class)
public class PermissionPanelTest {
    @Test
    public void countsEnabledPermissionsOnTheOnboardingStep() {
        Application app = RuntimeEnvironment.getApplication();
        GuestFixture.welcome(app);
        app.getSharedPreferences(PermissionPanel.PREFS, Context.MODE_PRIVATE).edit()
                .putInt("step", OnboardingActivity.PERMS).commit();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(activity.getWindow().getDecorView()).contains("3 of 6 enabled"));

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                DshaAccessibilityService.component(app));
        ReflectionHelpers.callInstanceMethod(Robolectric.setupService(DshaAccessibilityService.class), "onServiceConnected");
        activity.panel.refresh();
        assertEquals(4, activity.panel.grantedCount());
        assertTrue(texts(activity.getWindow().getDecorView()).contains("4 of 6 enabled"));
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
