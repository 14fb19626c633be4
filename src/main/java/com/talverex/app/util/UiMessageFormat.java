package com.talverex.app.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A printf-style message pattern (%s, %d, %1$s) that can read its arguments back out of text. */
public final class UiMessageFormat {
    private static final Pattern SLOT =
            Pattern.compile("%(?:(\\d+)\\$)?[-#+ 0,(]*\\d*(?:\\.\\d+)?([a-zA-Z%])");
    /** Literal parts are Strings, placeholders their zero-based argument index. */
    private final List<Object> parts = new ArrayList<>();
    /** Argument index of each capture group, in group order. */
    private final List<Integer> groups = new ArrayList<>();
    private final Pattern matcher;
    private final int arguments;
    private final int literal;

    public UiMessageFormat(String pattern) {
        if (pattern == null) pattern = "";
        Matcher m = SLOT.matcher(pattern);
        StringBuilder text = new StringBuilder();
        StringBuilder regex = new StringBuilder("(?s)");
        int cursor = 0;
        int next = 0;
        int length = 0;
        while (m.find()) {
            text.append(pattern, cursor, m.start());
            cursor = m.end();
            if (m.group(2).equals("%")) {
                text.append('%');
                continue;
            }
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            length += flush(text, regex);
            parts.add(index);
            int group = groups.indexOf(index);
            if (group >= 0) {
                regex.append('\\').append(group + 1);
            } else {
                groups.add(index);
                regex.append(m.group(2).equals("d") ? "(-?\\d+)" : "(.*?)");
            }
        }
        text.append(pattern, cursor, pattern.length());
        length += flush(text, regex);
        matcher = Pattern.compile(regex.toString());
        arguments = groups.size();
        literal = length;
    }

    private int flush(StringBuilder text, StringBuilder regex) {
        if (text.length() == 0) return 0;
        int length = text.length();
        parts.add(text.toString());
        regex.append(Pattern.quote(text.toString()));
        text.setLength(0);
        return length;
    }

    public int argumentCount() {
        return arguments;
    }

    /** Characters outside the placeholders. */
    public int literalLength() {
        return literal;
    }

    /** The whole text read as this pattern and written as target, or null when it does not match. */
    public String reformat(String text, UiMessageFormat target) {
        if (text == null) return null;
        Matcher m = matcher.matcher(text);
        if (!m.matches()) return null;
        StringBuilder out = new StringBuilder();
        for (Object part : target.parts) {
            if (part instanceof String) {
                out.append((String) part);
                continue;
            }
            int group = groups.indexOf(part);
            if (group < 0) return null;
            out.append(m.group(group + 1));
        }
        return out.toString();
    }
}
