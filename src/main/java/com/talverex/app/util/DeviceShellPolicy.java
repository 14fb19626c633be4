package com.talverex.app.util;

/** Breadth of device commands a shell channel may run, and the shape of a trusted APK path. */
public final class DeviceShellPolicy {
    /** STRICT keeps HostDeviceCommandGuard's blocks; RELAXED and FULL widen them step by step. */
    public enum Mode { STRICT, RELAXED, FULL }

    private DeviceShellPolicy() {}

    /** An installed app's APK: absolute under /data/app/, ending in .apk, with no dot or empty segment. */
    public static boolean canonicalApkPath(String path) {
        if (path == null || path.length() > 4096 || !path.startsWith("/data/app/")
                || !path.endsWith(".apk")) return false;
        for (String segment : path.substring(1).split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")
                    || !segment.matches("[A-Za-z0-9._~=+-]+")) return false;
        }
        return true;
    }
}
