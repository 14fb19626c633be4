/*
 * Returns the last maxBytes of a file as UTF-8 text, seeking past the rest instead of reading it.
 * A window that starts mid-line loses its partial first line and gains a localized omission
 * marker.
 */
package com.talverex.app.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/** Reads a bounded recent window without materializing a large log in heap. */
public final class TextLogTail {
    private TextLogTail() {}

    public static String read(File file, int maxBytes) throws IOException {
        if (maxBytes <= 0) {
            throw new IllegalArgumentException(UiText.text("日志大小限制必须为正数"));
        }
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            long totalLength = input.length();
            long start = Math.max(0, totalLength - maxBytes);

            /* Starting exactly after a newline must not discard the first complete line. */
            boolean startsAfterNewline = start == 0;
            if (start > 0) {
                input.seek(start - 1);
                // The byte just before the window shows whether the window already begins on a
                // line boundary.
                startsAfterNewline = input.read() == '\n';
            }

            input.seek(start);
            // Example: 10,000 bytes with maxBytes 4,096 give start 5,904 and a 4,096-byte buffer.
            int length = (int) Math.min(totalLength, maxBytes);
            byte[] bytes = new byte[length];
            int read = 0;
            while (read < length) {
                int n = input.read(bytes, read, length - read);
                if (n <= 0) break;
                read += n;
            }
            int offset = 0;
            if (!startsAfterNewline) {
                // With no newline in the window, offset reaches read and only the marker remains.
                while (offset < read) {
                    if (bytes[offset++] == '\n') break;
                }
            }
            String marker = start > 0
                    ? UiText.text("（较早输出已省略，以下为最近日志）\n") : "";
            return marker + new String(bytes, offset, read - offset, StandardCharsets.UTF_8);
        }
    }
}
