package com.talverex.app.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.appcompat.app.AlertDialog;

import com.talverex.app.DshaAccessibilityService;
import com.talverex.app.DshaApp;
import com.talverex.app.ForegroundActivity;
import com.talverex.app.HttpShellService;
import com.talverex.app.capabilities.CapabilityBroker;
import com.talverex.app.capabilities.CapabilityRequest;
import com.talverex.app.core.DeviceGrants;
import com.talverex.app.core.HarnessController;
import com.talverex.app.core.InstallationIdentity;
import com.talverex.app.core.RuntimeSnapshot;
import com.talverex.app.extdev.ExternalDeviceHost;
import com.talverex.app.screen.ScreenMode;
import com.talverex.app.screen.ScreenTargetResolver;
import com.talverex.app.vscreen.VirtualScreenManager;
import com.talverex.app.vscreen.VirtualScreenSensitiveProbe;
import com.talverex.app.vscreen.VscreenTargetEvidence;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

/** The core's routes as the app's side sees them, and the bridge's /vscreen/* and /app/extdev/* routes. */
public final class VirtualScreenRoutes {
    /** Routes that only read; any other route may change the core's state. */
    private static final Set<String> READ_ONLY = Set.of("/vscreen/status", "/vscreen/preview", "/vscreen/observe",
            "/vscreen/observation-region", "/vscreen/observation-release");
    private static final String[] CORE = {"tap", "swipe", "key", "text", "launch", "preview", "rotate"};
    private static final String[] SEMANTIC = {"see", "anchor", "anchored-click", "read", "click", "type"};
    private static final long REQUEST_MS = 30_000L;

    private VirtualScreenRoutes() {}

    /** True when a failed request on path may still have acted (fails closed for unknown paths). */
    public static boolean mutatesCore(String path) {
        return !READ_ONLY.contains(path);
    }

    /** Registers the routes with the bridge; every body is a JSON object, every reply too. */
    public static void register(Context context, BiConsumer<String, HttpShellService.Route> routes) {
        VirtualScreenManager manager = VirtualScreenManager.from(context);
        routes.accept("POST /vscreen/status", request -> reply(manager.request("/vscreen/status", "")
                .put("state", manager.state().name())));
        routes.accept("POST /vscreen/start", request -> reply(gate(context) != null ? refused(gate(context))
                : code(manager.start(request.json().optString("orientation", "portrait")))));
        routes.accept("POST /vscreen/stop", request -> reply(code(manager.stop())));
        for (String route : CORE) {
            routes.accept("POST /vscreen/" + route, request -> reply(gate(context) != null ? refused(gate(context))
                    : manager.request("/vscreen/" + route, query(request.json()))));
        }
        for (String route : SEMANTIC) {
            routes.accept("POST /vscreen/" + route, request -> reply(semantic(context, manager, route, request.json())));
        }
        String[] extdev = {"status", "enable", "discover", "connect", "pair", "inspect", "bind", "forget", "operate",
                "import", "preflight", "describe-install", "install", "watch"};
        for (String route : extdev) {
            routes.accept("POST /app/extdev/" + route, request -> {
                try {
                    return reply(external(context, route, request.json()));
                } catch (Exception failure) {
                    String message = String.valueOf(failure.getMessage());
                    return reply(refused(failure instanceof JSONException ? "BRIDGE_REQUEST_INVALID"
                            : message.startsWith("[") ? message.substring(1, Math.max(1, message.indexOf(']')))
                            : message.split("[: ]")[0]).put("detail", SensitiveData.redact(message)));
                }
            });
        }
    }

    private static HttpShellService.Reply reply(JSONObject body) throws Exception {
        if (!body.optBoolean("ok") && !body.has("nextAction") && body.has("error")) {
            body.put("nextAction", VirtualScreenObservationHint.statusNextAction(body.optString("error"), false));
        }
        return new HttpShellService.Reply(body.optBoolean("ok") ? 200 : 409, body.toString());
    }

    private static JSONObject refused(String code) throws Exception {
        return new JSONObject().put("ok", false).put("error", code);
    }

    private static JSONObject code(String code) throws Exception {
        return code.isEmpty() ? new JSONObject().put("ok", true) : refused(code);
    }

    // The agent may use the virtual screen only in the user's virtual mode and while not paused.
    private static String gate(Context context) {
        if (HttpShellService.screenPaused()) return "SCREEN_PAUSED";
        return ScreenModePolicy.rejection(ScreenMode.current(context), ScreenModePolicy.Domain.VIRTUAL);
    }

    private static String query(JSONObject body) throws Exception {
        StringBuilder out = new StringBuilder();
        for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            out.append(out.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(body.optString(key), "UTF-8").replace("+", "%20"));
        }
        return out.toString();
    }

    /**
     * Semantic routes run as brokered screen requests on the virtual screen's app window, for the
     * bridge run and ready page they came with; the user's app policy or consent allows the app, or the user when asked.
     */
    private static JSONObject semantic(Context context, VirtualScreenManager manager, String route, JSONObject body)
            throws Exception {
        String gate = gate(context);
        if (gate != null) return refused(gate);
        PreviewPageSession.Identity page = HarnessController.get(context).getReadyWebPageIdentity();
        String run = HttpShellService.currentScreenConnection(context);
        if (page == null || run == null) return refused("LOCAL_DSH_NOT_READY");
        JSONObject status = manager.request("/vscreen/status", "");
        if (!status.optBoolean("ok")) return status;
        int display = status.getInt("displayId");
        ScreenTarget target;
        try {
            AccessibilityNodeInfo root = DshaAccessibilityService.virtualRoot(display);
            if (root == null) return refused(DshaAccessibilityService.displayWindowDiagnostic(display));
            target = ScreenTargetResolver.identity(display, root);
            root.recycle();
        } catch (DshaAccessibilityService.TargetChangedException unavailable) {
            return refused(unavailable.getMessage());
        }
        VscreenTargetEvidence.Observation kind = route.equals("see") ? VscreenTargetEvidence.Observation.PIXEL
                : route.equals("anchor") ? VscreenTargetEvidence.Observation.OBSERVED_ANCHOR
                : route.equals("anchored-click") ? VscreenTargetEvidence.Observation.ANCHORED_NODE
                : route.equals("type") ? VscreenTargetEvidence.Observation.EDITOR : VscreenTargetEvidence.Observation.NODE;
        DeviceGrants grants = new DeviceGrants(context);
        // A sensitive screen asks or hands off as the user's sensitive-screen policy says, whatever the app rule.
        VirtualScreenSensitiveProbe.Evidence sensitive = VirtualScreenSensitiveProbe.read(display, target.packageName);
        if (sensitive.targetChanged) return refused("SCREEN_TARGET_CHANGED");
        SensitiveScreenPolicy.Decision decision = grants.sensitiveScreenPolicy().decide(sensitive.category, target.packageName);
        JSONObject sensitiveRefusal = refused("SENSITIVE_SCREEN_" + decision.name())
                .put("category", SensitiveScreenPolicy.labelCode(sensitive.category))
                .put("nextAction", VirtualScreenObservationHint.HANDOFF_TO_USER);
        if (decision == SensitiveScreenPolicy.Decision.HANDOFF) {
            // Hand off pauses the assistant so the user acts on the phone; after resuming it must observe again.
            HttpShellService.setScreenPaused(context, true);
            return sensitiveRefusal;
        }
        VscreenTargetEvidence evidence;
        try {
            evidence = new VscreenTargetEvidence(status.getString("coreInstance"), status.getString("generation"),
                    display, target.windowId, target.packageName, kind, body.optLong("frameSeq", status.optLong("frameSeq")),
                    route.equals("anchor") ? body.optString("observationId") : body.optString("anchorId"),
                    grants.consentSnapshot().revision());
        } catch (IllegalArgumentException invalid) {
            return refused(invalid.getMessage());
        }
        ScreenConfirmationPolicy policy = grants.screenPolicy();
        boolean ask = decision == SensitiveScreenPolicy.Decision.ASK;
        String title = UiText.format(UiText.choose("确认虚拟屏上 %s 的操作", "Confirm the virtual screen action on %s"), target.packageName);
        // The user is asked unless the app rule or the global consent allows; a sensitive screen on ask always asks.
        if ((ask || !(policy.allows(target.packageName) || grants.consentPolicy().effective(NativeConsentPolicy.Decision.ASK)
                == NativeConsentPolicy.Decision.ALLOW)) && !confirm(title, ask ? route + " · " + sensitive.category : route)) {
            return ask ? sensitiveRefusal : refused("SCREEN_CONFIRMATION_REQUIRED");
        }
        CapabilityBroker broker = DshaApp.from(context).capabilityBroker();
        long deadline = SystemClock.elapsedRealtime() + REQUEST_MS;
        String install = InstallationIdentity.loadOrCreate(context);
        CapabilityRequest request = CapabilityRequest.create("screen", route,
                new RuntimeSnapshot.Epoch(page.generation(), page.instanceId(), install), install, run, evidence,
                policy.revision, broker.epoch("screen"), deadline);
        if (!broker.authorize(request)) return refused("SCREEN_CONFIRMATION_REQUIRED");
        BooleanSupplier authority = () -> run.equals(HttpShellService.currentScreenConnection(context))
                && !HttpShellService.screenPaused() && SystemClock.elapsedRealtime() < deadline;
        return manager.semantic(route, broker, request, authority, display, body);
    }

    /** External devices: a host per request, bound to this bridge run for dispatch. */
    private static JSONObject external(Context context, String route, JSONObject body) throws Exception {
        String run = HttpShellService.currentScreenConnection(context);
        ExternalDeviceHost host = new ExternalDeviceHost(context,
                () -> run != null && run.equals(HttpShellService.currentScreenConnection(context)));
        JSONObject ok = new JSONObject().put("ok", true);
        switch (route) {
            case "status": return host.status().put("ok", true);
            case "enable": return ok.put("enabled", host.setEnabled(body.getBoolean("enabled")) && host.enabled());
            case "discover": return host.discover().put("ok", true);
            case "connect": return host.connect(body.getString("target")).put("ok", true);
            case "pair": return host.pair(body.getString("target")).put("ok", true);
            case "inspect": return host.inspectTarget(body.getString("serial")).put("ok", true);
            case "bind": return ok.put("bound", host.bind(body));
            case "forget": return ok.put("forgotten", host.forgetTarget());
            case "import": return host.importImage(body.getString("path")).put("ok", true);
            case "preflight": return host.preflight(body.getString("partition"),
                    host.importedFile(body.getString("file"))).put("ok", true);
            case "describe-install": return host.describeInstall(body.getString("name")).put("ok", true);
            case "install":
                JSONObject plan = host.describeInstall(body.getString("name"));
                if (!confirm(plan.optString("name") + " → " + plan.optString("serial") + " (" + plan.optString("kind")
                        + " " + plan.optString("level") + ")\nsha256 " + plan.optString("sha256"))) {
                    return refused("CONFIRMATION_DENIED");
                }
                return host.install(body.getString("name"), body.getString("sha256"), body.getLong("epoch")).put("ok", true);
            case "watch": return host.watch(body.optString("mode", "events"), body.optString("since"),
                    body.optInt("samples", 3), body.optInt("stable", 2)).put("ok", true);
            default:
                ExternalDevicePolicy.Plan planned = ExternalDevicePolicy.plan(body.getString("operation"),
                        body.optString("target"), body.optString("value"));
                ExternalTargetBinding bound = host.confirmationTarget();
                boolean confirmed = planned.allowed() && planned.risk != ExternalDevicePolicy.Risk.L0
                        && confirm(ExternalDevicePolicy.summary(planned, bound == null ? null : bound.serial, null, null, 0));
                return host.operate(body.getString("operation"), body.optString("target"), body.optString("value"),
                        confirmed).put("ok", true);
        }
    }

    private static boolean confirm(String summary) throws InterruptedException {
        return confirm(UiText.choose("确认外接设备操作", "Confirm the external device action"), summary);
    }

    // Asks the user on the resumed screen; no answer within a minute is a refusal.
    private static boolean confirm(String title, String summary) throws InterruptedException {
        Activity activity = ForegroundActivity.current();
        if (activity == null) return false;
        boolean[] allowed = {false};
        CountDownLatch answered = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(() -> new AlertDialog.Builder(activity)
                .setTitle(title).setMessage(summary)
                .setPositiveButton(UiText.choose("允许", "Allow"), (d, w) -> allowed[0] = true)
                .setOnDismissListener(d -> answered.countDown()).show());
        return answered.await(60, TimeUnit.SECONDS) && allowed[0];
    }
}
