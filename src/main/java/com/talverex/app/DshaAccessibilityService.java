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
}
