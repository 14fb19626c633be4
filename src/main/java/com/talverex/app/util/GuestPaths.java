package com.talverex.app.util;

import java.io.File;

/** Where the guest rootfs lives under the app's files directory. */
public final class GuestPaths {
    public static final String ROOTFS = "linux/ubuntu";

    private GuestPaths() {}

    public static File rootfs(File filesDir) { return new File(filesDir, ROOTFS); }
}
