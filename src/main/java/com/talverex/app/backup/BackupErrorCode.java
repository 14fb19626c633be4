package com.talverex.app.backup;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.InterruptedIOException;
import java.nio.file.AccessDeniedException;

/** The stable error code recorded for a failed backup-style job. */
public final class BackupErrorCode {
    public static String from(Exception error) {
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof InterruptedIOException) return "CANCELLED";
            if (cause instanceof SecurityException || cause instanceof AccessDeniedException) return "PERMISSION_DENIED";
            if (cause instanceof ErrnoException) {
                int errno = ((ErrnoException) cause).errno;
                if (errno == OsConstants.ENOSPC) return "NO_SPACE";
                if (errno == OsConstants.EACCES || errno == OsConstants.EPERM) return "PERMISSION_DENIED";
            }
            String message = cause.getMessage();
            if (message != null && message.matches("[A-Z][A-Z0-9_]+")) return message;
            if (message != null && message.contains("No space left")) return "NO_SPACE";
        }
        return "IO_FAILURE";
    }

    private BackupErrorCode() {}
}
