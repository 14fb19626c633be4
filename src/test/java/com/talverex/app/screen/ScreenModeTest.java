package com.talverex.app.screen;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.provider.Settings;

import com.talverex.app.DshaAccessibilityService;
import com.talverex.app.util.ScreenModePolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenModeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void accessibility(String enabled) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, enabled);
    }

    @Test
    public void physicalNeedsAccessibilityAndIsTurnedOffWhenItIsRevoked() {
        accessibility("");
        assertEquals(ScreenModePolicy.Switch.NOT_ADMITTED,
                ScreenMode.request(app, ScreenModePolicy.Mode.PHYSICAL, "portrait").outcome);
        accessibility("other.app/.Reader:" + DshaAccessibilityService.component(app));
        assertEquals(ScreenModePolicy.Switch.ALLOWED,
                ScreenMode.request(app, ScreenModePolicy.Mode.PHYSICAL, "portrait").outcome);
        assertEquals(ScreenModePolicy.Mode.PHYSICAL, ScreenMode.current(app));
        accessibility("other.app/.Reader");
        assertEquals(ScreenModePolicy.Mode.OFF, ScreenMode.current(app));
        assertEquals("ACCESSIBILITY_LOST", ScreenMode.lastReason(app));
    }

    @Test
    public void virtualNeedsADeviceChannelWhileOffNeedsNothing() {
        ScreenMode.Result virtual = ScreenMode.request(app, ScreenModePolicy.Mode.VIRTUAL, "portrait");
        assertEquals(ScreenModePolicy.Switch.NOT_ADMITTED, virtual.outcome);
        assertEquals("[DEVICE_CHANNEL]", ScreenMode.verdict(app, ScreenModePolicy.Mode.VIRTUAL).missing.toString());
        accessibility(DshaAccessibilityService.component(app));
        ScreenMode.request(app, ScreenModePolicy.Mode.PHYSICAL, "portrait");
        assertEquals(ScreenModePolicy.Switch.NOT_ADMITTED,
                ScreenMode.request(app, ScreenModePolicy.Mode.VIRTUAL, "portrait").outcome);
        assertEquals(ScreenModePolicy.Switch.ALLOWED,
                ScreenMode.request(app, ScreenModePolicy.Mode.OFF, "portrait").outcome);
        assertEquals("", ScreenMode.lastReason(app));
    }
}
