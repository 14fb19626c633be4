package com.talverex.app.util;

/** Platform floor for virtual screens: per-display accessibility windows need API 30. */
public final class VirtualScreenPolicy {
    private VirtualScreenPolicy() {}

    public static boolean supported(int api) {
        return api >= 30;
    }
}
