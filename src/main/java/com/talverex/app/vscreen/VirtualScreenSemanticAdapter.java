/*
 * Routes virtual screen actions to static DshaAccessibilityService entry points. Each entry
 * returns a failure JSON before any service call when the request, broker or native lease it needs
 * is missing. The adapter owns one VirtualScreenAccessibility session that it passes to
 * broker-checked control and observed-pixel calls. The invalidate and clear methods act only on
 * that session. Native control instead runs on a caller-supplied target under a lease.
 */
package com.talverex.app.vscreen;

import com.talverex.app.DshaAccessibilityService;
import com.talverex.app.capabilities.CapabilityBroker;
import com.talverex.app.capabilities.CapabilityRequest;
import com.talverex.app.screen.NativeScreenControlLease;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class VirtualScreenSemanticAdapter {
    /**
     * Shared by control and observed calls, so state those calls leave in it lasts until
     * invalidateObserved, clearObserved or clear is called.
     */
    final VirtualScreenAccessibility session = new VirtualScreenAccessibility();

    JSONObject nativeControl(VirtualScreenAccessibility target, NativeScreenControlLease lease, int displayId,
            String action, JSONObject arguments) {
        // Native control needs an explicit lease; without one the target is never touched.
        if (lease == null) return VirtualScreenTransport.failure("EXPLICIT_NATIVE_USER_REQUIRED", false);
        return target.runNative(lease, displayId, action, arguments);
    }

    JSONObject control(CapabilityBroker broker, CapabilityRequest request, BooleanSupplier authority, int displayId,
            String action, JSONObject arguments) {
        // Broker-checked control needs both a request and a broker; either being null fails with
        // the same code.
        if (request == null || broker == null) return VirtualScreenTransport.failure("EXPLICIT_SCREEN_REQUEST_REQUIRED", false);
        return DshaAccessibilityService.virtualControl(session, broker, request, authority, displayId, action, arguments);
    }

    JSONObject observed(CapabilityBroker broker, CapabilityRequest request, BooleanSupplier authority, int displayId,
            String action, JSONObject arguments, VirtualScreenAccessibility.ObservedPixels pixels) {
        if (request == null || broker == null) return VirtualScreenTransport.failure("EXPLICIT_SCREEN_REQUEST_REQUIRED", false);
        return DshaAccessibilityService.virtualObservedControl(session, broker, request, authority, displayId, action,
                arguments, pixels);
    }

    JSONObject type(CapabilityBroker broker, CapabilityRequest request, BooleanSupplier authority, int displayId, String text) {
        // Typing is the only path that accepts a null request; it goes to the user-typing entry
        // with just the authority. A request without a broker is refused.
        if (request == null) return DshaAccessibilityService.typeVirtualUser(displayId, text, authority);
        if (broker == null) return VirtualScreenTransport.failure("EXPLICIT_SCREEN_REQUEST_REQUIRED", false);
        return DshaAccessibilityService.typeVirtual(broker, request, authority, displayId, text);
    }

    void invalidateObserved() { session.invalidateObserved(); }
    void clearObserved() { session.clearObserved(); }
    void clear() { session.clear(); }
}
