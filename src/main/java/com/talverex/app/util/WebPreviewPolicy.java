package com.talverex.app.util;

import java.net.URI;

/** Which URLs belong to the local DSH Web service. */
public final class WebPreviewPolicy {
    private WebPreviewPolicy() {}

    /** "http://127.0.0.1:&lt;port&gt;/" for a loopback http URL with an explicit port and no user info, else null. */
    public static String loopbackBaseUrl(String url) {
        if (url == null) return null;
        try {
            URI uri = new URI(url);
            if (!"http".equals(uri.getScheme()) || !"127.0.0.1".equals(uri.getHost())
                    || uri.getRawUserInfo() != null || uri.getPort() < 1 || uri.getPort() > 65535) return null;
            return "http://127.0.0.1:" + uri.getPort() + "/";
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean sameService(String a, String b) {
        String base = loopbackBaseUrl(a);
        return base != null && base.equals(loopbackBaseUrl(b));
    }
}
