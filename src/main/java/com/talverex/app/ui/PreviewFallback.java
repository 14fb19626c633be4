package com.talverex.app.ui;

import android.app.Activity;
import android.content.Context;

/**
 * Both methods ignore their arguments and always return false.
 */
final class PreviewFallback {
    /** Never preferred. */
    static boolean preferred(Context context) {
        return false;
    }

    /** Always declines to open a preview. */
    static boolean open(Activity activity, String fragmentId, String surfaceId) {
        return false;
    }
}
