package com.talverex.app.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Masks secrets (keys, tokens, passwords, auth and cookie headers, PEM keys, URL user info) in text. */
public final class SensitiveData {
    static final String MASK = "<redacted>";
    /** Group "s" of each rule is the secret; text around it stays. */
    private static final Pattern[] RULES = {
            Pattern.compile("(?<s>-----BEGIN [A-Z ]*PRIVATE KEY-----[\\s\\S]*?(?:-----END [A-Z ]*PRIVATE KEY-----|$))"),
            Pattern.compile("(?im)\\b(?:proxy-)?(?:authorization|(?:set-)?cookie)\\s*:\\s*(?<s>[^\\r\\n]+)"),
            Pattern.compile("(?i)\\b(?:bearer|basic|token)\\s+(?<s>[A-Za-z0-9._~+/=-]{8,})"),
            Pattern.compile("(?i)\\b[a-z0-9_.-]*(?:api[_-]?key|token|secret|password|passwd|credential|cookie|authorization)"
                    + "[\"']?\\s*[:=]\\s*[\"']?(?<s>[^\\s\"'&,;]+)"),
            Pattern.compile("(?i)\\b[a-z][a-z0-9+.-]*://(?<s>[^/\\s:@]+(?::[^/\\s@]*)?)@"),
            Pattern.compile("(?<s>\\b(?:sk-[A-Za-z0-9_-]{16,}|gh[pousr]_[A-Za-z0-9]{20,}|github_pat_[A-Za-z0-9_]{20,}"
                    + "|AKIA[0-9A-Z]{16}|xox[abprs]-[A-Za-z0-9-]{10,}"
                    + "|eyJ[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]+))"),
    };

    private SensitiveData() {
    }

    /** Null gives "". */
    public static String redact(String text) {
        if (text == null) return "";
        return mask(text, secrets(text), 0, text.length());
    }

    /**
     * One redacted substring per start/end pair. Secrets are found in the whole text first, so a
     * secret cut by a range edge is still masked.
     */
    public static String[] redactRanges(String text, int[] startEndPairs) {
        String source = text == null ? "" : text;
        List<int[]> spans = secrets(source);
        String[] out = new String[startEndPairs.length / 2];
        for (int i = 0; i < out.length; i++) {
            int start = Math.max(0, Math.min(source.length(), startEndPairs[2 * i]));
            int end = Math.max(start, Math.min(source.length(), startEndPairs[2 * i + 1]));
            out[i] = mask(source, spans, start, end);
        }
        return out;
    }

    /** Sorted, merged [start, end) spans of every secret. */
    private static List<int[]> secrets(String text) {
        boolean[] secret = new boolean[text.length()];
        boolean any = false;
        for (Pattern rule : RULES) {
            Matcher m = rule.matcher(text);
            while (m.find()) {
                for (int i = m.start("s"); i < m.end("s"); i++) secret[i] = true;
                any |= m.end("s") > m.start("s");
            }
        }
        List<int[]> spans = new ArrayList<>();
        if (!any) return spans;
        for (int i = 0; i < secret.length; i++) {
            if (!secret[i]) continue;
            int start = i;
            while (i < secret.length && secret[i]) i++;
            spans.add(new int[]{start, i});
        }
        return spans;
    }

    private static String mask(String text, List<int[]> spans, int start, int end) {
        StringBuilder out = new StringBuilder();
        int cursor = start;
        for (int[] span : spans) {
            if (span[1] <= start || span[0] >= end) continue;
            out.append(text, cursor, Math.max(cursor, span[0]));
            out.append(MASK);
            cursor = Math.min(end, span[1]);
        }
        return out.append(text, cursor, end).toString();
    }
}
