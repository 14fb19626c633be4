package com.talverex.app.util;

import java.util.Map;

/** Allow-list of core routes outside /vscreen/*; this build serves none. */
public final class PrivilegedScreenRoutes {
    /** Path to core operation name; every listed operation may change core state. */
    private static final Map<String, String> OPERATIONS = Map.of();

    private PrivilegedScreenRoutes() {}

    /** The operation a path names, or "" when the path is not a privileged core route. */
    public static String coreOperation(String path) {
        return path == null ? "" : OPERATIONS.getOrDefault(path, "");
    }

    public static boolean mutatesCore(String path) {
        return !coreOperation(path).isEmpty();
    }
}
