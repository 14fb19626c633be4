package com.talverex.app.vscreen;

import android.content.Context;
import android.os.Build;

import com.talverex.app.util.VirtualScreenPolicy;

/**
 * Owner of the process's virtual screen session. This build carries no privileged core, so no
 * session starts: there is nothing to present, revoke or clean up.
 */
public final class VirtualScreenManager {
    private static VirtualScreenManager instance;
    private final Foreground foreground = new Foreground();

    private VirtualScreenManager() {}

    public static synchronized VirtualScreenManager from(Context context) {
        if (instance == null) instance = new VirtualScreenManager();
        return instance;
    }

    public static boolean supported(Context context) {
        return VirtualScreenPolicy.supported(Build.VERSION.SDK_INT);
    }

    public Foreground foreground() {
        return foreground;
    }

    /** Starts a screen in the orientation; "" when started, else why not. */
    public String start(String orientation) {
        return "VSCREEN_CORE_UNAVAILABLE";
    }

    public boolean cleanupPending() {
        return false;
    }

    public void revokeFor(String reason) {
    }

    /** Shows the preview of the running session on the resumed activity. */
    public static final class Foreground {
        public void refresh() {
        }
    }
}
