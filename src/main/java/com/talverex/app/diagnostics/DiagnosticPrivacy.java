/*
 * Sanitizes structured diagnostic data. text() first applies SensitiveData.redact, then replaces
 * control characters other than newline and tab, masks device-data, storage, drive-letter and
 * home-directory paths, and drops URL query strings. fields() and list() walk nested maps and
 * lists recursively, sharing one entry counter across the whole tree so that the total work is
 * bounded. hasOmissions() detects the markers those walks leave behind.
 */
package com.talverex.app.diagnostics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talverex.app.util.SensitiveData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 结构化诊断的字段级隐私边界。 */
public final class DiagnosticPrivacy {
    private DiagnosticPrivacy() {
    }

    @NonNull
    public static String text(@Nullable String value) {
        String out = SensitiveData.redact(value == null ? "" : value);
        out = out.replaceAll("[\\p{Cntrl}&&[^\\n\\t]]", "?");
        // Case-insensitive. Example: "/data/user/0/pkg/files/a.txt" becomes "<private-path>" up to
        // the next whitespace or quote, and the lookbehind stops "xC:/" inside a word from being
        // treated as a drive path.
        out = out.replaceAll(
                "(?i)(?:/data/(?:user/[0-9]+|data)/[^/\\s]+|/storage/[^\\s/]+|"
                        + "(?<![A-Za-z0-9])[A-Z]:[\\\\/])[^\\s\"'<>]*",
                "<private-path>");
        out = out.replaceAll("(?:/root/|/home/)[^\\s\"'<>]*", "<guest-path>");
        return out.replaceAll("(?i)(https?://[^\\s?#]+)[?][^\\s#]*", "$1?<query-omitted>");
    }

    @NonNull
    public static Map<String, Object> fields(@Nullable Map<String, Object> input) {
        // The one-element array is a mutable counter shared by every nested call.
        return fields(input, 0, new int[]{0});
    }

    @NonNull
    private static Map<String, Object> fields(@Nullable Map<?, ?> input, int depth, int[] entries) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (input == null) {
            return out;
        }
        for (Map.Entry<?, ?> entry : input.entrySet()) {
            // Once more than 2048 entries have been seen in total, or the depth exceeds 24, the
            // map gets fieldsOmitted=true and stops. Because the counter keeps rising, each later
            // sibling map also stops at its first entry.
            if (++entries[0] > 2048 || depth > 24) {
                out.put("fieldsOmitted", true);
                break;
            }
            // Every non-String key becomes "invalid-key", which passes the pattern below, so such
            // keys collapse onto one entry and the last one wins.
            String key = entry.getKey() instanceof String ? (String) entry.getKey() : "invalid-key";
            // Keys that fail this pattern are dropped without any marker.
            if (!key.matches("[A-Za-z][A-Za-z0-9_.-]{0,63}")) {
                continue;
            }
            // Matches anywhere in the key, e.g. "accessToken", "requestBody" or "api_key", and
            // replaces the whole value, including nested maps, without inspecting it.
            if (key.matches("(?i).*(?:secret|token|password|credential|authorization|"
                    + "cookie|api.?key|body|prompt|conversation|argv|environment).*")) {
                out.put(key, "<omitted>");
                continue;
            }
            Object value = entry.getValue();
            // Only these types pass through unchanged; other numbers such as Double become
            // "<unsupported-value>".
            if (value == null || value instanceof Boolean || value instanceof Long
                    || value instanceof Integer) {
                out.put(key, value);
            } else if (value instanceof String) {
                String text = text((String) value);
                // Truncation happens after redaction. Example: 40_000 characters keep the first
                // 32_768 and add keyOmittedChars=7232.
                out.put(key, text.length() <= 32_768 ? text : text.substring(0, 32_768));
                if (text.length() > 32_768) {
                    out.put(key + "OmittedChars", (long) (text.length() - 32_768));
                }
            } else if (value instanceof Map<?, ?>) {
                out.put(key, fields((Map<?, ?>) value, depth + 1, entries));
            } else if (value instanceof List<?>) {
                out.put(key, list((List<?>) value, depth + 1, entries));
            } else {
                out.put(key, "<unsupported-value>");
            }
        }
        return out;
    }

    @NonNull
    private static List<Object> list(@NonNull List<?> input, int depth, int[] entries) {
        List<Object> output = new ArrayList<>();
        for (Object value : input) {
            if (++entries[0] > 2048 || depth > 24) {
                output.add(Map.of("fieldsOmitted", true));
                break;
            }
            if (value == null || value instanceof Boolean || value instanceof Long
                    || value instanceof Integer) {
                output.add(value);
            } else if (value instanceof String) {
                String text = text((String) value);
                output.add(text.length() <= 32_768 ? text
                        : Map.of("text", text.substring(0, 32_768),
                                "textOmittedChars", (long) (text.length() - 32_768)));
            } else if (value instanceof Map<?, ?>) {
                output.add(fields((Map<?, ?>) value, depth + 1, entries));
            } else if (value instanceof List<?>) {
                output.add(list((List<?>) value, depth + 1, entries));
            } else {
                output.add("<unsupported-value>");
            }
        }
        return output;
    }

    public static boolean hasOmissions(@Nullable Object value) {
        // Recognizes "<unsupported-value>", fieldsOmitted=true and any key ending in OmittedChars,
        // including textOmittedChars. "<omitted>" values and silently dropped keys are not
        // reported.
        if ("<unsupported-value>".equals(value)) {
            return true;
        }
        if (value instanceof Map<?, ?>) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if ((Boolean.TRUE.equals(entry.getValue()) && "fieldsOmitted".equals(entry.getKey()))
                        || (entry.getKey() instanceof String && ((String) entry.getKey()).endsWith("OmittedChars"))
                        || hasOmissions(entry.getValue())) {
                    return true;
                }
            }
        } else if (value instanceof List<?>) {
            for (Object item : (List<?>) value) {
                if (hasOmissions(item)) {
                    return true;
                }
            }
        }
        return false;
    }
}
