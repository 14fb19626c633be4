/*
 * Captures the arguments of one capability check so that each call to getAsBoolean reruns it
 * through service.capabilityOnce with the same scope, request, start time, controller and timeout,
 * letting the check be passed around wherever a BooleanSupplier is accepted.
 */
package com.talverex.app;

import com.talverex.app.capabilities.CapabilityRequest;
import com.talverex.app.core.HarnessController;

import java.util.function.BooleanSupplier;

// Defers a capability check for a request scope to the owning service.
public final class CapabilityCheck implements BooleanSupplier {
	public final HttpShellService service;
	public final HttpShellService.RequestScope scope;
	public final CapabilityRequest request;
	public final long startedAt;
	public final HarnessController controller;
	public final long timeoutMillis;

	public CapabilityCheck(HttpShellService service, HttpShellService.RequestScope scope, CapabilityRequest request, long startedAt, HarnessController controller, long timeoutMillis) {
		this.service = service;
		this.scope = scope;
		this.request = request;
		this.startedAt = startedAt;
		this.controller = controller;
		this.timeoutMillis = timeoutMillis;
	}

	/**
	 * Holds no result of its own, so every call repeats the service check.
	 */
	@Override
	public boolean getAsBoolean() { return service.capabilityOnce(scope, request, startedAt, controller, timeoutMillis); }
}
