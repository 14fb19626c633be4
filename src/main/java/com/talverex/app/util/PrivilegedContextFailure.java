/*
 * Formats a one-line diagnostic with the SDK level and the deepest reachable cause of a failure.
 * The cause text goes through SensitiveData.redact, has line breaks flattened to spaces and is
 * capped at 512 characters.
 */
package com.talverex.app.util;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/** Builds a redacted diagnostic for an unavailable privileged package context. */
public final class PrivilegedContextFailure {
    public static String describe(int sdkInt, Throwable failure) {
        Set<Throwable> identity = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
        int depth = 0;
        // Follows at most 16 causes; the identity set stops a cycle, leaving failure at the
        // repeated throwable.
        while (failure != null && failure.getCause() != null && depth++ < 16 && identity.add(failure)) {
            failure = failure.getCause();
        }
        String cause = failure == null ? "unknown" : failure.getClass().getSimpleName() + ": "
                + failure.getMessage();
        cause = SensitiveData.redact(cause).replace('\n', ' ').replace('\r', ' ');
        if (cause.length() > 512) cause = cause.substring(0, 512);
        return "PRIVILEGED_PACKAGE_CONTEXT_UNAVAILABLE: sdk="
                + sdkInt + " cause=" + cause;
    }

    private PrivilegedContextFailure() {}
}
