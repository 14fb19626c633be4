package com.talverex.app;

import android.content.Context;

import com.talverex.app.util.ScreenSessionGrant;

/**
 * The app bridge server for the guest. So far only its screen grant is here: one pausable
 * session grant shared by every screen request.
 */
public final class HttpShellService {
    private static final ScreenSessionGrant SCREEN_GRANT = new ScreenSessionGrant();

    private HttpShellService() {}

    public static boolean screenPaused() {
        return SCREEN_GRANT.paused();
    }

    /** Pausing or resuming also revokes the current grant. */
    public static void setScreenPaused(Context context, boolean paused) {
        SCREEN_GRANT.setPaused(paused);
        DshaAccessibilityService.revokeRequests();
    }

    public static void revokeScreenGrant(Context context) {
        SCREEN_GRANT.revoke();
        DshaAccessibilityService.revokeRequests();
    }

    /** The id of the bridge connection holding the screen, or null when none is open. */
    public static String currentScreenConnection(Context context) {
        return null;
    }
}
