package com.talverex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Rect;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.talverex.app.capabilities.CapabilityBroker;
import com.talverex.app.capabilities.CapabilityRequest;
import com.talverex.app.capabilities.ScreenTargetEvidence;
import com.talverex.app.core.RuntimeSnapshot;
import com.talverex.app.screen.ScreenMode;
import com.talverex.app.util.ScreenModePolicy;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DshaAccessibilityServiceTest {
    private final CapabilityBroker broker = new CapabilityBroker(SystemClock::elapsedRealtime);
    private DshaAccessibilityService service;

    @Before
    public void connect() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                DshaAccessibilityService.component(app));
        service = Robolectric.setupService(DshaAccessibilityService.class);
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        HttpShellService.setScreenPaused(app, false);
        assertEquals(ScreenModePolicy.Switch.ALLOWED,
                ScreenMode.request(app, ScreenModePolicy.Mode.PHYSICAL, "portrait").outcome);
    }

    /** Reads as the bridge would, against the windows the platform reports fresh for each call. */
    private JSONObject read(CapabilityRequest request, java.util.function.BooleanSupplier authority, String format) {
        AccessibilityNodeInfo password = BridgeFixture.node("hunter2", new Rect(20, 400, 1000, 500));
        password.setPassword(true);
        shadowOf(service).setWindowsOnDisplay(0, List.of(BridgeFixture.mailWindow(password)));
        return DshaAccessibilityService.read(broker, request, authority, format, true, 0, false);
    }

    private CapabilityRequest request(int windowId) {
        CapabilityRequest request = CapabilityRequest.create("screen", "observe",
                new RuntimeSnapshot.Epoch(1, "guest-1", "install-1"), "install-1", "run-1",
                new ScreenTargetEvidence(0, windowId, "com.example.mail"), 0, broker.epoch("screen"),
                SystemClock.elapsedRealtime() + 60_000);
        broker.authorize(request);
        return request;
    }

    @Test
    public void readsTheAuthorizedWindowInBothFormats() throws Exception {
        JSONObject sense = read(request(7), () -> true, "sense");
        assertEquals("dsha-screen-sense-v1", sense.getString("kind"));
        assertEquals(2, sense.getInt("elements"));
        assertTrue(sense.getString("encodedState").contains("Send"));
        assertTrue(sense.getString("encodedState").contains("[PASSWORD]"));

        JSONObject tree = read(request(7), () -> true, "tree");
        assertEquals("dsha-screen-tree-v1", tree.getString("kind"));
        assertEquals("com.example.mail", tree.getJSONObject("target").getString("packageName"));
        JSONObject button = tree.getJSONArray("nodes").getJSONObject(0);
        assertEquals("Send", button.getString("text"));
        assertEquals("click", button.getJSONArray("supportedActions").getString(0));
        assertTrue(tree.getString("text").contains("[2] \"[PASSWORD]\""));
    }

    @Test
    public void refusesStaleTargetsUsedDispatchesAndRevokedConnections() throws Exception {
        assertEquals("SCREEN_TARGET_CHANGED",
                read(request(8), () -> true, "tree").getString("error"));
        CapabilityRequest once = request(7);
        assertTrue(read(once, () -> true, "tree").getBoolean("ok"));
        assertEquals("SCREEN_REQUEST_NOT_CURRENT",
                read(once, () -> true, "tree").getString("error"));
        assertEquals("SCREEN_REQUEST_NOT_CURRENT",
                read(request(7), () -> false, "tree").getString("error"));
        HttpShellService.setScreenPaused(RuntimeEnvironment.getApplication(), true);
        assertEquals("SCREEN_PAUSED",
                read(request(7), () -> true, "sense").getString("error"));
        HttpShellService.setScreenPaused(RuntimeEnvironment.getApplication(), false);
    }
}
