package com.talverex.app.ui;

import android.content.Intent;

import java.util.LinkedHashSet;
import java.util.Locale;

/** Converts Chromium's broad upload request to Android's one-shot document picker. */
public final class WebUploadChooser {
  private WebUploadChooser() {}

  /**
   * Image-only requests reuse the WebView's intent; every other request gets a document picker
   * limited to the requested types. The multiple flag is passed on either way.
   */
  public static Intent intent(Intent contentIntent, boolean multiple, String[] types) {
    // Image-only requests keep the WebView's own content intent.
    if (contentIntent != null && onlyImages(types)) {
      contentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
      return contentIntent;
    }
    String[] safTypes = normalized(types);
    Intent picker =
        new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(mimeType(safTypes))
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // SAF accepts one MIME type and an optional narrowing list. Send the narrowing list only when it
    // adds information.
    if (safTypes.length > 1) picker.putExtra(Intent.EXTRA_MIME_TYPES, safTypes);
    return picker;
  }

  static boolean onlyImages(String[] rawTypes) {
    String[] types = normalized(rawTypes);
    // A null or empty list allows any type, so it is not image-only.
    if (types.length == 0) return false;
    for (String type : types) if (!type.startsWith("image/")) return false;
    return true;
  }

  static String mimeType(String[] types) {
    String[] normalized = normalized(types);
    return normalized.length == 1 ? normalized[0] : "*/*";
  }

  static String[] normalized(String[] rawTypes) {
    LinkedHashSet<String> parsed = new LinkedHashSet<String>();
    if (rawTypes != null) {
      // Each entry may hold a comma-delimited list; duplicates are dropped and order is kept.
      for (String raw : rawTypes) {
        if (raw == null) continue;
        for (String part : raw.split(",")) {
          String type = part.trim().toLowerCase(Locale.ROOT);
          if ("*".equals(type) || "*/*".equals(type)) return new String[] {"*/*"};
          if (type.isEmpty()) continue;
          parsed.add(type);
        }
      }
    }
    return parsed.toArray(new String[0]);
  }
}
