package com.talverex.app.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Versioned per-package policy for screenshot confirmation. */
public final class ScreenConfirmationPolicy {
    public enum Mode { MANUAL, CUSTOM, ALLOW_ALL }
    public enum Rule { ASK, ALLOW }

    public final Mode mode;
    public final Map<String, Rule> rules;
    public final long revision;

    public ScreenConfirmationPolicy(Mode mode, Map<String, Rule> rules, long revision) {
        // rules must be non-null, with at most 256 entries. A negative revision is rejected.
        if (mode == null || revision < 0 || rules.size() > 256) throw new IllegalArgumentException();
        // Insertion order is kept, so encode() writes rules in the order given.
        Map<String, Rule> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Rule> e : rules.entrySet()) {
            if (!validPackage(e.getKey()) || e.getValue() == null) {
                throw new IllegalArgumentException("INVALID_SCREEN_PACKAGE_RULE");
            }
            copy.put(e.getKey(), e.getValue());
        }
        this.mode = mode;
        this.rules = Collections.unmodifiableMap(copy);
        this.revision = revision;
    }

    public static ScreenConfirmationPolicy manual() {
        return new ScreenConfirmationPolicy(Mode.MANUAL, Collections.emptyMap(), 0);
    }

    /** Emits the v2 format; decode also accepts v1. */
    public String encode() {
        // Layout: "2", mode, revision, then one package=RULE line per rule, with no trailing
        // newline.
        StringBuilder b = new StringBuilder("2\n").append(mode.name()).append('\n').append(revision);
        for (Map.Entry<String, Rule> e : rules.entrySet()) {
            b.append('\n').append(e.getKey()).append('=').append(e.getValue().name());
        }
        return b.toString();
    }

    /** Returns Manual for a missing or corrupt encoding. */
    public static ScreenConfirmationPolicy decode(String encoded) {
        try {
            // Inputs longer than 100000 characters are treated as corrupt.
            if (encoded == null || encoded.length() > 100_000) return manual();
            String[] lines = encoded.split("\n", -1);
            // The limits allow three header lines plus up to 256 rules. v1 also needs a trailing
            // newline, which adds an empty final line.
            boolean v2 = lines.length >= 3 && lines.length <= 259 && lines[0].equals("2");
            boolean v1 = lines.length >= 4 && lines.length <= 260 && lines[0].equals("1")
                    && lines[lines.length - 1].isEmpty();
            if (!v2 && !v1) return manual();
            Map<String, Rule> rules = new LinkedHashMap<>();
            int end = v1 ? lines.length - 1 : lines.length;
            for (int i = 3; i < end; i++) {
                String[] parts = lines[i].split("=", -1);
                // A duplicate package, an unknown rule name or extra '=' signs make the whole
                // encoding corrupt.
                if (parts.length != 2 || rules.put(parts[0], Rule.valueOf(parts[1])) != null) {
                    return manual();
                }
            }
            return new ScreenConfirmationPolicy(
                    Mode.valueOf(lines[1]), rules, Long.parseLong(lines[2]));
        } catch (IllegalArgumentException ignored) {
            return manual();
        }
    }

    public boolean allows(String packageName) {
        // MANUAL never allows. CUSTOM allows only packages with an explicit ALLOW rule, so unknown
        // or null names are refused.
        return mode == Mode.ALLOW_ALL
                || (mode == Mode.CUSTOM && rules.get(packageName) == Rule.ALLOW);
    }

    public static boolean validPackage(String value) {
        // At least two dot-separated segments, each starting with a letter. "com.example" passes;
        // "app" does not.
        return value != null && value.length() <= 255
                && value.matches("[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+");
    }
}
