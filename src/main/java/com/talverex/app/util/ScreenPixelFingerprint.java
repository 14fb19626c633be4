/*
 * Computes a SHA-256 hex digest over the pixels of a window rectangle, pulling one row at a time
 * through the caller's Rows reader into a reused buffer. Each int pixel is written as four
 * big-endian bytes, so the digest depends on exact pixel values and row order. A window outside
 * the display throws before any row is read.
 */
package com.talverex.app.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/** Hashes only the pixels inside the given window bounds, row by row. */
public final class ScreenPixelFingerprint {
    @FunctionalInterface
    public interface Rows {
        /**
         * Must fill destination from index 0 up to width with the pixels of row top, starting at
         * column left.
         */
        void read(int[] destination, int left, int top, int width);
    }

    private ScreenPixelFingerprint() {}

    public static String hash(
            int displayWidth, int displayHeight, ScreenWindowRegion.Bounds window, Rows rows)
            throws NoSuchAlgorithmException {
        if (window == null || !window.within(displayWidth, displayHeight)) {
            throw new IllegalArgumentException("SCREEN_WINDOW_GEOMETRY_UNAVAILABLE");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Right and bottom are exclusive: left 10, right 14 gives width 4 and 16 bytes per row.
        int width = window.right() - window.left();
        int[] pixels = new int[width];
        byte[] bytes = new byte[width * 4];
        for (int y = window.top(); y < window.bottom(); y++) {
            rows.read(pixels, window.left(), y, width);
            for (int i = 0; i < width; i++) {
                int pixel = pixels[i];
                bytes[i * 4] = (byte) (pixel >>> 24);
                bytes[i * 4 + 1] = (byte) (pixel >>> 16);
                bytes[i * 4 + 2] = (byte) (pixel >>> 8);
                bytes[i * 4 + 3] = (byte) pixel;
            }
            digest.update(bytes);
        }
        StringBuilder out = new StringBuilder(64);
        // Each byte is masked to unsigned and printed as two lowercase hex digits, giving 64
        // characters for the 32-byte digest.
        for (byte value : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }
}
