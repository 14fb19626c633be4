/*
 * Accepts image bytes only when the type sniffed from the bytes, the decoder's reported MIME type
 * and the declared type all agree. The dimensions must pass BridgeImage.safeDimensions. A full
 * decode must then succeed with the same width and height.
 */
package com.talverex.app.bridge;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talverex.app.util.BridgeImage;

/** Validates image bytes against their declared media type by fully decoding them. */
public final class BridgeImageDecoder {
  private BridgeImageDecoder() {}

  public static boolean valid(byte[] bytes, String declared) {
    if (bytes == null || declared == null || !declared.equals(BridgeImage.mediaType(bytes))) {
      return false;
    }
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    // This bounds-only pass reads the header without allocating pixels, so unsafe sizes are
    // rejected before the full decode.
    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
    if (!declared.equals(bounds.outMimeType) || !BridgeImage.safeDimensions(bounds.outWidth, bounds.outHeight)) {
      return false;
    }
    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    if (bitmap == null) {
      return false;
    }
    try {
      return bitmap.getWidth() == bounds.outWidth && bitmap.getHeight() == bounds.outHeight;
    } finally {
      // The bitmap is used only for this check, so its pixel memory is freed at once.
      bitmap.recycle();
    }
  }
}
