package com.talverex.app.vscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Rect;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.talverex.app.BridgeFixture;
import com.talverex.app.DshaAccessibilityService;
import com.talverex.app.HttpShellService;
import com.talverex.app.RootShell;
import com.talverex.app.core.ConfigStore;
import com.talverex.app.core.DeviceGrants;
import com.talverex.app.screen.ScreenMode;
import com.talverex.app.util.ScreenConfirmationPolicy;
import com.talverex.app.util.ScreenModePolicy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.Map;

/** The agent's /vscreen/* routes: only in the user's virtual mode, and not while paused. */
@RunWith(RobolectricTestRunner.class)
public class VirtualScreenRoutesTest {
    @After
    public void noHost() {
        VirtualScreenManager.host = null;
    }

    @Test
    public void theAgentTouchesTheVirtualScreenOnlyInVirtualModeAndUnpaused() throws Exception {
        ReflectionHelpers.setStaticField(VirtualScreenManager.class, "instance", null);
        try (BridgeFixture fixture = new BridgeFixture().open()) {
            assertEquals("409 {\"ok\":false,\"error\":\"SCREEN_MODE_OFF\",\"nextAction\":\"CHECK_STATUS\"}",
                    fixture.call("/vscreen/tap", "{\"x\":10,\"y\":10}"));
            ReflectionHelpers.setStaticField(RootShell.class, "suPaths", new String[]{new File("stubs/root/su").getAbsolutePath()});
            new ConfigStore(fixture.app).setRootShellAllowed(true);
            VirtualScreenManager.host = new VirtualScreenHostStandIn();
            assertEquals("", ScreenMode.request(fixture.app, ScreenModePolicy.Mode.VIRTUAL, "portrait").code);
            JSONObject tap = new JSONObject(fixture.call("/vscreen/tap", "{\"x\":10,\"y\":10}").substring(4));
            assertEquals(VirtualScreenManager.from(fixture.app).status().getInt("displayId"), tap.getInt("displayId"));
            assertEquals(2, new JSONObject(fixture.call("/vscreen/status", "{}").substring(4)).getLong("frameSeq"));
            HttpShellService.setScreenPaused(fixture.app, true);
            assertEquals("SCREEN_PAUSED", new JSONObject(fixture.call("/vscreen/tap", "{\"x\":10,\"y\":10}")
                    .substring(4)).getString("error"));
            // A failure shows until the next good action; a route missing a field is an invalid request.
            assertEquals("INVALID_ORIENTATION", VirtualScreenManager.from(fixture.app).start("sideways"));
            assertEquals("", VirtualScreenManager.from(fixture.app).stop());
            assertEquals("", VirtualScreenManager.from(fixture.app).lastCode());
            assertEquals("BRIDGE_REQUEST_INVALID", new JSONObject(fixture.call("/app/extdev/connect", "{}")
                    .substring(4)).getString("error"));
        }
    }

    /** The platform hands fresh window objects to every call, which the reader recycles; the default shadow reuses its own. */
    @Implements(AccessibilityService.class)
    public static class FreshWindows extends ShadowAccessibilityService {
        @Implementation
        @Override protected SparseArray<List<AccessibilityWindowInfo>> getWindowsOnAllDisplays() {
            SparseArray<List<AccessibilityWindowInfo>> windows = super.getWindowsOnAllDisplays();
            for (int i = 0; i < windows.size(); i++) {
                windows.setValueAt(i, windows.valueAt(i).stream().map(AccessibilityWindowInfo::obtain).toList());
            }
            return windows;
        }
    }

    @Test
    @Config(shadows = FreshWindows.class)
    public void aSensitiveScreenAsksEvenWhereTheAppRuleAllows() throws Exception {
        ReflectionHelpers.setStaticField(VirtualScreenManager.class, "instance", null);
        try (BridgeFixture fixture = new BridgeFixture().guest()) {
            ReflectionHelpers.setStaticField(RootShell.class, "suPaths", new String[]{new File("stubs/root/su").getAbsolutePath()});
            new ConfigStore(fixture.app).setRootShellAllowed(true);
            VirtualScreenManager.host = new VirtualScreenHostStandIn();
            Settings.Secure.putString(fixture.app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                    DshaAccessibilityService.component(fixture.app));
            DshaAccessibilityService screen = Robolectric.setupService(DshaAccessibilityService.class);
            ReflectionHelpers.callInstanceMethod(screen, "onServiceConnected");
            assertEquals("", ScreenMode.request(fixture.app, ScreenModePolicy.Mode.VIRTUAL, "portrait").code);
            int display = VirtualScreenManager.from(fixture.app).status().getInt("displayId");
            assertTrue(new DeviceGrants(fixture.app).setScreenPolicy(ScreenConfirmationPolicy.Mode.CUSTOM,
                    Map.of("com.example.mail", ScreenConfirmationPolicy.Rule.ALLOW)));

            AccessibilityWindowInfo mail = BridgeFixture.mailWindow();
            shadowOf(mail).setDisplayId(display);
            shadowOf(screen).setWindowsOnDisplay(display, List.of(mail));
            String read = fixture.call("/vscreen/read", "{}");
            assertTrue(read, read.startsWith("200 ") && read.contains("Send"));

            AccessibilityNodeInfo password = BridgeFixture.node("hunter2", new Rect(20, 400, 1000, 500));
            password.setPassword(true);
            AccessibilityWindowInfo login = BridgeFixture.mailWindow(password);
            shadowOf(login).setDisplayId(display);
            shadowOf(screen).setWindowsOnDisplay(display, List.of(login));
            assertEquals("409 {\"ok\":false,\"error\":\"SENSITIVE_SCREEN_ASK\",\"category\":\"PASSWORD\","
                    + "\"nextAction\":\"HANDOFF_TO_USER\"}", fixture.call("/vscreen/read", "{}"));
            assertEquals("", VirtualScreenManager.from(fixture.app).stop());
        }
    }
}
