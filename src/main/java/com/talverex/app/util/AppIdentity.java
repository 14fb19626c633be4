package com.talverex.app.util;

/** Central client identity. */
public final class AppIdentity {
    private AppIdentity() {
    }

    /**
     * This value is part of the installation identity header. Changing it makes every existing
     * identity file fail to decode.
     */
    public static String applicationId() {
        return "dsh.android.client";
    }

    public static String displayName() {
        return "DSH-A-Su";
    }

    public static String publicDirectoryName() {
        return "DSHA";
    }

    public static boolean isExperimental() {
        return false;
    }

    /** Default update feed; empty when none is configured. */
    public static String defaultUpdateFeed() {
        return "";
    }
}
