package com.talverex.app.vscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talverex.app.BridgeFixture;
import com.talverex.app.DshaAccessibilityService;
import com.talverex.app.HttpShellService;
import com.talverex.app.R;
import com.talverex.app.RootShell;
import com.talverex.app.core.ConfigStore;
import com.talverex.app.core.DeviceGrants;
import com.talverex.app.core.GuestFixture;
import com.talverex.app.screen.ScreenMode;
import com.talverex.app.util.ScreenConfirmationPolicy;
import com.talverex.app.util.ScreenModePolicy;
import com.talverex.app.util.SensitiveScreenClassifier;
import com.talverex.app.util.SensitiveScreenPolicy;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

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
            // The open page follows the guest's stop, a failure showing until the next good action.
            VirtualScreenActivity page = Robolectric.buildActivity(VirtualScreenActivity.class).setup().get();
            View preview = page.findViewById(R.id.vscreen_preview_panel);
            assertTrue(GuestFixture.until(() -> preview.getVisibility() == View.VISIBLE, 10_000L));
            assertEquals("INVALID_ORIENTATION", VirtualScreenManager.from(fixture.app).start("sideways"));
            assertEquals("200 {\"ok\":true}", fixture.call("/vscreen/stop", "{}"));
            GuestFixture.idle(600L);
            assertEquals("STOPPED", page.<TextView>findViewById(R.id.vscreen_state).getText().toString());
            assertEquals(View.GONE, page.findViewById(R.id.vscreen_tool_group).getVisibility());
            // A route missing a field is an invalid request.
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

    /** The guest's Web, the virtual screen and the accessibility service; shows a window on the screen. */
    private static Consumer<AccessibilityWindowInfo> virtualScreen(BridgeFixture fixture) throws Exception {
        ReflectionHelpers.setStaticField(RootShell.class, "suPaths", new String[]{new File("stubs/root/su").getAbsolutePath()});
        new ConfigStore(fixture.app).setRootShellAllowed(true);
        VirtualScreenManager.host = new VirtualScreenHostStandIn();
        Settings.Secure.putString(fixture.app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                DshaAccessibilityService.component(fixture.app));
        DshaAccessibilityService screen = Robolectric.setupService(DshaAccessibilityService.class);
        ReflectionHelpers.callInstanceMethod(screen, "onServiceConnected");
        assertEquals("", ScreenMode.request(fixture.app, ScreenModePolicy.Mode.VIRTUAL, "portrait").code);
        int display = VirtualScreenManager.from(fixture.app).status().getInt("displayId");
        return window -> {
            shadowOf(window).setDisplayId(display);
            shadowOf(screen).setWindowsOnDisplay(display, List.of(window));
        };
    }

    private static AccessibilityWindowInfo passwordScreen() {
        AccessibilityNodeInfo password = BridgeFixture.node("hunter2", new Rect(20, 400, 1000, 500));
        password.setPassword(true);
        return BridgeFixture.mailWindow(password);
    }

    /** The guest's semantic read, answered on the question it shows the user. */
    private static String askedRead(BridgeFixture fixture, boolean allow) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        Future<String> read = Executors.newSingleThreadExecutor().submit(() -> fixture.call("/vscreen/read", "{}"));
        boolean asked = GuestFixture.until(() -> ShadowDialog.getLatestDialog() != before || read.isDone(), 10_000L);
        assertTrue(read.isDone() ? read.get() : "no question", asked && ShadowDialog.getLatestDialog() != before);
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(GuestFixture.texts(question.getWindow().getDecorView())
                .contains("Confirm the virtual screen action on com.example.mail"));
        if (allow) question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else question.cancel();
        assertTrue(GuestFixture.until(read::isDone, 10_000L));
        return read.get();
    }

    @Test
    @Config(shadows = FreshWindows.class)
    public void theDefaultRulesAskAndASensitiveScreenAsksEvenWhereTheAppRuleAllows() throws Exception {
        ReflectionHelpers.setStaticField(VirtualScreenManager.class, "instance", null);
        try (BridgeFixture fixture = new BridgeFixture().guest()) {
            Consumer<AccessibilityWindowInfo> show = virtualScreen(fixture);
            Robolectric.buildActivity(VirtualScreenActivity.class).setup();
            show.accept(BridgeFixture.mailWindow());
            String read = askedRead(fixture, true);
            assertTrue(read, read.startsWith("200 ") && read.contains("Send"));

            assertTrue(new DeviceGrants(fixture.app).setScreenPolicy(ScreenConfirmationPolicy.Mode.CUSTOM,
                    Map.of("com.example.mail", ScreenConfirmationPolicy.Rule.ALLOW)));
            show.accept(passwordScreen());
            assertEquals("409 {\"ok\":false,\"error\":\"SENSITIVE_SCREEN_ASK\",\"category\":\"PASSWORD\","
                    + "\"nextAction\":\"HANDOFF_TO_USER\"}", askedRead(fixture, false));
            assertEquals("", VirtualScreenManager.from(fixture.app).stop());
        }
    }

    @Test
    public void aCapitalisedVerificationCodeFieldIsAnOtpScreen() {
        SensitiveScreenClassifier.Result result = SensitiveScreenClassifier.classify("com.example.mail", List.of(
                new SensitiveScreenClassifier.Node("", "", "Verification code", "", "android.widget.EditText",
                        false, true, 0)));
        assertEquals(SensitiveScreenPolicy.Category.OTP, result == null ? null : result.category);
    }

    @Test
    @Config(shadows = FreshWindows.class)
    public void aHandOffPausesTheAssistant() throws Exception {
        ReflectionHelpers.setStaticField(VirtualScreenManager.class, "instance", null);
        try (BridgeFixture fixture = new BridgeFixture().guest()) {
            virtualScreen(fixture).accept(passwordScreen());
            assertTrue(new DeviceGrants(fixture.app).setSensitiveScreenMode(SensitiveScreenPolicy.Category.PASSWORD,
                    SensitiveScreenPolicy.Mode.HANDOFF));
            assertEquals("409 {\"ok\":false,\"error\":\"SENSITIVE_SCREEN_HANDOFF\",\"category\":\"PASSWORD\","
                    + "\"nextAction\":\"HANDOFF_TO_USER\"}", fixture.call("/vscreen/read", "{}"));
            assertEquals("SCREEN_PAUSED", new JSONObject(fixture.call("/vscreen/read", "{}").substring(4)).getString("error"));
            assertEquals("", VirtualScreenManager.from(fixture.app).stop());
        }
    }
}
