package com.talverex.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.Display;
import android.view.accessibility.AccessibilityNodeInfo;

import com.talverex.app.assistant.AssistantService;
import com.talverex.app.bridge.BridgeConnectionDescriptor;
import com.talverex.app.bridge.BridgeHandshake;
import com.talverex.app.capabilities.CapabilityBroker;
import com.talverex.app.capabilities.CapabilityRequest;
import com.talverex.app.capabilities.ScreenTargetEvidence;
import com.talverex.app.control.ControlTaskAuthority;
import com.talverex.app.control.PhoneControlCoordinator;
import com.talverex.app.control.ScreenAuthorityBindings;
import com.talverex.app.control.ScreenControlConfirmation;
import com.talverex.app.core.DeviceGrants;
import com.talverex.app.core.DiagnosticLog;
import com.talverex.app.core.HarnessController;
import com.talverex.app.core.InstallationIdentity;
import com.talverex.app.core.RuntimeSnapshot;
import com.talverex.app.screen.ScreenReply;
import com.talverex.app.screen.ScreenTargetResolver;
import com.talverex.app.util.AppIdentity;
import com.talverex.app.util.ApplicationServiceSlot;
import com.talverex.app.util.BridgePortPolicy;
import com.talverex.app.util.NativeConsentPolicy;
import com.talverex.app.util.PreviewPageSession;
import com.talverex.app.util.ScreenConfirmationPolicy;
import com.talverex.app.util.ScreenRequestExecutor;
import com.talverex.app.util.ScreenSessionGrant;
import com.talverex.app.util.ScreenTarget;
import com.talverex.app.util.SensitiveAppPolicy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * The app's loopback bridge for the guest agent. It listens on 127.0.0.1 in BridgePortPolicy's
 * range and announces itself by writing its descriptor to the guest's
 * /run/dsha-bridge/connection.json. A caller presents the descriptor token to GET
 * /bridge/challenge and then signs each request with BridgeHandshake's client proof over that
 * one-use challenge.
 */
public final class HttpShellService extends Service {
    private static final ScreenSessionGrant SCREEN_GRANT = new ScreenSessionGrant();
    private static final AtomicLong RUNS = new AtomicLong();
    private static final int BODY_LIMIT = 64 * 1024, HEAD_LIMIT = 16 * 1024, CHALLENGES = 64;
    private static final long CHALLENGE_MS = 30_000L, CONFIRM_MS = 61_000L,
            SCREEN_MS = CONFIRM_MS + ScreenRequestExecutor.RESPONSE_LIMIT_MILLIS;
    private static final ApplicationServiceSlot<HttpShellService> LIVE = new ApplicationServiceSlot<>();

    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, Challenge> challenges = new LinkedHashMap<>();
    private final ScreenRequestExecutor screen = new ScreenRequestExecutor();
    private final Set<ControlTaskAuthority.Binding> phoneTasks = ConcurrentHashMap.newKeySet();
    private final ExecutorService connections = Executors.newFixedThreadPool(8);
    private volatile BridgeConnectionDescriptor descriptor;
    private ServerSocket listener;
    private File published;

    /** One bridge request: method, path, the signed target (path and query), query and body. */
    public record Request(String method, String path, String target, Map<String, String> query, byte[] body) {
        public JSONObject json() throws org.json.JSONException {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        }
    }

    public record Reply(int status, String body) {}

    public interface Route {
        Reply handle(Request request) throws Exception;
    }

    private record Challenge(String clientNonce, long expiresAt) {}

    /** What a screen request was admitted under: the bridge run, the ready page and the task lease. */
    public static final class RequestScope {
        final String bridgeRun;
        final PreviewPageSession.Identity page;
        final ControlTaskAuthority.Lease lease;

        RequestScope(String bridgeRun, PreviewPageSession.Identity page, ControlTaskAuthority.Lease lease) {
            this.bridgeRun = bridgeRun; this.page = page; this.lease = lease;
        }
    }

    public static void start(Context context) {
        context.startService(new Intent(context, HttpShellService.class));
    }

    public static boolean screenPaused() {
        return SCREEN_GRANT.paused();
    }

    /** Pausing or resuming also revokes the current grant. */
    public static void setScreenPaused(Context context, boolean paused) {
        SCREEN_GRANT.setPaused(paused);
        DshaAccessibilityService.revokeRequests();
    }

    public static void revokeScreenGrant(Context context) {
        SCREEN_GRANT.revoke();
        DshaAccessibilityService.revokeRequests();
    }

    /** The run id of the open bridge, which local tasks bind the screen to; null when none is open. */
    public static String currentScreenConnection(Context context) {
        HttpShellService current = LIVE.current();
        BridgeConnectionDescriptor open = current == null ? null : current.descriptor;
        return open == null ? null : open.bridgeRunId();
    }

    /** What the guest's processes are told of the open bridge (DSHA_BRIDGE_URL...); empty when none is open. */
    public static Map<String, String> bridgeEnvironment() {
        HttpShellService current = LIVE.current();
        BridgeConnectionDescriptor open = current == null ? null : current.descriptor;
        return open == null ? Map.of() : open.environment();
    }

    @Override public void onCreate() {
        super.onCreate();
        routes();
    }

    /**
     * The route table, keyed "METHOD /path"; a key ending in "/*" serves a whole folder. The
     * virtual-screen routes (/vscreen/*) and the external-device routes (/app/extdev/*) are
     * registered here by their handlers.
     */
    private void routes() {
        for (String op : new String[]{"context", "event", "claim", "ack"}) {
            routes.put("POST /task/" + op, request -> task(op, request));
        }
        routes.put("POST /screen/read", this::screenRead);
        com.talverex.app.util.VirtualScreenRoutes.register(this, routes::put);
    }

    private void open() throws IOException {
        close();
        listener = BridgePortPolicy.bind(BridgePortPolicy.candidates());
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        descriptor = new BridgeConnectionDescriptor(AppIdentity.applicationId(),
                InstallationIdentity.loadOrCreate(this), UUID.randomUUID().toString(),
                RUNS.incrementAndGet(), listener.getLocalPort(),
                Base64.getUrlEncoder().withoutPadding().encodeToString(secret));
        publish();
        LIVE.attach(this);
        Thread accept = new Thread(this::accept, "dsha-bridge");
        accept.setDaemon(true);
        accept.start();
    }

    /** Writes the descriptor with its token, readable by the app user only, into the guest. */
    private void publish() throws IOException {
        File rootfs = HarnessController.get(this).proot().getRootfsDir(), dir = new File(rootfs, "run/dsha-bridge");
        if (!rootfs.isDirectory()) throw new IOException("ROOTFS_MISSING");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("BRIDGE_DESCRIPTOR_DIR");
        File temp = new File(dir, ".connection.json.tmp");
        Files.write(temp.toPath(), new JSONObject(descriptor.privateRecord()).toString().getBytes(StandardCharsets.UTF_8));
        temp.setReadable(false, false);
        temp.setReadable(true, true);
        published = new File(dir, "connection.json");
        Files.move(temp.toPath(), published.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private void accept() {
        ServerSocket socket = listener;
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                connections.execute(() -> serve(client));
            } catch (IOException | RuntimeException closed) {
                if (socket.isClosed()) return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            socket.setSoTimeout(10_000);
            Reply reply;
            try {
                reply = dispatch(socket.getInputStream());
            } catch (IOException | RuntimeException malformed) {
                reply = error(400, "BRIDGE_REQUEST_INVALID");
            }
            byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 " + reply.status() + " " + (reply.status() == 200 ? "OK" : "Error")
                    + "\r\nContent-Type: " + (reply.body().startsWith("{") ? "application/json" : "text/plain")
                    + "; charset=utf-8\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
        } catch (IOException ignored) {
            // The caller went away.
        }
    }

    private Reply dispatch(InputStream in) throws IOException {
        String[] line = readLine(in).split(" ");
        if (line.length != 3) throw new IOException("BRIDGE_REQUEST_LINE");
        Map<String, String> headers = new HashMap<>();
        int size = 0;
        for (String header; !(header = readLine(in)).isEmpty(); ) {
            if ((size += header.length()) > HEAD_LIMIT) throw new IOException("BRIDGE_HEADERS");
            int colon = header.indexOf(':');
            if (colon > 0) headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
        }
        int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
        if (length < 0 || length > BODY_LIMIT) return error(413, "BRIDGE_BODY_LIMIT");
        byte[] body = in.readNBytes(length);
        if (body.length != length) throw new IOException("BRIDGE_BODY_SHORT");
        String target = line[1];
        int mark = target.indexOf('?');
        Map<String, String> query = new HashMap<>();
        if (mark >= 0) {
            for (String pair : target.substring(mark + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        Request request = new Request(line[0], mark < 0 ? target : target.substring(0, mark), target, query, body);
        if ("GET".equals(request.method()) && BridgeHandshake.PATH.equals(request.path())) {
            return challenge(request, headers);
        }
        if (!signed(request, headers)) return error(401, "BRIDGE_PROOF_REJECTED");
        Route route = routes.get(request.method() + " " + request.path());
        if (route == null) {
            route = routes.get(request.method() + " " + request.path().substring(0, request.path().lastIndexOf('/') + 1) + "*");
        }
        if (route == null) return error(404, "BRIDGE_ROUTE_UNKNOWN");
        try {
            return route.handle(request);
        } catch (Exception failure) {
            return error(500, "BRIDGE_ROUTE_FAILED");
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0 || line.size() > HEAD_LIMIT) throw new IOException("BRIDGE_LINE");
            if (b != '\r') line.write(b);
        }
        return line.toString(StandardCharsets.US_ASCII.name());
    }

    /** Issues a one-use server nonce to a caller that presents the descriptor's token. */
    private Reply challenge(Request request, Map<String, String> headers) throws IOException {
        BridgeConnectionDescriptor current = descriptor;
        String authorization = headers.getOrDefault("authorization", "");
        String clientNonce = request.query().get("clientNonce");
        if (current == null || !authorization.startsWith("Bearer ") || !current.authenticates(
                headers.get("x-dsha-application"), headers.get("x-dsha-bridge-run"), authorization.substring(7))) {
            return error(401, "BRIDGE_TOKEN_REJECTED");
        }
        if (!BridgeHandshake.nonceValid(clientNonce)) return error(400, "BRIDGE_NONCE_INVALID");
        String serverNonce = BridgeHandshake.nonce();
        long now = SystemClock.elapsedRealtime();
        synchronized (challenges) {
            challenges.values().removeIf(old -> old.expiresAt() <= now);
            Iterator<String> oldest = challenges.keySet().iterator();
            while (challenges.size() >= CHALLENGES && oldest.hasNext()) { oldest.next(); oldest.remove(); }
            challenges.put(serverNonce, new Challenge(clientNonce, now + CHALLENGE_MS));
        }
        try {
            return new Reply(200, new JSONObject().put("serverNonce", serverNonce)
                    .put("proof", BridgeHandshake.serverProof(current, serverNonce, clientNonce)).toString());
        } catch (org.json.JSONException impossible) {
            throw new IOException(impossible);
        }
    }

    /** The request carries a client proof over its method, target and body for an unused challenge. */
    private boolean signed(Request request, Map<String, String> headers) {
        BridgeConnectionDescriptor current = descriptor;
        String serverNonce = headers.get("x-dsha-server-nonce");
        Challenge issued;
        synchronized (challenges) {
            issued = serverNonce == null ? null : challenges.remove(serverNonce);
        }
        if (current == null || issued == null || issued.expiresAt() <= SystemClock.elapsedRealtime()
                || !issued.clientNonce().equals(headers.get("x-dsha-client-nonce"))) return false;
        return BridgeHandshake.matches(BridgeHandshake.clientProof(current, serverNonce, issued.clientNonce(),
                request.method(), request.target(), BridgeHandshake.sha(request.body())), headers.get("x-dsha-proof"));
    }

    private static Reply error(int status, String code) {
        return new Reply(status, "{\"error\":\"" + code + "\"}");
    }

    /**
     * The agent task hook: context/event/claim/ack go to the task notifications. The accepted end
     * of a turn that held the screen through this bridge also ends its local phone task.
     */
    private Reply task(String op, Request request) throws Exception {
        String body = new String(request.body(), StandardCharsets.UTF_8);
        String result = AgentTaskNotifications.get(this).bridge(op, body);
        if ("event".equals(op) && "OK".equals(result)) {
            JSONObject event = new JSONObject(body);
            String session = event.optString("session"), turn = Long.toString(event.optLong("turn"));
            for (ControlTaskAuthority.Binding ended : phoneTasks) {
                if ("ended".equals(event.optString("phase")) && ended.taskSessionId().equals(session)
                        && ended.turnId().equals(turn) && phoneTasks.remove(ended)) {
                    PhoneControlCoordinator.get(this).completeLocal(ended);
                    AssistantService.finishLocalTask(this, ended);
                }
            }
        }
        return new Reply(result.startsWith("[") ? 409 : 200, result);
    }

    /**
     * Reads the physical screen for a local task turn: the task UI must be up, the task must hold
     * the screen, and the policy, a turn grant, the global consent or the user's confirmation must
     * allow the window's app.
     */
    private Reply screenRead(Request request) throws Exception {
        JSONObject body = request.json();
        long startedAt = SystemClock.elapsedRealtime();
        HarnessController controller = HarnessController.get(this);
        PreviewPageSession.Identity page = controller.getReadyWebPageIdentity();
        BridgeConnectionDescriptor current = descriptor;
        if (page == null) return refused("LOCAL_DSH_NOT_READY");
        ControlTaskAuthority.Binding task;
        try {
            task = new ControlTaskAuthority.Binding(ControlTaskAuthority.Owner.LOCAL_DSH,
                    current.bridgeRunId(), body.optString("sessionId"), body.optString("turnId"));
            ControlTaskAuthority.localTurn(task.turnId());
        } catch (IllegalArgumentException invalid) {
            return refused(invalid.getMessage());
        }
        AssistantService.TaskUiResult ui = AssistantService.ensureLocalTask(this, task);
        if (!ui.ready()) return new Reply(409, ui.failureReply());
        PhoneControlCoordinator coordinator = PhoneControlCoordinator.get(this);
        ControlTaskAuthority.Lease lease;
        try {
            coordinator.begin(task);
            phoneTasks.add(task);
            ui = AssistantService.prepareScreenOperation(this, task, true);
            if (!ui.ready()) return new Reply(409, ui.failureReply());
            lease = coordinator.lease(task);
        } catch (IllegalStateException refused) {
            return refused(refused.getMessage());
        }
        if (screenPaused()) return refused("SCREEN_PAUSED");
        ScreenTarget target;
        try {
            AccessibilityNodeInfo root = DshaAccessibilityService.virtualRoot(Display.DEFAULT_DISPLAY);
            if (root == null) return refused("SCREEN_TARGET_UNAVAILABLE");
            target = ScreenTargetResolver.identity(Display.DEFAULT_DISPLAY, root);
            root.recycle();
        } catch (DshaAccessibilityService.TargetChangedException unavailable) {
            return refused(unavailable.getMessage());
        }
        if (target.packageName.isEmpty()) return refused("SCREEN_TARGET_UNAVAILABLE");
        CapabilityBroker broker = DshaApp.from(this).capabilityBroker();
        DeviceGrants grants = new DeviceGrants(this);
        ScreenConfirmationPolicy policy = grants.screenPolicy();
        CapabilityRequest capability = CapabilityRequest.create("screen", "observe",
                new RuntimeSnapshot.Epoch(page.generation(), page.instanceId(), current.installInstanceId()),
                current.installInstanceId(), current.bridgeRunId(),
                new ScreenTargetEvidence(target.displayId, target.windowId, target.packageName),
                policy.revision, broker.epoch("screen"), startedAt + SCREEN_MS);
        try {
            coordinator.bindRequest(capability, lease);
        } catch (IllegalStateException changed) {
            return refused(changed.getMessage());
        }
        CapabilityCheck authority = new CapabilityCheck(this, new RequestScope(current.bridgeRunId(), page, lease),
                capability, startedAt, controller, SCREEN_MS);
        boolean allowed = policy.allows(target.packageName)
                || coordinator.turnGrants().allows(task.turnId(), target.packageName,
                        SensitiveAppPolicy.sensitive(target.packageName), policy.revision)
                || grants.consentPolicy().effective(NativeConsentPolicy.Decision.ASK) == NativeConsentPolicy.Decision.ALLOW
                ? broker.authorize(capability) : confirmed(broker, capability, target, task, policy, authority);
        if (!allowed) return refused("SCREEN_CONFIRMATION_DENIED");
        String format = body.optString("format", "sense");
        long observation = coordinator.beginObservation(lease);
        JSONObject result;
        try {
            result = screen.execute(authority, SystemClock::elapsedRealtime, capability.deadlineElapsedRealtimeMillis,
                    () -> DshaAccessibilityService.read(broker, capability, authority, format,
                            body.optBoolean("bounds"), body.optInt("max"), body.optBoolean("full")),
                    failure -> ScreenReply.refused("SCREEN_READ_FAILED"));
        } catch (ScreenRequestExecutor.Refused refused) {
            return refused(refused.code);
        }
        boolean ok = result.optBoolean("ok");
        if (ok) coordinator.observed(lease, observation, target);
        return new Reply(ok ? 200 : 409, result.toString());
    }

    /** Asks through the task's confirmation overlay; the answer counts only if no pause or revoke came between. */
    private boolean confirmed(CapabilityBroker broker, CapabilityRequest request, ScreenTarget target,
                              ControlTaskAuthority.Binding task, ScreenConfirmationPolicy policy,
                              CapabilityCheck authority) throws InterruptedException {
        PhoneControlCoordinator coordinator = PhoneControlCoordinator.get(this);
        ScreenControlConfirmation handler = coordinator.confirmationHandler();
        CapabilityBroker.Confirmation confirmation = handler == null ? null : broker.beginConfirmation(request);
        if (confirmation == null) return false;
        long revision = SCREEN_GRANT.revision();
        try (ScreenControlConfirmation.Prompt prompt = handler.confirm(request, target,
                () -> broker.pending(confirmation) && authority.getAsBoolean(), decision -> {
                    boolean allow = Boolean.TRUE.equals(decision.allowed()) && SCREEN_GRANT.completeConfirmation(
                            true, request, request.runtime, request.bridgeRunId, revision, policy.revision, true, false);
                    if (allow && decision.rememberTurn()) {
                        coordinator.turnGrants().remember(task.turnId(), target.packageName, policy.revision);
                    }
                    broker.resolve(confirmation, allow);
                })) {
            return confirmation.await(CONFIRM_MS, TimeUnit.MILLISECONDS) && broker.authorized(request);
        } finally {
            broker.finish(confirmation);
        }
    }

    private static Reply refused(String code) {
        return new Reply(409, ScreenReply.refused(code).toString());
    }

    /** Re-checked before and during a screen request: same bridge run, ready page and task lease, unpaused, in time. */
    public boolean capabilityOnce(RequestScope scope, CapabilityRequest request, long startedAt,
                                  HarnessController controller, long timeoutMillis) {
        BridgeConnectionDescriptor current = descriptor;
        return LIVE.current() == this && current != null && current.bridgeRunId().equals(scope.bridgeRun)
                && scope.page.equals(controller.getReadyWebPageIdentity())
                && PhoneControlCoordinator.get(this).current(scope.lease)
                && ScreenAuthorityBindings.current(request) && !screenPaused()
                && SystemClock.elapsedRealtime() - startedAt < timeoutMillis;
    }

    /** Each runtime start comes here again: a bridge that could not open retries, a lost descriptor is rewritten. */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (descriptor == null) open();
            else if (published == null || !published.isFile()) publish();
        } catch (IOException | RuntimeException failure) {
            DiagnosticLog.record(this, "BRIDGE", "START_FAILED " + failure.getMessage());
            close();
        }
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        close();
        connections.shutdownNow();
        super.onDestroy();
    }

    private void close() {
        LIVE.release(this);
        descriptor = null;
        if (published != null && !published.delete() && published.exists()) {
            DiagnosticLog.record(this, "BRIDGE", "DESCRIPTOR_LEFT");
        }
        published = null;
        try {
            if (listener != null) listener.close();
        } catch (IOException ignored) {
            // Already closed.
        }
        listener = null;
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
