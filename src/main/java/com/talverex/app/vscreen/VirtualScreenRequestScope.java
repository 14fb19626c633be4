/*
 * Binds a screen capability request to a caller-supplied authority check and, at most, one
 * dispatch permit from the broker. current() checks the authority first and then asks the broker
 * whether the request is still current. claim() needs current() to pass, then gets a permit from
 * the broker once and reuses it on later calls. The target is the window evidence's package name
 * when the request carries one, and otherwise the constructor argument.
 */
package com.talverex.app.vscreen;

import com.talverex.app.capabilities.CapabilityBroker;
import com.talverex.app.capabilities.CapabilityRequest;
import com.talverex.app.capabilities.TargetEvidence;
import com.talverex.app.capabilities.WindowTargetEvidence;

import java.util.function.BooleanSupplier;

final class VirtualScreenRequestScope {
    final CapabilityBroker broker;
    final CapabilityRequest request;
    final BooleanSupplier authority;
    final String target;
    /**
     * Assigned only while null, so a successful claimDispatch result is kept and reused; a null
     * result leaves it null and the next claim asks the broker again.
     */
    private CapabilityBroker.DispatchPermit permit;

    VirtualScreenRequestScope(CapabilityBroker broker, CapabilityRequest request, BooleanSupplier authority,
            String target) {
        this.broker = broker; this.request = request; this.authority = authority;
        // A WindowTargetEvidence package name overrides the target argument; a null request or any
        // other evidence keeps the argument as given.
        TargetEvidence evidence = request != null ? request.target : null;
        this.target = evidence instanceof WindowTargetEvidence ? ((WindowTargetEvidence) evidence).packageName()
                : target;
    }

    boolean current() {
        try {
            // A null authority counts as granted, and a request-less scope is current whenever
            // authority holds. Any RuntimeException from the supplier or broker makes the scope
            // not current.
            if (authority != null && !authority.getAsBoolean()) return false;
            if (request == null) return true;
            return broker != null && "screen".equals(request.capability) && broker.current(request);
        } catch (RuntimeException failure) {
            return false;
        }
    }

    synchronized boolean claim() {
        if (!current()) return false;
        if (request == null) return true;
        if (permit == null) permit = broker.claimDispatch(request);
        // A reused permit is checked again, so once it stops being current every later claim
        // returns false.
        return permit != null && permit.isCurrent();
    }
}
