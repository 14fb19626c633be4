package com.talverex.app.util;

import android.net.Uri;

/**
 * Plugin links: {@code dsha://plugins} opens plugin management;
 * {@code dsha://plugins/install?source=<spec>[&title=][&id=][&version=]} offers an install.
 */
public final class PluginInstallLink {
    public static final String SCHEME = "dsha";
    public static final String HOST = "plugins";

    public final PluginSource source;
    public final String title;
    public final String expectedId;
    public final String expectedVersion;

    private PluginInstallLink(PluginSource source, String title, String expectedId, String expectedVersion) {
        this.source = source;
        this.title = title;
        this.expectedId = expectedId;
        this.expectedVersion = expectedVersion;
    }

    public static boolean management(String link) {
        Uri uri = ours(link);
        return uri != null && (uri.getPath() == null || uri.getPath().isEmpty() || "/".equals(uri.getPath()))
                && uri.getQuery() == null;
    }

    public static PluginInstallLink parse(String link) {
        Uri uri = ours(link);
        if (uri == null || !"/install".equals(uri.getPath())) throw new IllegalArgumentException("PLUGIN_LINK_INVALID");
        String id = text(uri, "id", 214), version = text(uri, "version", 64);
        if (!id.isEmpty() && !PluginSource.valid(id)) throw new IllegalArgumentException("PLUGIN_LINK_ID");
        return new PluginInstallLink(new PluginSource(uri.getQueryParameter("source")),
                text(uri, "title", 120), id, version);
    }

    private static Uri ours(String link) {
        if (link == null || link.length() > 4096) return null;
        Uri uri = Uri.parse(link.trim());
        return SCHEME.equals(uri.getScheme()) && HOST.equals(uri.getHost()) ? uri : null;
    }

    private static String text(Uri uri, String key, int max) {
        String value = uri.getQueryParameter(key);
        value = value == null ? "" : value.trim();
        if (value.length() > max || value.matches(".*\\p{Cntrl}.*")) throw new IllegalArgumentException("PLUGIN_LINK_" + key.toUpperCase(java.util.Locale.ROOT));
        return value;
    }
}
