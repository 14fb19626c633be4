package com.talverex.app.util;

import java.util.Set;

/** Classifies rootfs-relative paths as managed runtime, host system, user tool or data.
 *  No Android imports. */
public final class MaintenanceToolPaths {
    public enum Kind {
        MANAGED, SYSTEM, USER_TOOL, DATA
    }

    /** Top-level rootfs entries that belong to the host system, never to user tools. */
    public static final Set<String> SYSTEM_ROOTS = Set.of(
            "bin", "sbin", "lib", "lib64", "usr", "etc", "var", "tmp", "run",
            "proc", "dev", "sys", "root", ".l2s", "lost+found", "sdcard", "storage", "system", "apex");

    /** Conventional home of user-installed tools. */
    public static final Set<String> USER_TOOL_ROOTS = Set.of("opt");

    private MaintenanceToolPaths() {
    }

    /** True when the path is, or lies under, a managed runtime path. */
    public static boolean managed(String rootfsRelative) {
        if (rootfsRelative == null || rootfsRelative.isEmpty()) {
            return false;
        }
        for (String managedPath : ManagedRuntimeLayout.paths()) {
            // Appending "/" limits the match to the path itself and its children, so a sibling
            // such as p-old does not match p.
            if (rootfsRelative.equals(managedPath) || rootfsRelative.startsWith(managedPath + "/")) {
                return true;
            }
        }
        return false;
    }

    /** True when the path's top-level entry is a system root. */
    public static boolean system(String rootfsRelative) {
        if (rootfsRelative == null || rootfsRelative.isEmpty()) {
            return false;
        }
        int slash = rootfsRelative.indexOf('/');
        // Only the first segment is compared. "usr/bin/x" and "usr" are system paths. "/usr" has
        // an empty first segment, so it is not.
        return SYSTEM_ROOTS.contains(slash >= 0 ? rootfsRelative.substring(0, slash) : rootfsRelative);
    }

    /** True when the path is not managed and its top-level entry is a user tool root. */
    public static boolean userTool(String rootfsRelative) {
        // Excluding managed paths keeps a managed path under opt from counting as a user tool.
        if (rootfsRelative == null || rootfsRelative.isEmpty() || managed(rootfsRelative)) {
            return false;
        }
        int slash = rootfsRelative.indexOf('/');
        return USER_TOOL_ROOTS.contains(slash >= 0 ? rootfsRelative.substring(0, slash) : rootfsRelative);
    }

    /** Managed paths first; anything under {@code root} is data; then system, user tool, and
     *  data as the fallback. */
    public static Kind classify(String rootfsRelative) {
        if (rootfsRelative == null || rootfsRelative.isEmpty()) {
            return Kind.DATA;
        }
        // Managed runs first, so a managed path under a system root classifies as MANAGED.
        if (managed(rootfsRelative)) {
            return Kind.MANAGED;
        }
        // "root" is also in SYSTEM_ROOTS. This check must precede system(), or anything under root
        // would classify as SYSTEM.
        if (rootfsRelative.equals("root") || rootfsRelative.startsWith("root/")) {
            return Kind.DATA;
        }
        if (system(rootfsRelative)) {
            return Kind.SYSTEM;
        }
        if (userTool(rootfsRelative)) {
            return Kind.USER_TOOL;
        }
        return Kind.DATA;
    }

    /** Only user tools and data are preserved by a rebuild. */
    public static boolean preservedByRebuild(String rootfsRelative) {
        Kind kind = classify(rootfsRelative);
        // Null and empty paths classify as DATA, so they count as preserved.
        return kind == Kind.USER_TOOL || kind == Kind.DATA;
    }
}
