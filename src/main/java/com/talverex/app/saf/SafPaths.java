/*
 * Checks and cleans relative document paths and guesses content type, with no shared state.
 * normalize returns a slash-separated relative path or throws IllegalArgumentException, mimeOf
 * maps a name's last extension to a MIME type, and looksText guesses whether bytes are UTF-8 text.
 */
package com.talverex.app.saf;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class SafPaths {
    public static final int MAX_SEGMENTS = 32;

    private SafPaths() {}

    /* Forward slashes only; backslash, traversal, control chars, over-32-segment rejected. */

    public static String normalize(String raw) throws IllegalArgumentException {
        String path = raw == null ? "" : raw.trim();
        while (path.startsWith("/")) path = path.substring(1);
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        if (path.isEmpty()) return "";
        String[] parts = path.split("/");
        for (String part : parts) {
            if (part.isEmpty() || ".".equals(part) || "..".equals(part))
                throw new IllegalArgumentException("BAD_PATH: " + raw);
            if (part.indexOf('\\') >= 0)
                throw new IllegalArgumentException("BAD_PATH: " + raw);
            for (int i = 0; i < part.length(); i++)
                if (part.charAt(i) < 0x20)
                    throw new IllegalArgumentException("BAD_PATH: " + raw);
        }
        // This runs after the loop, so a deep path that also has a bad segment reports BAD_PATH
        // rather than PATH_TOO_DEEP.
        if (parts.length > MAX_SEGMENTS)
            throw new IllegalArgumentException("PATH_TOO_DEEP: " + raw);
        return path;
    }

    /* No or unknown extension => application/octet-stream. */

    public static String mimeOf(String name) {
        int dot = name.lastIndexOf('.');
        // Only the text after the last dot counts, and case is ignored. "x.TAR.GZ" gives "gz",
        // which falls to the default, and ".json" gives "json".
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "txt": case "log": case "md": return "text/plain";
            case "json": return "application/json";
            case "xml": return "text/xml";
            case "html": return "text/html";
            case "csv": return "text/csv";
            case "js": return "application/javascript";
            case "pdf": return "application/pdf";
            case "zip": return "application/zip";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "db": case "sqlite": case "sqlite3": return "application/x-sqlite3";
            default: return "application/octet-stream";
        }
    }

    public static boolean looksText(byte[] bytes) {
        if (bytes == null) return false;
        if (bytes.length == 0) return true;
        for (byte b : bytes) if (b == 0) return false;
        try {
            // Malformed UTF-8 decodes to U+FFFD, so finding it means not text. A U+FFFD that is
            // validly encoded in the input also gives false.
            return new String(bytes, StandardCharsets.UTF_8).indexOf('\uFFFD') < 0;
        } catch (Throwable t) {
            return false;
        }
    }
}
