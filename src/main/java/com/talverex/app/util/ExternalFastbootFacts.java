/*
 * Parses fastboot output text into a key/value map and reads typed facts from it. parse is the
 * only way to build an instance. get, yes, size and rollback all look up lowercased keys and
 * return null, false or -1 when a fact is missing.
 */
package com.talverex.app.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Immutable, parsed Fastboot key/value facts.
 */
public final class ExternalFastbootFacts {
    public final Map<String, String> values;

    private ExternalFastbootFacts(Map<String, String> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public static ExternalFastbootFacts parse(String text) {
        Map<String, String> parsed = new LinkedHashMap<>();
        if (text == null) return new ExternalFastbootFacts(parsed);
        // A line may start with "(bootloader)", and the key ends at the first ": ". So
        // "(bootloader) partition-size:boot: 0x4000000" gives the key "partition-size:boot". A
        // later duplicate key replaces the value but keeps its first position.
        for (String raw : text.split("\\R")) {
            String line = raw.trim();
            if (line.startsWith("(bootloader)")) {
                line = line.substring("(bootloader)".length()).trim();
            }
            int colon = line.indexOf(": ");
            // Skips lines with no ": " separator or with nothing before it.
            if (colon <= 0) continue;
            String key = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(colon + 2).trim();
            if (!key.isEmpty() && !value.isEmpty()) parsed.put(key, value);
        }
        return new ExternalFastbootFacts(parsed);
    }

    public String get(String key) {
        return key == null ? null : values.get(key.toLowerCase(Locale.ROOT));
    }

    public boolean yes(String key) {
        String value = get(key);
        return value != null && (value.equalsIgnoreCase("yes")
                || value.equalsIgnoreCase("true") || value.equals("1"));
    }

    public long size(String partition) {
        String value = get("partition-size:" + partition);
        if (value == null) return -1L;
        try {
            // Reads hex with a 0x prefix, otherwise decimal. "0x4000000" gives 67108864, and text
            // that won't parse gives -1.
            return value.toLowerCase(Locale.ROOT).startsWith("0x")
                    ? Long.parseLong(value.substring(2), 16)
                    : Long.parseLong(value);
        } catch (NumberFormatException error) {
            return -1L;
        }
    }

    public long rollback(String partition) {
        String value = get("rollback-index:" + partition);
        // Falls back to the unsuffixed rollback-index key when no per-partition value is present.
        if (value == null) value = get("rollback-index");
        if (value == null) return -1L;
        try {
            return value.toLowerCase(Locale.ROOT).startsWith("0x")
                    ? Long.parseLong(value.substring(2), 16)
                    : Long.parseLong(value);
        } catch (NumberFormatException error) {
            return -1L;
        }
    }
}
