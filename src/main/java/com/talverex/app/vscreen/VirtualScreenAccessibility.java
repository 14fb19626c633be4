package com.talverex.app.vscreen;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;

import com.talverex.app.DshaAccessibilityService;
import com.talverex.app.screen.NativeScreenControlLease;
import com.talverex.app.screen.ScreenRequestContext;

import java.util.ArrayDeque;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONArray;
import org.json.JSONObject;

/** Accessibility side of one virtual screen: its observed anchors and the user's node listing. */
public final class VirtualScreenAccessibility {
    /** The core's pixels as seen through the manager. */
    public interface ObservedPixels {
        JSONObject capture(boolean anchored) throws Exception;

        void release(String id);

        ScheduledFuture<?> expireAfter(Runnable task, long ms);

        JSONObject region(String id, Rect region) throws Exception;
    }

    private static final int NODE_LIMIT = 400;
    private final VirtualScreenObservedControl observed = new VirtualScreenObservedControl();

    public VirtualScreenAccessibility() {}

    public void clear() {
        clearObserved();
    }

    public void clearObserved() {
        observed.clear();
    }

    public void invalidateObserved() {
        observed.invalidate();
    }

    /** Runs the observed route see, anchor or anchored-click for a brokered request. */
    public JSONObject observed(AccessibilityService service, int display, String route, JSONObject request,
            ScreenRequestContext context, ObservedPixels pixels) {
        return observed.run(service, display, route, request, context, pixels, VirtualScreenAccessibility::click);
    }

    // The anchored node is clicked only while the anchor and the request still hold; the request's
    // dispatch is claimed right before the action.
    private static boolean click(AccessibilityNodeInfo node, AccessibilityNodeInfo root, ScreenRequestContext context,
            boolean[] dispatched, java.util.function.BooleanSupplier stillValid) {
        try {
            context.validateRoot(context.target().displayId, root);
        } catch (DshaAccessibilityService.TargetChangedException changed) {
            return false;
        }
        if (!stillValid.getAsBoolean() || !context.claimDispatch()) return false;
        dispatched[0] = true;
        return node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
    }

    /** Control the user handed over explicitly: "nodes" lists the display's readable nodes. */
    public JSONObject runNative(NativeScreenControlLease lease, int displayId, String action, JSONObject arguments) {
        if (lease == null) return VirtualScreenTransport.failure("EXPLICIT_NATIVE_USER_REQUIRED", false);
        if (!"nodes".equals(action)) return VirtualScreenTransport.failure("INVALID_NODE_ACTION", false);
        if (!DshaAccessibilityService.isConnected()) {
            return VirtualScreenTransport.failure("ACCESSIBILITY_UNAVAILABLE", false);
        }
        AccessibilityNodeInfo root = null;
        try {
            root = DshaAccessibilityService.virtualRoot(displayId);
            if (root == null) {
                return VirtualScreenTransport.failure(DshaAccessibilityService.displayWindowDiagnostic(displayId), false);
            }
            JSONArray nodes = new JSONArray();
            ArrayDeque<AccessibilityNodeInfo> pending = new ArrayDeque<>();
            pending.add(AccessibilityNodeInfo.obtain(root));
            Rect bounds = new Rect();
            while (!pending.isEmpty()) {
                AccessibilityNodeInfo node = pending.poll();
                if (nodes.length() < NODE_LIMIT) {
                    CharSequence text = node.getText(), description = node.getContentDescription();
                    if (node.isClickable() || text != null || description != null) {
                        node.getBoundsInScreen(bounds);
                        nodes.put(new JSONObject().put("text", node.isPassword() || text == null ? "" : text)
                                .put("description", description == null ? "" : description)
                                .put("clickable", node.isClickable()).put("bounds", bounds.flattenToString()));
                    }
                    for (int i = 0; i < node.getChildCount(); i++) {
                        AccessibilityNodeInfo child = node.getChild(i);
                        if (child != null) pending.add(child);
                    }
                }
                node.recycle();
            }
            return new JSONObject().put("ok", true).put("displayId", displayId).put("nodes", nodes);
        } catch (DshaAccessibilityService.TargetChangedException changed) {
            return VirtualScreenTransport.failure(changed.getMessage(), false);
        } catch (Exception failure) {
            return VirtualScreenTransport.failure("ANCHOR_NOT_AVAILABLE", false);
        } finally {
            if (root != null) root.recycle();
        }
    }
}
