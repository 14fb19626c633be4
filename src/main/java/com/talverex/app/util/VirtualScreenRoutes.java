package com.talverex.app.util;

import java.util.Set;

/** The core's routes as the app's side sees them. */
public final class VirtualScreenRoutes {
    /** Routes that only read; any other route may change the core's state. */
    private static final Set<String> READ_ONLY = Set.of("/vscreen/status", "/vscreen/preview", "/vscreen/observe",
            "/vscreen/observation-region", "/vscreen/observation-release");

    private VirtualScreenRoutes() {}

    /** True when a failed request on path may still have acted (fails closed for unknown paths). */
    public static boolean mutatesCore(String path) {
        return !READ_ONLY.contains(path);
    }
}
