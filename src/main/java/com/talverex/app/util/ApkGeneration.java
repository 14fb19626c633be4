/*
 * Builds the ASCII marker text for a positive version code: a fixed header line followed by the
 * code and a newline.
 */
package com.talverex.app.util;

import java.nio.charset.StandardCharsets;

/** Serializes the APK generation marker for a version code. */
public final class ApkGeneration {
    private static final String PREFIX = "DSHA_APK_GENERATION_V1\n";

    private ApkGeneration() {
    }

    /**
     * Throws for zero or negative codes; for 7 the second line is "7".
     */
    public static String marker(int versionCode) {
        if (!valid(versionCode)) {
            throw new IllegalArgumentException("versionCode");
        }
        return PREFIX + versionCode + "\n";
    }

    public static byte[] bytes(int versionCode) {
        return marker(versionCode).getBytes(StandardCharsets.US_ASCII);
    }

    public static boolean valid(int versionCode) {
        return versionCode > 0;
    }
}
