package com.talverex.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Rect;
import android.service.notification.StatusBarNotification;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.talverex.app.assistant.AssistantBinding;
import com.talverex.app.assistant.AssistantService;
import com.talverex.app.assistant.LocalAssistantBackend;
import com.talverex.app.bridge.BridgeConnectionDescriptor;
import com.talverex.app.bridge.BridgeHandshake;
import com.talverex.app.control.PhoneControlCoordinator;
import com.talverex.app.core.GuestFixture;
import com.talverex.app.core.HarnessController;
import com.talverex.app.util.WebStartProtection;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAccessibilityWindowInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

/**
 * The app bridge with, optionally, the guest stand-in's Web started as the launch tab starts it;
 * {@link #call} talks to the bridge as the guest's task hook does.
 */
public final class BridgeFixture implements AutoCloseable {
    public final Application app = (Application) GuestFixture.app();
    public final HarnessController controller = HarnessController.get(app);
    public ServiceController<HttpShellService> bridge;
    public ServiceController<AssistantService> assistant;

    /** A fresh app: overlays and notifications allowed, no task state from earlier tests. */
    public BridgeFixture() throws Exception {
        ShadowProcess.setUid(HarnessServiceTest.realUid());
        ReflectionHelpers.setStaticField(AgentTaskNotifications.class, "instance", null);
        ReflectionHelpers.setStaticField(PhoneControlCoordinator.class, "instance", null);
        ReflectionHelpers.setStaticField(ForegroundActivity.class, "resumed", new WeakReference<>(null));
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO);
        HttpShellService.setScreenPaused(app, false);
    }

    /** Deploys the runtime, opens the bridge and waits for the guest Web to be ready. */
    public BridgeFixture guest() throws Exception {
        GuestFixture.deploy(app);
        open();
        WebStartProtection.Ticket ticket = controller.protection().begin();
        assertTrue(controller.protection().promote(ticket.id(), this, () -> true));
        assertTrue(controller.startProtectedWeb(ticket, false, false, null));
        assertTrue(controller.startFailure(), GuestFixture.until(() -> controller.getReadyWebPageIdentity() != null, 20_000L));
        return this;
    }

    public BridgeFixture open() {
        new File(controller.proot().getRootfsDir(), "root").mkdirs();
        bridge = Robolectric.buildService(HttpShellService.class).create().startCommand(0, 1);
        return this;
    }

    public File descriptorFile() {
        return new File(controller.proot().getRootfsDir(), "run/dsha-bridge/connection.json");
    }

    /** A signed POST through a fresh challenge: "status body". */
    public String call(String target, String body) throws Exception {
        return post(target, body, sign(target, body));
    }

    /** Takes a challenge with the descriptor's token and signs the request with it, as the guest does. */
    public Map<String, String> sign(String target, String body) throws Exception {
        JSONObject d = new JSONObject(GuestFixture.read(descriptorFile()));
        BridgeConnectionDescriptor descriptor = new BridgeConnectionDescriptor(d.getString("applicationId"),
                d.getString("installInstanceId"), d.getString("bridgeRunId"), d.getLong("generation"),
                d.getInt("port"), d.getString("token"));
        String clientNonce = BridgeHandshake.nonce();
        HttpURLConnection challenge = (HttpURLConnection) new URL(descriptor.baseUrl()
                + BridgeHandshake.PATH + "?clientNonce=" + clientNonce).openConnection();
        challenge.setRequestProperty("X-DSHA-Application", descriptor.applicationId());
        challenge.setRequestProperty("X-DSHA-Bridge-Run", descriptor.bridgeRunId());
        challenge.setRequestProperty("Authorization", "Bearer " + d.getString("token"));
        JSONObject issued = new JSONObject(read(challenge));
        String serverNonce = issued.getString("serverNonce");
        assertTrue(BridgeHandshake.matches(BridgeHandshake.serverProof(descriptor, serverNonce, clientNonce),
                issued.getString("proof")));
        return Map.of("X-DSHA-Server-Nonce", serverNonce, "X-DSHA-Client-Nonce", clientNonce,
                "X-DSHA-Proof", BridgeHandshake.clientProof(descriptor, serverNonce, clientNonce,
                        "POST", target, BridgeHandshake.sha(body.getBytes(StandardCharsets.UTF_8))));
    }

    public String post(String target, String body, Map<String, String> headers) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(new JSONObject(GuestFixture.read(descriptorFile()))
                .getString("baseUrl") + target).openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        headers.forEach(post::setRequestProperty);
        try (OutputStream out = post.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        return post.getResponseCode() + " " + read(post);
    }

    public static String read(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Calls the guest's assistant API with the app's own client; a new conversation when session is null. */
    public JSONObject dsh(String method, String session, String text) throws Exception {
        LocalAssistantBackend backend = new LocalAssistantBackend(app);
        String host = backend.call("sessions.list", new JSONObject()).getString("hostInstanceId");
        if (session == null) session = backend.call("sessions.create", new JSONObject().put("hostInstanceId", host)).getString("sessionId");
        return backend.call(method, new JSONObject().put("sessionId", session).put("text", text)).put("sessionId", session);
    }

    /** A new conversation of the guest, bound to the floating assistant as the picker binds it. */
    public ServiceController<AssistantService> assistant() throws Exception {
        LocalAssistantBackend backend = new LocalAssistantBackend(app);
        String host = backend.call("sessions.list", new JSONObject()).getString("hostInstanceId");
        String session = dsh("sessions.status", null, "").getString("sessionId");
        AssistantService.bind(app, new AssistantBinding(host, session, "local-" + backend.generation + "-" + host,
                backend.generation), backend);
        return assistant = Robolectric.buildService(AssistantService.class, started(AssistantService.class)).create().startCommand(0, 1);
    }

    public static final String LONG_ASK = "find every invoice from last quarter that is still unpaid and draft a short friendly reminder for each of the customers involved please";

    /** The task row whose text starts with the phase, or null. */
    public Notification taskRow(String phase) {
        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            String text = posted.getNotification().extras.getString(Notification.EXTRA_TEXT, "");
            if (posted.getTag() != null && posted.getTag().startsWith("dsha-task:") && text.startsWith(phase)) {
                return posted.getNotification();
            }
        }
        return null;
    }

    public static Notification.Action action(Notification row, String title) {
        return Arrays.stream(row.actions).filter(action -> title.contentEquals(action.title)).findFirst().orElseThrow();
    }

    /** Waits, idling the main looper, for the app to start the service. */
    public Intent started(Class<?> service) throws InterruptedException {
        Intent[] found = new Intent[1];
        assertTrue(GuestFixture.until(() -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                if (service.getName().equals(next.getComponent().getClassName())) found[0] = next;
            }
            return found[0] != null;
        }, 10_000L));
        return found[0];
    }

    @Override public void close() {
        if (assistant != null) assistant.destroy();
        if (controller.isWebRunning()) controller.stopWeb();
        if (bridge != null) bridge.destroy();
    }

    /** The mail app's window 7, as the accessibility service reports it: a Send button and the extra nodes. */
    public static AccessibilityWindowInfo mailWindow(AccessibilityNodeInfo... extra) {
        AccessibilityNodeInfo root = node(null, new Rect(0, 0, 1080, 2400));
        root.setPackageName("com.example.mail");
        ReflectionHelpers.setField(root, "mWindowId", 7);
        AccessibilityNodeInfo send = node("Send", new Rect(20, 2200, 300, 2350));
        send.setClickable(true);
        send.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
        shadowOf(root).addChild(send);
        for (AccessibilityNodeInfo node : extra) shadowOf(root).addChild(node);
        AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
        ShadowAccessibilityWindowInfo shadow = shadowOf(window);
        shadow.setId(7);
        shadow.setType(AccessibilityWindowInfo.TYPE_APPLICATION);
        shadow.setDisplayId(0);
        shadow.setActive(true);
        shadow.setFocused(true);
        shadow.setBoundsInScreen(new Rect(0, 0, 1080, 2400));
        shadow.setRoot(root);
        return window;
    }

    public static AccessibilityNodeInfo node(String text, Rect bounds) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setText(text);
        node.setBoundsInScreen(bounds);
        node.setVisibleToUser(true);
        node.setEnabled(true);
        return node;
    }
}
