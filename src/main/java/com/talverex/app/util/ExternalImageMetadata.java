/*
 * Holds facts about a device image file and sorts an image into a type label from its first and
 * last bytes. classify checks header magic values in a fixed order and then scans the footer for
 * an AVB marker. isAvb groups every label that starts with "avb".
 */
package com.talverex.app.util;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class ExternalImageMetadata {
    public final long size;
    public final String sha256;
    public final String type;
    public final boolean sparse;
    public final boolean avb;

    public ExternalImageMetadata(long size, String sha256, String type, boolean sparse, boolean avb) {
        this.size = size;
        this.sha256 = sha256;
        this.type = type;
        this.sparse = sparse;
        this.avb = avb;
    }

    /**
     * Header checks run before the footer scan, so a boot image whose tail carries an AVB marker
     * is still labelled "android-boot".
     */
    public static String classify(byte[] header, byte[] footer) {
        if (header != null && header.length >= 8
                && new String(header, 0, 8, StandardCharsets.US_ASCII).equals("ANDROID!")) {
            return "android-boot";
        }
        // Android sparse image magic (0xED26FF3A, little-endian).
        if (header != null && header.length >= 4
                && (header[0] & 0xff) == 0x3a && (header[1] & 0xff) == 0xff
                && (header[2] & 0xff) == 0x26 && (header[3] & 0xff) == 0xed) {
            return "sparse";
        }
        if (header != null && header.length >= 4
                && new String(header, 0, 4, StandardCharsets.US_ASCII).equals("AVB0")) return "avb";
        // The footer is scanned only when it has at least 64 bytes. Every 4-byte window is
        // checked, so a marker anywhere counts; a 4096-byte footer tests 4093 offsets.
        if (footer != null && footer.length >= 64) {
            for (int offset = 0; offset <= footer.length - 4; offset++) {
                String magic = new String(footer, offset, 4, StandardCharsets.US_ASCII);
                if (magic.equals("AVBf") || magic.equals("AVB0")) {
                    return "avb-footer";
                }
            }
        }
        return "raw-or-unknown";
    }

    public static boolean isAvb(String type) {
        // Case-insensitive, so both "avb" and "avb-footer" count as AVB.
        return type != null && type.toLowerCase(Locale.ROOT).startsWith("avb");
    }
}
