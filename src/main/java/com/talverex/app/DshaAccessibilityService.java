package com.talverex.app;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Display;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.talverex.app.capabilities.CapabilityBroker;
import com.talverex.app.capabilities.CapabilityRequest;
import com.talverex.app.capabilities.WindowTargetEvidence;
import com.talverex.app.screen.ScreenMode;
import com.talverex.app.screen.ScreenReply;
import com.talverex.app.screen.ScreenRequestContext;
import com.talverex.app.screen.ScreenSemanticNode;
import com.talverex.app.screen.ScreenSenseReader;
import com.talverex.app.screen.ScreenSnapshotReader;
import com.talverex.app.screen.ScreenTargetResolver;
import com.talverex.app.util.AccessibilityEnableList;
import com.talverex.app.util.AccessibilityRepairState;
import com.talverex.app.util.ScreenConnectionEpoch;
import com.talverex.app.util.ScreenModePolicy;
import com.talverex.app.util.ScreenNodeLeaseStore;
import com.talverex.app.util.ScreenSenseStateStore;
import com.talverex.app.util.ScreenTarget;
import com.talverex.app.util.VirtualScreenTextInputPolicy;
import com.talverex.app.vscreen.VirtualScreenAccessibility;
import com.talverex.app.vscreen.VscreenTargetEvidence;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * The screen-control accessibility service. One connection is live at a time; every connect,
 * disconnect and revoke bumps its epoch, so requests, leases and sense states taken before stop
 * being current.
 */
public final class DshaAccessibilityService extends AccessibilityService {
    private static final ScreenConnectionEpoch<DshaAccessibilityService> CONNECTION =
            new ScreenConnectionEpoch<>();
    private static final ScreenSenseStateStore SENSE =
            new ScreenSenseStateStore(SystemClock::elapsedRealtime);
    private static final ScreenNodeLeaseStore<ScreenSemanticNode> LEASES =
            new ScreenNodeLeaseStore<>(SystemClock::elapsedRealtime, ScreenSemanticNode::recycle);
    /** The off-and-on repair run from AccessibilitySetupActivity; connections end it. */
    public static final AccessibilityRepairState REPAIR = new AccessibilityRepairState();

    /** The authorized target or connection changed while a request was running. */
    public static final class TargetChangedException extends Exception {
        public TargetChangedException(String code) {
            super(code);
        }
    }

    @Override protected void onServiceConnected() {
        CONNECTION.connect(this);
        REPAIR.connected();
    }

    @Override public boolean onUnbind(Intent intent) {
        disconnected();
        return super.onUnbind(intent);
    }

    @Override public void onDestroy() {
        disconnected();
        super.onDestroy();
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override public void onInterrupt() {
    }

    private void disconnected() {
        if (CONNECTION.disconnect(this)) {
            dropReads();
            REPAIR.platformDisconnected();
        }
    }

    private static void dropReads() {
        LEASES.clear();
        SENSE.clear();
    }

    /** "YES" or "NO" from the system's enabled list; "UNKNOWN" when it cannot be read. */
    public static String enabledState(Context context) {
        try {
            String enabled = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (enabled != null && enabled.length() > 65_536) return "UNKNOWN";
            return AccessibilityEnableList.containsOwn(enabled, component(context)) ? "YES" : "NO";
        } catch (RuntimeException unreadable) {
            return "UNKNOWN";
        }
    }

    public static String component(Context context) {
        return context.getPackageName() + "/" + DshaAccessibilityService.class.getName();
    }

    public static boolean connected() {
        return CONNECTION.snapshot() != null;
    }

    public static boolean isConnected() {
        return connected();
    }

    /** Ends every request, lease and sense state of the current connection. */
    public static void revokeRequests() {
        CONNECTION.revoke();
        dropReads();
    }

    /** Root of the display's unique app window, owned by the caller; null when there is none. */
    public static AccessibilityNodeInfo virtualRoot(int displayId) throws TargetChangedException {
        ScreenConnectionEpoch.Lease<DshaAccessibilityService> lease = CONNECTION.snapshot();
        if (lease == null) throw new TargetChangedException("ACCESSIBILITY_UNAVAILABLE");
        ScreenTargetResolver.Resolution resolution = ScreenTargetResolver.resolve(lease.service, displayId);
        if (!CONNECTION.current(lease)) {
            resolution.close();
            throw new TargetChangedException("ACCESSIBILITY_RECONNECTED");
        }
        return resolution.root;
    }

    public static String displayWindowDiagnostic(int displayId) {
        ScreenConnectionEpoch.Lease<DshaAccessibilityService> lease = CONNECTION.snapshot();
        try (ScreenTargetResolver.Resolution resolution =
                     ScreenTargetResolver.resolve(lease == null ? null : lease.service, displayId)) {
            return resolution.diagnostic;
        }
    }

    /**
     * Reads the request's window as "tree" (dsha-screen-tree-v1, with node leases) or as compact
     * sense (dsha-screen-sense-v1). The read claims the request's dispatch and needs the screen
     * mode of its display's domain and an unpaused grant.
     */
    public static JSONObject read(CapabilityBroker broker, CapabilityRequest request,
            BooleanSupplier authority, String format, boolean bounds, int max, boolean full) {
        ScreenConnectionEpoch.Lease<DshaAccessibilityService> lease = CONNECTION.snapshot();
        if (lease == null) return ScreenReply.refused("ACCESSIBILITY_UNAVAILABLE");
        if (!(request.target instanceof WindowTargetEvidence)) {
            return ScreenReply.refused("SCREEN_TARGET_REQUIRED");
        }
        WindowTargetEvidence window = (WindowTargetEvidence) request.target;
        String rejection = ScreenModePolicy.rejection(ScreenMode.current(lease.service),
                window.displayId() == Display.DEFAULT_DISPLAY
                        ? ScreenModePolicy.Domain.PHYSICAL : ScreenModePolicy.Domain.VIRTUAL);
        if (rejection != null) return ScreenReply.refused(rejection);
        if (HttpShellService.screenPaused()) return ScreenReply.refused("SCREEN_PAUSED");
        ScreenRequestContext context = new ScreenRequestContext(lease.service, lease.epoch,
                () -> CONNECTION.current(lease),
                new ScreenTarget(window.displayId(), window.windowId(), window.packageName()),
                broker, request, authority, SystemClock::elapsedRealtime);
        if (!context.claimDispatch()) return ScreenReply.refused("SCREEN_REQUEST_NOT_CURRENT");
        try {
            return "tree".equals(format)
                    ? new ScreenSnapshotReader().read(context, LEASES)
                    : new ScreenSenseReader().read(context, SENSE, bounds, max, full);
        } catch (TargetChangedException changed) {
            return ScreenReply.refused(changed.getMessage());
        } catch (Exception failure) {
            return ScreenReply.refused("SCREEN_READ_FAILED");
        }
    }

    private static final String[] NODE_ACTIONS = {"click", "long_click", "set_text", "scroll_forward",
            "scroll_backward", "focus"};
    private static final int[] NODE_ACTION_IDS = {AccessibilityNodeInfo.ACTION_CLICK,
            AccessibilityNodeInfo.ACTION_LONG_CLICK, AccessibilityNodeInfo.ACTION_SET_TEXT,
            AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD,
            AccessibilityNodeInfo.ACTION_FOCUS};

    /**
     * Brokered control of a virtual screen's window: "read" reads it as {@link #read} does; a node
     * action consumes the node lease of an earlier tree read (treeId, nodeId) and voids the
     * screen's observations.
     */
    public static JSONObject virtualControl(VirtualScreenAccessibility session, CapabilityBroker broker,
            CapabilityRequest request, BooleanSupplier authority, int displayId, String action, JSONObject arguments) {
        if (!(request.target instanceof VscreenTargetEvidence)
                || ((VscreenTargetEvidence) request.target).displayId != displayId) {
            return ScreenReply.refused("SCREEN_TARGET_REQUIRED");
        }
        if ("read".equals(action)) {
            return read(broker, request, authority, arguments.optString("format", "sense"),
                    arguments.optBoolean("bounds"), arguments.optInt("max", 0), arguments.optBoolean("full"));
        }
        int id = 0;
        for (int i = 0; i < NODE_ACTIONS.length; i++) if (NODE_ACTIONS[i].equals(action)) id = NODE_ACTION_IDS[i];
        if (id == 0) return ScreenReply.refused("INVALID_NODE_ACTION");
        ScreenRequestContext context = virtualContext(broker, request, authority);
        if (context == null) return ScreenReply.refused("SCREEN_REQUEST_NOT_CURRENT");
        ScreenSemanticNode node = LEASES.consume(arguments.optString("treeId"), arguments.optString("nodeId"),
                context.target(), context.serviceEpoch(), context.ownerIdentity());
        if (node == null) return ScreenReply.refused("NODE_LEASE_EXPIRED");
        try {
            if ((node.actions & id) != id) return ScreenReply.refused("INVALID_NODE_ACTION");
            android.os.Bundle extra = null;
            if (id == AccessibilityNodeInfo.ACTION_SET_TEXT) {
                extra = new android.os.Bundle();
                extra.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
                        arguments.optString("text"));
            }
            session.invalidateObserved();
            if (!context.claimDispatch()) return ScreenReply.refused("SCREEN_REQUEST_NOT_CURRENT");
            boolean done = node.node.performAction(id, extra);
            return done ? new JSONObject().put("ok", true) : ScreenReply.refused("NODE_ACTION_REJECTED");
        } catch (Exception failure) {
            return ScreenReply.refused("SCREEN_READ_FAILED");
        } finally {
            node.recycle();
        }
    }

    /** see, anchor or anchored-click against the core's observed pixels. */
    public static JSONObject virtualObservedControl(VirtualScreenAccessibility session, CapabilityBroker broker,
            CapabilityRequest request, BooleanSupplier authority, int displayId, String action, JSONObject arguments,
            VirtualScreenAccessibility.ObservedPixels pixels) {
        ScreenConnectionEpoch.Lease<DshaAccessibilityService> lease = CONNECTION.snapshot();
        if (lease == null) return ScreenReply.refused("ACCESSIBILITY_UNAVAILABLE");
        ScreenRequestContext context = request.target instanceof VscreenTargetEvidence
                ? virtualContext(broker, request, authority) : null;
        return session.observed(lease.service, displayId, action, arguments, context, pixels);
    }

    /** Types into the focused editor of a virtual screen for the user (no brokered request). */
    public static JSONObject typeVirtualUser(int displayId, String text, BooleanSupplier authority) {
        return typeVirtualText(displayId, text, authority);
    }

    public static JSONObject typeVirtual(CapabilityBroker broker, CapabilityRequest request, BooleanSupplier authority,
            int displayId, String text) {
        ScreenRequestContext context = request.target instanceof VscreenTargetEvidence
                && ((VscreenTargetEvidence) request.target).displayId == displayId
                ? virtualContext(broker, request, authority) : null;
        if (context == null) return ScreenReply.refused("SCREEN_TARGET_REQUIRED");
        return typeVirtualText(displayId, text, context::claimDispatch);
    }

    private static ScreenRequestContext virtualContext(CapabilityBroker broker, CapabilityRequest request,
            BooleanSupplier authority) {
        ScreenConnectionEpoch.Lease<DshaAccessibilityService> lease = CONNECTION.snapshot();
        if (lease == null || broker == null || HttpShellService.screenPaused()
                || ScreenModePolicy.rejection(ScreenMode.current(lease.service), ScreenModePolicy.Domain.VIRTUAL) != null) {
            return null;
        }
        VscreenTargetEvidence target = (VscreenTargetEvidence) request.target;
        return new ScreenRequestContext(lease.service, lease.epoch, () -> CONNECTION.current(lease),
                new ScreenTarget(target.displayId, target.windowId, target.packageName),
                broker, request, authority, SystemClock::elapsedRealtime);
    }

    // Sets the text of the display's focused editor, never of a password field; dispatch is
    // checked right before the action.
    private static JSONObject typeVirtualText(int displayId, String text, BooleanSupplier dispatch) {
        if (text == null || text.isEmpty() || text.length() > 2_000) return ScreenReply.refused("INVALID_TEXT");
        VirtualScreenTextInputPolicy.FocusEvidence evidence = VirtualScreenTextInputPolicy.FocusEvidence.FOCUS_UNREADABLE;
        AccessibilityNodeInfo root = null, focus = null;
        try {
            if (!isConnected()) evidence = VirtualScreenTextInputPolicy.FocusEvidence.ACCESSIBILITY_UNAVAILABLE;
            else root = virtualRoot(displayId);
            if (root != null) focus = root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
            if (focus != null && focus.isEditable()) {
                evidence = focus.isPassword() ? VirtualScreenTextInputPolicy.FocusEvidence.PASSWORD_FOCUSED
                        : VirtualScreenTextInputPolicy.FocusEvidence.SAFE_FOCUS;
            }
            VirtualScreenTextInputPolicy.Decision decision = VirtualScreenTextInputPolicy.decide(evidence);
            if (decision != VirtualScreenTextInputPolicy.Decision.ALLOW) {
                String code = VirtualScreenTextInputPolicy.code(decision);
                return ScreenReply.refused(code.isEmpty() ? "ACCESSIBILITY_UNAVAILABLE" : code)
                        .put("nextAction", VirtualScreenTextInputPolicy.nextAction(decision))
                        .put("focus", VirtualScreenTextInputPolicy.evidenceName(evidence));
            }
            if (!dispatch.getAsBoolean()) return ScreenReply.refused("SCREEN_REQUEST_NOT_CURRENT");
            android.os.Bundle extra = new android.os.Bundle();
            extra.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
            return focus.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, extra)
                    ? new JSONObject().put("ok", true).put("displayId", displayId)
                    : ScreenReply.refused("INPUT_REJECTED");
        } catch (TargetChangedException changed) {
            return ScreenReply.refused(changed.getMessage());
        } catch (Exception failure) {
            return ScreenReply.refused("INPUT_REJECTED");
        } finally {
            if (focus != null) focus.recycle();
            if (root != null) root.recycle();
        }
    }
}
