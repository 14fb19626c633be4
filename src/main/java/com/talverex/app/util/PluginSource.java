package com.talverex.app.util;

import java.util.Locale;

/** What `dsh plugin install` receives: an npm package spec or an https package URL. */
public final class PluginSource {
    public final String spec;

    public PluginSource(String spec) {
        String value = spec == null ? "" : spec.trim();
        if (!valid(value)) throw new IllegalArgumentException("PLUGIN_SOURCE_INVALID");
        this.spec = value;
    }

    static boolean valid(String value) {
        if (value.isEmpty() || value.length() > 2048) return false;
        if (value.toLowerCase(Locale.ROOT).startsWith("https://")) return !value.matches(".*[\\s\\p{Cntrl}].*");
        // [@scope/]name[@version-or-tag]
        return value.matches("(@[a-z0-9][a-z0-9._~-]*/)?[a-z0-9][a-z0-9._~-]*(@[A-Za-z0-9.^~<>=*+_-]+)?");
    }

    @Override public String toString() { return spec; }
}
