package com.talverex.app;

import android.content.Context;

/**
 * The app's floating status bar overlay. This build does not show one, so there is nothing to
 * remove before the assistant takes the overlay.
 */
public final class OverlayController {
    private OverlayController() {}

    public static void teardown(Context context) {
    }
}
