package com.talverex.app.screen;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityNodeInfo;

import com.talverex.app.DshaAccessibilityService.TargetChangedException;
import com.talverex.app.capabilities.CapabilityBroker;
import com.talverex.app.capabilities.CapabilityRequest;
import com.talverex.app.util.ScreenTarget;

import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/**
 * One brokered screen request bound to one accessibility connection: it stays current while the
 * connection epoch, the caller's authority and the broker's request fence all hold.
 */
public final class ScreenRequestContext {
    private final AccessibilityService service;
    private final long serviceEpoch;
    private final BooleanSupplier serviceCurrent;
    private final ScreenTarget target;
    private final CapabilityBroker broker;
    private final CapabilityRequest request;
    private final BooleanSupplier authority;
    private final LongSupplier clock;

    public ScreenRequestContext(AccessibilityService service, long serviceEpoch,
            BooleanSupplier serviceCurrent, ScreenTarget target, CapabilityBroker broker,
            CapabilityRequest request, BooleanSupplier authority, LongSupplier clock) {
        this.service = service;
        this.serviceEpoch = serviceEpoch;
        this.serviceCurrent = serviceCurrent;
        this.target = target;
        this.broker = broker;
        this.request = request;
        this.authority = authority;
        this.clock = clock;
    }

    public AccessibilityService service() { return service; }
    public ScreenTarget target() { return target; }
    public CapabilityRequest request() { return request; }
    public long serviceEpoch() { return serviceEpoch; }
    public long nowMillis() { return clock.getAsLong(); }

    /** Reads and leases are kept per bridge run and runtime instance. */
    public String ownerIdentity() {
        return request.bridgeRunId + "/" + request.runtime.instanceId;
    }

    public boolean current() {
        return serviceCurrent.getAsBoolean() && authority.getAsBoolean() && broker.current(request);
    }

    /** Consumes the request's one dispatch authorization; false once used or stale. */
    public boolean claimDispatch() {
        return current() && broker.claimDispatch(request) != null;
    }

    /** The root must still be the authorized window of the authorized display. */
    public void validateRoot(int displayId, AccessibilityNodeInfo root) throws TargetChangedException {
        validateCurrentTarget();
        if (root == null || displayId != target.displayId
                || !target.matches(ScreenTargetResolver.identity(displayId, root))) {
            throw new TargetChangedException("SCREEN_TARGET_CHANGED");
        }
    }

    public void validateCurrentTarget() throws TargetChangedException {
        if (!current()) throw new TargetChangedException("SCREEN_REQUEST_NOT_CURRENT");
    }
}
