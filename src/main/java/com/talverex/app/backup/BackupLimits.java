package com.talverex.app.backup;

import java.io.IOException;

/** Bounds shared by archive and journal code. */
public final class BackupLimits {
    /** Returns a relative entry path unchanged, or throws when it could leave its root. */
    public static String path(String path) throws IOException {
        if (path == null || path.startsWith("/") || path.indexOf('\0') >= 0 || path.indexOf('\\') >= 0)
            throw new IOException("INVALID_PATH");
        if (path.isEmpty()) return path;
        for (String part : path.split("/", -1))
            if (part.isEmpty() || part.equals(".") || part.equals("..")) throw new IOException("INVALID_PATH");
        return path;
    }

    /** Adds {@code n} to {@code total}, throwing past {@code max}. */
    public static long add(long total, long n, long max) throws IOException {
        if (n < 0 || total < 0 || n > max - total) throw new IOException("LIMIT_EXCEEDED");
        return total + n;
    }

    private BackupLimits() {}
}
