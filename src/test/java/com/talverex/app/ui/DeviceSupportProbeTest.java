package com.talverex.app.ui;

import android.content.ClipboardManager;
import android.content.Context;

import com.talverex.app.core.GuestFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceSupportProbeTest {
    @Test
    public void welcomeChecksTheDeviceAndCopiesItsSummaryForSupport() {
        Context app = GuestFixture.app();
        ShadowBuild.setBrand("Acme");
        ShadowBuild.setManufacturer("Acme Devices Ltd");
        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        android.view.View root = activity.getWindow().getDecorView();
        assertTrue(GuestFixture.texts(root).contains("Pre-deployment check"));
        assertTrue(GuestFixture.view(root, "Start deployment").isEnabled());

        GuestFixture.view(root, "Copy for support").performClick();
        String copied = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.startsWith("DSHA 0.2.2-") && copied.contains("\nAcme ") && copied.contains("ABI arm64-v8a"));
    }
}
