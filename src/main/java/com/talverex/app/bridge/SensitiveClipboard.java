/*
 * Builds plain-text ClipData whose description carries Android's IS_SENSITIVE extra, which tells
 * the system to hide the clip's content in clipboard previews.
 */
package com.talverex.app.bridge;

import android.content.ClipData;
import android.os.PersistableBundle;

/** ClipData factory that marks the clip as sensitive. */
public final class SensitiveClipboard {
  private SensitiveClipboard() {
  }

  public static ClipData text(CharSequence label, CharSequence text) {
    ClipData data = ClipData.newPlainText(label, text);
    PersistableBundle extras = new PersistableBundle();
    extras.putBoolean("android.content.extra.IS_SENSITIVE", true);
    // The flag is read from the clip description's extras, and the same ClipData object is
    // returned.
    data.getDescription().setExtras(extras);
    return data;
  }
}
