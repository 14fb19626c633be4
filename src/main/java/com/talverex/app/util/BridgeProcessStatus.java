/*
 * Reads the current process's /proc/self/status as UTF-8 text, returning a fixed TOO_LARGE marker
 * instead of the contents once they would exceed 256 KiB; isExactPath compares a path against that
 * same file.
 */
package com.talverex.app.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class BridgeProcessStatus {
    private static final String PATH = "/proc/self/status";
    private static final int LIMIT = 256 * 1024;

    private BridgeProcessStatus() {}

    public static boolean isExactPath(String path) {
        return PATH.equals(path);
    }

    public static String read() throws IOException {
        try (FileInputStream input = new FileInputStream(PATH);
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            while (true) {
                int count = input.read(buffer);
                if (count == -1) return output.toString(StandardCharsets.UTF_8.name());
                // The check runs before writing, so exactly 262144 bytes still fit; one more byte
                // returns the marker rather than partial text.
                if (output.size() + count > LIMIT) {
                    return "TOO_LARGE: 内容超过 256 KiB";
                }
                output.write(buffer, 0, count);
            }
        }
    }
}
