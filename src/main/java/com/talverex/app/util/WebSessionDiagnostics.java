/*
 * Builds single-line key=value diagnostics whose values come only from the CODES set, an uppercase
 * pattern, a clamped count or a category of exception type, so other exception text never reaches
 * the output. failure walks the cause chain looking for known codes, and unresolved reports a
 * reason with an attempt count. Both run their stage through stable.
 */
package com.talverex.app.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/** Formats fixed-vocabulary diagnostics without arbitrary exception text. */
public final class WebSessionDiagnostics {
    /**
     * Messages must equal an entry exactly, so a known code followed by any extra text stays
     * UNCLASSIFIED.
     */
    private static final Set<String> CODES = Set.of(
            "WEB_SESSION_PRIVATE_DIRECTORY",
            "WEB_SESSION_PRIVATE_DIRECTORY_CHANGED",
            "WEB_SESSION_APK_IDENTITY",
            "WEB_SESSION_SCHEMA",
            "WEB_SESSION_IDENTITY",
            "WEB_SESSION_CREDENTIAL",
            "WEB_SESSION_UNREADABLE",
            "WEB_SESSION_ENCRYPTION_UNAVAILABLE",
            "WEB_SESSION_WRITE",
            "WEB_SESSION_LAUNCHER_MISSING",
            "WEB_SESSION_PID_RECORD",
            "WEB_SESSION_PID_RECORD_INVALID",
            "WEB_SESSION_GUEST_PROCESS",
            "WEB_SESSION_LAUNCHER_PID_INVALID",
            "WEB_SESSION_LAUNCHER_PROCESS",
            "WEB_SESSION_CAPTURE_VERIFY",
            "WEB_SESSION_CAPTURE_UNCONFIRMED",
            "WEB_SESSION_PROCESS_UNREADABLE",
            "WEB_SESSION_ENV_UNREADABLE",
            "WEB_SESSION_ENV_DUPLICATE",
            "WEB_SESSION_PROCESS_CHANGED",
            "WEB_SESSION_BOOT_UNREADABLE",
            "WEB_SESSION_BOOT_LIMIT",
            "WEB_SESSION_LAUNCHER_SCAN_UNREADABLE",
            "WEB_SESSION_LAUNCHER_SCAN_UNCONFIRMED",
            "WEB_SESSION_RECORD_MISSING_FOR_EXISTING_PID",
            "PARENT_LINK",
            "PARENT_LINK_OR_MISSING",
            "PERMISSION_DENIED",
            "NO_SPACE",
            "SOURCE_CHANGED",
            "DEVICE_LOCKED",
            "KEY_MISSING",
            "KEY_INVALIDATED",
            "AUTHENTICATION_REQUIRED",
            "TRANSIENT_STORE");

    private WebSessionDiagnostics() {
    }

    public static String failure(String stage, Throwable failure) {
        // Identity-based membership stops the walk when a cause chain loops back on itself.
        final Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        String initial = "UNCLASSIFIED";
        String terminal = "UNCLASSIFIED";
        Throwable current = failure;
        // At most 8 throwables are inspected, and the walk stops at the first one repeated.
        while (current != null && seen.size() < 8 && seen.add(current)) {
            final String candidate = current.getMessage();
            if (candidate != null && CODES.contains(candidate)) {
                // initial keeps the outermost known code and terminal the innermost; for example,
                // WEB_SESSION_WRITE caused by NO_SPACE gives code=WEB_SESSION_WRITE
                // detail=NO_SPACE.
                if ("UNCLASSIFIED".equals(initial)) initial = candidate;
                terminal = candidate;
            }
            current = current.getCause();
        }
        // kind looks only at the top-level exception, not at its causes.
        return "stage=" + stable(stage)
                + " code=" + initial
                + " detail=" + terminal
                + " kind=" + kind(failure);
    }

    public static String unresolved(String stage, String code, int attempts) {
        return "stage=" + stable(stage)
                + " reason=" + stable(code)
                + " attempts=" + Math.max(0, Math.min(attempts, 9))
                + " kind=UNRESOLVED";
    }

    private static String stable(String value) {
        // Null, lowercase, digits or more than 40 characters all become UNKNOWN; for example,
        // "write" becomes UNKNOWN.
        return value != null && value.matches("[A-Z_]{1,40}") ? value : "UNKNOWN";
    }

    private static String kind(Throwable failure) {
        // FileNotFoundException is tested before IOException, and SecurityException before
        // RuntimeException, because each is a subclass of the type tested after it.
        if (failure instanceof FileNotFoundException) return "FILE_UNAVAILABLE";
        if (failure instanceof IOException) return "IO";
        if (failure instanceof SecurityException) return "SECURITY";
        if (failure instanceof RuntimeException) return "RUNTIME";
        return "OTHER";
    }
}
