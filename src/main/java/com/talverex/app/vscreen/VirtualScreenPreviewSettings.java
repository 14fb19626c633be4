/*
 * Stores the preview mode and a collapsed flag in the app's private "talverex" shared preferences.
 * Setting a mode also resets collapsed to false, so choosing a mode expands the preview again.
 * collapse() sets the flag until the next setMode().
 */
package com.talverex.app.vscreen;

import android.content.Context;
import android.content.SharedPreferences;

import com.talverex.app.util.VirtualScreenPreviewPolicy;

public final class VirtualScreenPreviewSettings {
    private VirtualScreenPreviewSettings() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("talverex", Context.MODE_PRIVATE);
    }

    public static VirtualScreenPreviewPolicy.Mode mode(Context context) {
        // A missing key reaches parse() as getString's default.
        return VirtualScreenPreviewPolicy.parse(
            prefs(context).getString("vscreen_preview_mode", ""));
    }

    public static void setMode(Context context, VirtualScreenPreviewPolicy.Mode mode) {
        // Both keys go in one editor, so they commit together; apply() writes to disk in the
        // background.
        prefs(context).edit()
            .putString("vscreen_preview_mode",
                VirtualScreenPreviewPolicy.stored(mode))
            .putBoolean("vscreen_preview_collapsed", false).apply();
    }

    public static boolean collapsed(Context context) {
        // The preview counts as expanded until collapse() is called.
        return prefs(context).getBoolean("vscreen_preview_collapsed", false);
    }

    public static void collapse(Context context) {
        prefs(context).edit().putBoolean("vscreen_preview_collapsed", true).apply();
    }
}
