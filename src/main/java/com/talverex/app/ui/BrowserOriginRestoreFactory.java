package com.talverex.app.ui;

import android.content.Context;

/** Resolves only compiled-in preview engines. */
final class BrowserOriginRestoreFactory {
  static BrowserOriginRestoreActivity.Surface create(
      Context context, boolean gecko) {
    // Throws rather than falling back to WebView. The activity reports this as SOURCE_PAGE_OPEN.
    if (gecko) throw new IllegalArgumentException("RESTORE_GECKO_NOT_PACKAGED");
    return new BrowserOriginRestoreWebView(context);
  }

  static boolean supportsGecko() {
    // Gecko is not packaged; WebView is the only engine.
    return false;
  }
}
