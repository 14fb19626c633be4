package com.talverex.app.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Opens the DSH auth URL on loopback and keeps the session cookie it sets. */
public final class DshAuthSession {
    public static final class Result {
        /** The Set-Cookie name=value pairs joined by "; ", or null. */
        public final String cookie;
        /** "" on success, else a failure code. */
        public final String message;

        Result(String cookie, String message) { this.cookie = cookie; this.message = message; }

        public boolean ready() { return cookie != null && !cookie.isEmpty(); }
    }

    private DshAuthSession() {}

    /** Never follows redirects; stops with AUTH_STALE once current turns false. */
    public static Result exchange(String authUrl, int port, BooleanSupplier current) {
        if (WebPreviewPolicy.loopbackBaseUrl(authUrl) == null || URI.create(authUrl).getPort() != port) {
            return new Result(null, "AUTH_URL_INVALID");
        }
        if (!current.getAsBoolean()) return new Result(null, "AUTH_STALE");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(authUrl).openConnection(Proxy.NO_PROXY);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(5000);
            int code = connection.getResponseCode();
            StringBuilder cookie = new StringBuilder();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie")) continue;
                for (String value : header.getValue()) {
                    String pair = value.split(";", 2)[0].trim();
                    if (pair.indexOf('=') < 1 || pair.indexOf('\r') >= 0 || pair.indexOf('\n') >= 0) continue;
                    if (cookie.length() > 0) cookie.append("; ");
                    cookie.append(pair);
                }
            }
            try (InputStream body = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                if (body != null) while (body.read(new byte[4096]) != -1) {}
            } catch (IOException ignored) {
                // The cookie came with the headers; an unread body does not change it.
            }
            if (!current.getAsBoolean()) return new Result(null, "AUTH_STALE");
            if (code >= 400) return new Result(null, "AUTH_HTTP_" + code);
            return cookie.length() == 0 ? new Result(null, "AUTH_COOKIE_MISSING") : new Result(cookie.toString(), "");
        } catch (IOException | RuntimeException e) {
            return new Result(null, "AUTH_UNREACHABLE");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
