/*
 * Turns LAN settings, auth readiness, the bound port and a discovery result into one immutable
 * snapshot. The first unmet condition, in a fixed order, picks the State, and the snapshot lists
 * the http service URLs to show. It also records the auth generation it was built with, so
 * stillOffers can later reject a URL once that generation has moved on.
 */
package com.talverex.app.util;

import java.util.ArrayList;
import java.util.List;

public final class LanAccessPresentation {
    public enum State {
        DISABLED,
        PERMISSION_REQUIRED,
        WAITING_AUTH,
        LISTENER_UNAVAILABLE,
        DISCOVERY_DENIED,
        DISCOVERY_FAILED,
        IPV6_ONLY,
        NO_ADDRESS,
        READY
    }

    public final State state;
    public final long generation;
    public final List<String> services;

    private LanAccessPresentation(State state, long generation, List<String> services) {
        this.state = state;
        this.generation = generation;
        this.services = List.copyOf(services);
    }

    public static LanAccessPresentation capture(
            boolean lanEnabled,
            boolean lanPermitted,
            long lanAuthGeneration,
            boolean lanAuthReady,
            int actualLanPort,
            LanAddressPolicy.Discovery discovery) {
        List<String> services = new ArrayList<>();
        State state;
        if (!lanEnabled) {
            state = State.DISABLED;
        } else if (!lanPermitted) {
            state = State.PERMISSION_REQUIRED;
        } else if (!(lanAuthGeneration > 0L && lanAuthReady)) {
            state = State.WAITING_AUTH;
        } else if (actualLanPort < 1 || actualLanPort > 65_535) {
            state = State.LISTENER_UNAVAILABLE;
        } else if (discovery == null || discovery.failure() == LanAddressPolicy.Failure.INTERFACES) {
            state = State.DISCOVERY_FAILED;
        } else if (discovery.failure() == LanAddressPolicy.Failure.PERMISSION) {
            state = State.DISCOVERY_DENIED;
        } else {
            for (String address : discovery.addresses()) {
                if (!LanAddressPolicy.privateIpv4(address)) {
                    continue;
                }
                String service = "http://" + address + ":" + actualLanPort + "/";
                if (!services.contains(service)) {
                    services.add(service);
                }
            }
            // IPV6_ONLY needs an empty service list and the discovery's ipv6Only flag; an empty
            // list without that flag means NO_ADDRESS.
            state = !services.isEmpty()
                    ? State.READY
                    : discovery.ipv6Only() ? State.IPV6_ONLY : State.NO_ADDRESS;
        }
        return new LanAccessPresentation(state, lanAuthGeneration, services);
    }

    /**
     * True only for a READY snapshot whose generation still equals the caller's and which listed
     * exactly this URL string.
     */
    public boolean stillOffers(long currentGeneration, String service) {
        return state == State.READY
                && generation == currentGeneration
                && services.contains(service);
    }
}
