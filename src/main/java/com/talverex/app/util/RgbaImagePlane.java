/*
 * Checks that a strided RGBA plane covers every pixel it claims, then returns a buffer holding
 * exactly width * 4 bytes per row with no padding. It is either a trimmed view of the source when
 * it is already packed, or a fresh copy built row by row or pixel by pixel.
 */
package com.talverex.app.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Converts an RGBA_8888 image plane into one tightly packed RGBA byte buffer. Planes report
 * line/pixel strides; flattening here keeps the output exact without trusting that every device
 * presents rowStride == width * 4.
 */
public final class RgbaImagePlane {

    private RgbaImagePlane() {}

    public static ByteBuffer packed(
            ByteBuffer source, int width, int height, int pixelStride, int rowStride) {
        if (source == null || width <= 0 || height <= 0 || pixelStride < 4 || rowStride <= 0) {
            throw new IllegalArgumentException("INVALID_RGBA_PLANE");
        }
        long packedRowBytes = (long) width * 4L;
        // Last pixel's start offset plus its 4 bytes; e.g. width 3, pixelStride 8 gives 2*8+4 =
        // 20, so rowStride must be at least 20.
        long lastPixelBytes = (long) (width - 1) * pixelStride + 4L;
        if (lastPixelBytes > rowStride || packedRowBytes * height > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("INCOMPLETE_RGBA_PLANE");
        }
        // The final row may lack trailing padding, so it only needs lastPixelBytes; e.g. height 2,
        // rowStride 24, lastPixelBytes 20 needs a limit of 44.
        long required = (long) (height - 1) * rowStride + lastPixelBytes;
        if (required > source.limit()) {
            throw new IllegalArgumentException("INCOMPLETE_RGBA_PLANE");
        }
        ByteBuffer duplicate = source.duplicate();
        ((Buffer) duplicate).rewind();
        // The fast path shares the source's bytes rather than copying them.
        if (pixelStride == 4 && rowStride == packedRowBytes) {
            ((Buffer) duplicate).limit((int) (packedRowBytes * height));
            return duplicate;
        }

        ByteBuffer packed = ByteBuffer.allocate((int) (packedRowBytes * height));
        for (int y = 0; y < height; y++) {
            int rowStart = y * rowStride;
            // Row padding only: each row's packed bytes are copied in one bulk put through a
            // narrowed window.
            if (pixelStride == 4) {
                ((Buffer) duplicate).limit(rowStart + (int) packedRowBytes);
                ((Buffer) duplicate).position(rowStart);
                packed.put(duplicate);
                ((Buffer) duplicate).limit(source.limit());
                continue;
            }
            // Wider pixel strides keep only each pixel's first 4 bytes.
            for (int x = 0; x < width; x++) {
                int pixelStart = rowStart + x * pixelStride;
                for (int channel = 0; channel < 4; channel++) {
                    packed.put(duplicate.get(pixelStart + channel));
                }
            }
        }
        ((Buffer) packed).flip();
        return packed;
    }
}
