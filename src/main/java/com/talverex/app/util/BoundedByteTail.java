/*
 * Keeps only the most recent bytes written, up to a fixed limit, in a circular buffer tracked by
 * start and size. write appends and evicts the oldest bytes, and text renders the retained tail as
 * UTF-8. Once anything has been dropped, text adds a notice and skips up to the first newline, so
 * the output begins on a whole line.
 */
package com.talverex.app.util;

import java.nio.charset.StandardCharsets;

public final class BoundedByteTail {
    private final byte[] buffer;
    private int start, size; private boolean dropped;
    public BoundedByteTail(int limit) {
        if (limit <= 0) throw new IllegalArgumentException(com.talverex.app.util.UiText.text("日志大小限制必须为正数"));
        buffer = new byte[limit];
    }
    public void write(byte[] data, int offset, int length) {
        if (data == null || length <= 0) return; if (offset < 0 || length > data.length - offset) throw new IllegalArgumentException("range");
        // A write at least as large as the buffer keeps only its last limit bytes, and dropped is
        // set if earlier content existed or the input exceeded the limit.
        if (length >= buffer.length) { dropped = dropped || size > 0 || length > buffer.length; System.arraycopy(data, offset + length - buffer.length, buffer, 0, buffer.length); start = 0; size = buffer.length; return; }
        int write = (start + size) % buffer.length, first = Math.min(length, buffer.length - write);
        System.arraycopy(data, offset, buffer, write, first);
        if (length > first) System.arraycopy(data, offset + first, buffer, 0, length - first);
        size += length;
        // For example, with limit 8, start 0 and size 6, writing 4 bytes makes size 10, and then
        // start becomes 2.
        if (size > buffer.length) { start = (start + size - buffer.length) % buffer.length; size = buffer.length; dropped = true; }
    }
    public boolean truncated() { return dropped; }
    public int size() { return size; }
    public String text() {
        byte[] bytes = new byte[size]; if (size > 0) { int first = Math.min(size, buffer.length - start); System.arraycopy(buffer, start, bytes, 0, first); if (size > first) System.arraycopy(buffer, 0, bytes, first, size - first); }
        int drop = 0; if (dropped) while (drop < bytes.length && bytes[drop] != '\n') drop++;
        return (dropped ? com.talverex.app.util.UiText.text("（较早输出已省略，以下为最近日志）\n") : "") + new String(bytes, drop, bytes.length - drop, StandardCharsets.UTF_8);
    }
}
