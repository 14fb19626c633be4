package com.talverex.app.util;

import java.util.List;

/** Rootfs-relative paths that the app's runtime maintenance owns and replaces. */
public final class ManagedRuntimeLayout {
    private static final List<String> PATHS = List.of(
            "usr/local/lib/node_modules/@deepseek-ai/dsh",
            "usr/local/bin/dsh",
            "usr/local/share/dsha",
            "opt/gh");

    private ManagedRuntimeLayout() {}

    public static Iterable<String> paths() { return PATHS; }
}
