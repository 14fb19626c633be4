package com.talverex.app.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Hides the credentials in URLs, such as the DSH auth token in the query. */
public final class DshAuthUrl {
    private static final Pattern QUERY = Pattern.compile("(https?://[^\\s?#]*\\?)([^\\s#]*)");
    private static final Pattern VALUE = Pattern.compile("=[^&]*");

    private DshAuthUrl() {}

    public static String redact(String text) {
        if (text == null) return "";
        Matcher url = QUERY.matcher(text);
        StringBuilder out = new StringBuilder();
        while (url.find()) {
            String query = VALUE.matcher(url.group(2)).replaceAll("=***");
            url.appendReplacement(out, Matcher.quoteReplacement(url.group(1) + query));
        }
        return url.appendTail(out).toString();
    }
}
