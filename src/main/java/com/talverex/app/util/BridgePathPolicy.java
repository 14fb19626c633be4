package com.talverex.app.util;

/** Read policy for paths the bridge may open: absolute, no dot segments, inside an allowed root. */
public final class BridgePathPolicy {
    private BridgePathPolicy() {}

    public static boolean deniedReadRaw(String raw) {
        return raw == null || raw.isEmpty() || raw.length() > 4096 || raw.indexOf('\0') >= 0
                || !raw.startsWith("/") || (raw + "/").contains("/../") || (raw + "/").contains("/./");
    }

    /** Shared storage is judged as shared storage, whatever the canonical path turns out to be. */
    public static boolean readSharedDomain(String raw) {
        return raw != null && (under(raw, "/sdcard") || under(raw, "/storage/emulated"));
    }

    /** Shared reads stay in storage and out of Android/; others stay in the workspace. */
    public static boolean deniedReadCanonical(String file, String storage, String workspace,
                                              String android, boolean shared) {
        if (file == null) return true;
        if (shared) return storage == null || !under(file, storage) || (android != null && under(file, android));
        return workspace == null || !under(file, workspace);
    }

    private static boolean under(String path, String root) {
        return path.equals(root) || path.startsWith(root.endsWith("/") ? root : root + "/");
    }
}
