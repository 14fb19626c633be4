/*
 * Turns a runtime mode into a machine key and a display label. Non-proot modes pass through
 * String.valueOf, so null becomes "null". Proot is split on the no-seccomp flag.
 */
package com.talverex.app.util;

/**
 * "proot" names both seccomp-filtered and no-seccomp launches; these labels keep that
 * difference explicit.
 */
public final class RuntimeModeLabel {

    private RuntimeModeLabel() {}

    public static String key(String runtimeMode, boolean prootNoSeccomp) {
        if (!"proot".equals(runtimeMode)) {
            return String.valueOf(runtimeMode);
        }
        return prootNoSeccomp ? "proot-no-seccomp" : "proot-seccomp";
    }

    /**
     * Uses the same branching as key, but returns human-readable text via UiText.choose from a
     * Chinese and an English form.
     */
    public static String display(String runtimeMode, boolean prootNoSeccomp) {
        if (!"proot".equals(runtimeMode)) {
            return String.valueOf(runtimeMode);
        }
        return prootNoSeccomp
                ? UiText.choose("proot（兼容模式：无 seccomp）", "proot (compatibility mode: no seccomp)")
                : UiText.choose("proot（seccomp 过滤）", "proot (seccomp filter)");
    }
}
