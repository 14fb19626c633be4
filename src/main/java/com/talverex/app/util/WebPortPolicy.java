package com.talverex.app.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Ports the Web server may not take, and the port named by a port-conflict failure. */
public final class WebPortPolicy {
    /** Failure code of a start whose port is taken: WEB_PORT_IN_USE:&lt;port&gt;. */
    public static final String CONFLICT = "WEB_PORT_IN_USE";
    private static final Pattern CONFLICT_CODE = Pattern.compile("\\b" + CONFLICT + ":([0-9]{1,5})\\b");

    private WebPortPolicy() {}

    public static boolean reserved(int port) {
        return LanPortPolicy.reserved(port) || BridgePortPolicy.reserved(port);
    }

    public static String conflict(int port) { return CONFLICT + ":" + port; }

    /** The port of a conflict code in the text, or 0. */
    public static int conflictPort(String text) {
        if (text == null) return 0;
        Matcher matcher = CONFLICT_CODE.matcher(text);
        if (!matcher.find()) return 0;
        int port = Integer.parseInt(matcher.group(1));
        return port >= 1 && port <= 65535 ? port : 0;
    }
}
