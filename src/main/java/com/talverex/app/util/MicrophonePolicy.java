package com.talverex.app.util;

import android.webkit.PermissionRequest;

/** Which WebKit capture requests may reach the microphone decision. */
public final class MicrophonePolicy {
    private MicrophonePolicy() {}

    /** True for a non-empty request naming audio capture only. */
    public static boolean audioOnly(String[] resources) {
        if (resources == null || resources.length == 0) return false;
        for (String resource : resources) {
            if (!PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) return false;
        }
        return true;
    }

    /** The page must still be on the service the browser was opened for. */
    public static boolean trustedOrigin(String pageUrl, String base) {
        return WebPreviewPolicy.sameService(base, pageUrl);
    }
}
