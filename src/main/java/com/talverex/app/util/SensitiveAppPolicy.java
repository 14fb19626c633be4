package com.talverex.app.util;

import java.util.Locale;

/** Whole apps treated as sensitive by package name alone (finance and system security). */
public final class SensitiveAppPolicy {
    private SensitiveAppPolicy() {}

    public static boolean sensitive(String packageName) {
        if (packageName == null || packageName.isEmpty()) return false;
        String lower = packageName.toLowerCase(Locale.ROOT);
        return SensitiveScreenClassifier.financeApp(lower) || SensitiveScreenClassifier.systemPackage(lower);
    }
}
