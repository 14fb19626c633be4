/*
 * Builds a one-line, space-separated diagnostic for a failed backup stage: a checked stage code,
 * then each throwable in the cause and suppressed tree. Each entry gives its class, an errno for
 * Android's ErrnoException, and up to four frames from the app's own package. Names that fail a
 * character whitelist become UNKNOWN, and recursion stops after eight throwables, tracked in an
 * identity set.
 */
package com.talverex.app.backup;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

final class BackupFailureDiagnostic {
    private BackupFailureDiagnostic() {
    }

    static String describe(String stage, Throwable error) {
        StringBuilder builder = new StringBuilder("stage=").append(code(stage));
        append(builder, error, "cause", Collections.newSetFromMap(new IdentityHashMap<Throwable,
                Boolean>()));
        return builder.toString();
    }

    private static void append(
            StringBuilder builder,
            Throwable throwable,
            String label,
            Set<Throwable> seen
    ) {
        // The identity set stops cycles in cause chains, and the size cap limits the whole tree to
        // eight throwables, not eight per branch.
        if (throwable == null || seen.size() >= 8 || !seen.add(throwable)) {
            return;
        }
        builder.append(' ').append(label).append('=')
                .append(symbol(throwable.getClass().getName()));
        if ("android.system.ErrnoException".equals(throwable.getClass().getName())) {
            try {
                Field errno = throwable.getClass().getField("errno");
                builder.append(" errno=").append(errno.getInt(throwable));
            } catch (ReflectiveOperationException ignored) {
                // The errno field is optional; the exception class is already recorded.
            }
        }
        int count = 0;
        int app = 0;
        for (StackTraceElement frame : throwable.getStackTrace()) {
            // Only the first 64 frames are scanned, so app frames deeper in the trace are never
            // recorded.
            if (++count > 64) {
                break;
            }
            if (frame.getClassName().startsWith("com.talverex.app.")) {
                builder.append(" at=").append(symbol(frame.getClassName()))
                        .append('.').append(symbol(frame.getMethodName()))
                        .append(':').append(frame.getLineNumber());
                app++;
                if (app == 4) {
                    break;
                }
            }
        }
        // The cause chain is walked depth first before any suppressed throwables, so a long cause
        // chain can use up the eight-entry budget.
        append(builder, throwable.getCause(), "cause", seen);
        Throwable[] suppressed = throwable.getSuppressed();
        for (int i = 0; i < suppressed.length && i < 8; i++) {
            if (seen.size() >= 8) {
                break;
            }
            append(builder, suppressed[i], "suppressed", seen);
        }
    }

    private static String code(String value) {
        // The stage must be 2 to 100 uppercase letters, digits or underscores, so "UPLOAD" passes
        // and "upload" becomes UNKNOWN.
        return value != null && value.matches("[A-Z_0-9]{2,100}") ? value : "UNKNOWN";
    }

    private static String symbol(String value) {
        return value != null && value.length() <= 180 && value.matches("[A-Za-z0-9_.$<>]+")
                ? value : "UNKNOWN";
    }
}
