package com.talverex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityWindowInfo;

import com.talverex.app.assistant.AssistantService;
import com.talverex.app.assistant.AssistantSessionController;
import com.talverex.app.bridge.BridgeHandshake;
import com.talverex.app.control.PhoneControlCoordinator;
import com.talverex.app.core.GuestFixture;
import com.talverex.app.screen.ScreenMode;
import com.talverex.app.util.ScreenModePolicy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class HttpShellServiceTest {
    @Test
    public void aScreenReadForTheRunningTurnWaitsForTheUsersConfirmation() throws Exception {
        try (BridgeFixture fixture = new BridgeFixture().guest()) {
            Settings.Secure.putString(fixture.app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                    DshaAccessibilityService.component(fixture.app));
            DshaAccessibilityService screen = Robolectric.setupService(DshaAccessibilityService.class);
            ReflectionHelpers.callInstanceMethod(screen, "onServiceConnected");
            assertEquals(ScreenModePolicy.Switch.ALLOWED,
                    ScreenMode.request(fixture.app, ScreenModePolicy.Mode.PHYSICAL, "portrait").outcome);
            shadowOf(screen).setWindowsOnDisplay(0, List.of(BridgeFixture.mailWindow()));
            // The user asks from the floating assistant; the guest agent's turn then reads the screen.
            fixture.assistant();
            AssistantSessionController chat = AssistantSessionController.active();
            assertTrue(GuestFixture.until(() -> chat.snapshot().terminalKnown(), 10_000L));
            assertTrue(chat.send("ask: Which draft in my mail app should I send? first / second"));
            assertTrue(GuestFixture.until(() -> "1".equals(chat.snapshot().turnId()), 10_000L));
            Future<String> read = Executors.newSingleThreadExecutor().submit(() -> fixture.call("/screen/read",
                    new JSONObject().put("sessionId", chat.snapshot().binding().sessionId()).put("turnId", "1")
                            .put("format", "sense").toString()));
            fixture.assistant.withIntent(fixture.started(AssistantService.class)).startCommand(0, 2);
            ShadowWindowManagerImpl windows = Shadow.extract(fixture.app.getSystemService(WindowManager.class));
            View[] allow = new View[1];
            boolean prompted = GuestFixture.until(() -> windows.getViews().stream()
                    .anyMatch(view -> (allow[0] = GuestFixture.view(view, "Allow once")) != null), 10_000L);
            assertTrue(read.isDone() ? read.get() : "no prompt", prompted);
            assertTrue(GuestFixture.texts(allow[0].getRootView()).contains("Allow this phone action?\ncom.example.mail"));
            // The platform reports fresh window objects to each read; the shadow needs them again.
            shadowOf(screen).setWindowsOnDisplay(0, List.of(BridgeFixture.mailWindow()));
            allow[0].performClick();
            assertTrue(GuestFixture.until(read::isDone, 10_000L));
            String reply = read.get();
            assertTrue(reply, reply.startsWith("200 "));
            JSONObject sense = new JSONObject(reply.substring(4));
            assertEquals("dsha-screen-sense-v1", sense.getString("kind"));
            assertTrue(sense.getString("encodedState").contains("Send"));
            assertFalse(PhoneControlCoordinator.get(fixture.app).snapshot().needsObservation());

            // The answer ends the turn; its end, reported by the guest's hook, ends the phone task.
            assertTrue(chat.send("first"));
            assertTrue(GuestFixture.until(() -> AssistantSessionController.active() == null, 10_000L));
            assertNull(PhoneControlCoordinator.get(fixture.app).snapshot().binding());
        }
    }

    @Test
    public void refusesAScreenReadWithGuidanceWhileOverlaysAreNotAllowed() throws Exception {
        try (BridgeFixture fixture = new BridgeFixture().guest()) {
            String session = fixture.dsh("sessions.send", null, "ask: Which draft should I send? first / second").getString("sessionId");
            ShadowSettings.setCanDrawOverlays(false);
            JSONObject refused = new JSONObject(fixture.call("/screen/read", new JSONObject()
                    .put("sessionId", session).put("turnId", "1").toString()).substring(4));
            assertEquals("ASSISTANT_OVERLAY_PERMISSION_REQUIRED", refused.getString("error"));
            assertFalse(refused.getBoolean("automaticRetry"));
            assertTrue(refused.getString("guidance").startsWith("This phone tool has not executed."));
            assertNull(PhoneControlCoordinator.get(fixture.app).snapshot().binding());
        }
    }

    @Test
    public void servesOnlyARequestSignedOverItsOwnFreshChallenge() throws Exception {
        BridgeFixture fixture = new BridgeFixture().open();
        File descriptor = fixture.descriptorFile();
        JSONObject published = new JSONObject(GuestFixture.read(descriptor));
        assertEquals(published.getString("bridgeRunId"), HttpShellService.currentScreenConnection(fixture.app));
        assertEquals(Set.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE),
                Files.getPosixFilePermissions(descriptor.toPath()));

        // Signed, but no ready Web run owns the task hook.
        assertEquals("409 [TASK_NOT_READY]", fixture.call("/task/claim", "{}"));
        assertEquals("404 {\"error\":\"BRIDGE_ROUTE_UNKNOWN\"}", fixture.call("/task/stop", "{}"));
        String rejected = "401 {\"error\":\"BRIDGE_PROOF_REJECTED\"}";
        assertEquals(rejected, fixture.post("/task/claim", "{}", Map.of()));
        Map<String, String> once = fixture.sign("/task/claim", "{}");
        assertEquals("409 [TASK_NOT_READY]", fixture.post("/task/claim", "{}", once));
        assertEquals(rejected, fixture.post("/task/claim", "{}", once));
        assertEquals(rejected, fixture.post("/task/claim", "{\"port\":1}", fixture.sign("/task/claim", "{}")));
        assertEquals(rejected, fixture.post("/task/ack", "{}", fixture.sign("/task/claim", "{}")));
        assertEquals("LOCAL_DSH_NOT_READY", new JSONObject(fixture.call("/screen/read", "{}").substring(4)).getString("error"));
        HttpURLConnection forged = (HttpURLConnection) new URL(published.getString("baseUrl")
                + BridgeHandshake.PATH + "?clientNonce=" + BridgeHandshake.nonce()).openConnection();
        forged.setRequestProperty("X-DSHA-Application", published.getString("applicationId"));
        forged.setRequestProperty("X-DSHA-Bridge-Run", published.getString("bridgeRunId"));
        forged.setRequestProperty("Authorization", "Bearer " + "A".repeat(43));
        assertEquals(401, forged.getResponseCode());

        fixture.bridge.destroy();
        assertFalse(descriptor.exists());
        assertNull(HttpShellService.currentScreenConnection(fixture.app));
    }
}
