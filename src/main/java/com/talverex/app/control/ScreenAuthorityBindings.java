/*
 * Ties capability requests to a task identity and a liveness check held in one shared synchronized
 * map. Callers bind first, then current and identity read that map; a request never bound reads as
 * current with an empty identity.
 */
package com.talverex.app.control;

import com.talverex.app.capabilities.CapabilityRequest;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/** Weakly keyed by request, so an abandoned request does not keep its binding alive. */
public final class ScreenAuthorityBindings {
    private record Binding(String identity, BooleanSupplier current) {}
    private static final Map<CapabilityRequest, Binding> requests =
        Collections.synchronizedMap(new WeakHashMap<>());

    private ScreenAuthorityBindings() {}

    public static void bind(CapabilityRequest request, String identity, BooleanSupplier current) {
        // Binding is refused unless the check already reports true, so a request cannot be tied to
        // a stale task.
        if (request == null || identity == null || identity.isEmpty() || current == null || !current.getAsBoolean())
            throw new IllegalStateException("SCREEN_TASK_CHANGED");
        // Binding the same request again replaces its earlier binding.
        requests.put(request, new Binding(identity, current));
    }

    /** Unbound requests count as current. */
    public static boolean current(CapabilityRequest request) {
        var binding = requests.get(request);
        // The check runs on every call, so a binding goes stale as soon as it turns false.
        return binding == null || binding.current().getAsBoolean();
    }

    public static String identity(CapabilityRequest request) {
        var binding = requests.get(request);
        return binding == null ? "" : binding.identity();
    }
}
