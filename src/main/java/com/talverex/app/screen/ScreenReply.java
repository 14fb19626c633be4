package com.talverex.app.screen;

import java.util.Map;

import org.json.JSONObject;

/** Reply envelopes for screen requests: {"ok":true} or {"ok":false,"error":code}. */
public final class ScreenReply {
    private ScreenReply() {}

    public static JSONObject completed() {
        return new JSONObject(Map.of("ok", true));
    }

    public static JSONObject refused(String code) {
        return new JSONObject(Map.of("ok", false, "error", code == null ? "" : code));
    }
}
