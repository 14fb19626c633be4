package com.talverex.app.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DiagnosticOperationSummary {
    private DiagnosticOperationSummary() {}

    public static String safe(String raw) {
        String input = raw == null ? "" : raw;
        String decoded = decodeMarkers(input);
        String type;
        // The patterns are tried in order and the first match sets the type. Because of this,
        // "SyntaxError ... JSON" becomes JSON before the generic SYNTAX test, and a YAML error
        // that mentions JSON stays YAML.
        if (Pattern.compile("YAML(?:Exception|ParseError|SyntaxError)|org\\.yaml|snakeyaml|failed to parse (?:overlay|patches)", Pattern.CASE_INSENSITIVE).matcher(decoded).find()) {
            type = "YAML";
        } else if (Pattern.compile("JSONException|Json(?:Parse|Syntax|Processing|EOF)Exception|MalformedJsonException|JSON\\.parse|SyntaxError.*JSON", Pattern.CASE_INSENSITIVE).matcher(decoded).find()) {
            type = "JSON";
        } else if (Pattern.compile("SAXParseException|XmlPullParserException|XMLParseError|<parsererror", Pattern.CASE_INSENSITIVE).matcher(decoded).find()) {
            type = "XML";
        } else if (decoded.contains("SyntaxError")) {
            type = "SYNTAX";
        } else if (Pattern.compile("(?:Parser|Scanner)(?:Exception|Error)|failed to parse (?:configuration|config)", Pattern.CASE_INSENSITIVE).matcher(decoded).find()) {
            type = "PARSER";
        } else {
            type = "";
        }
        // Non-parser text is redacted from the original input, not the decoded text, so its
        // escaping is kept.
        if (type.isEmpty()) return SensitiveData.redact(input);

        // The most specific path is tested first, because a web patch path also contains
        // "/profiles/" and would otherwise become PROFILE_PATCH.
        String target = decoded.contains("/profiles/web/cordis.patch.yml") ? "WEB_PROFILE_PATCH"
                : decoded.contains("/profiles/") && decoded.contains("cordis.patch.yml") ? "PROFILE_PATCH"
                : decoded.contains("cordis.patch.yml") ? "GLOBAL_OR_BUNDLE_PATCH"
                : decoded.contains("settings.yaml") ? "SETTINGS" : "UNSPECIFIED";
        String reason = "PARSER_REJECTED";
        String[][] reasons = {
            {"end of the stream or a document separator is expected", "YAML_DOCUMENT_BOUNDARY"},
            {"duplicated mapping key", "YAML_DUPLICATE_KEY"},
            {"bad indentation", "YAML_INDENTATION"},
            {"unknown tag", "YAML_UNKNOWN_TAG"},
            {"unidentified alias", "YAML_UNKNOWN_ALIAS"},
            {"unknown escape sequence", "INVALID_ESCAPE"},
            {"non-printable characters", "INVALID_CHARACTER"},
            {"Unexpected end", "UNEXPECTED_END"},
            {"Unexpected token", "UNEXPECTED_TOKEN"}
        };
        // The table order decides ties: the first phrase found wins, and when nothing matches the
        // reason stays PARSER_REJECTED.
        for (String[] candidate : reasons) if (decoded.contains(candidate[0])) { reason = candidate[1]; break; }
        String position = "";
        // A "(line:column)" pair is preferred. For example "(12:5)" gives " line=12 column=5".
        // Only when no pair exists is a single offset such as "at position 34" used, giving "
        // position=34".
        Matcher line = Pattern.compile("\\(([0-9]{1,7}):([0-9]{1,7})\\)").matcher(decoded);
        if (line.find()) position = " line=" + line.group(1) + " column=" + line.group(2);
        else {
            Matcher offset = Pattern.compile("(?:at position|position[:=]?) ([0-9]{1,7})\\b").matcher(decoded);
            if (offset.find()) position = " position=" + offset.group(1);
        }
        return "PARSER_FAILURE type=" + type + " target=" + target + " reason=" + reason + position;
    }

    public static String history(String rawLog) {
        StringBuilder out = new StringBuilder();
        // A header is digits and dashes, a space, digits and colons, a bracketed tag and a space.
        // Group 1 keeps that prefix unchanged, and group 2 starts the entry body.
        Pattern header = Pattern.compile("^([0-9-]+ [0-9:]+ \\[[^]\\r\\n]+] )(.*)$");
        StringBuilder body = new StringBuilder();
        String prefix = "";
        for (String line : (rawLog == null ? "" : rawLog).split("\\r?\\n")) {
            if (line.isEmpty()) continue;
            Matcher matcher = header.matcher(line);
            if (matcher.matches()) {
                // Each header first flushes the previous entry. Lines before the first header have
                // an empty prefix, and append drops them.
                append(out, prefix, body);
                prefix = matcher.group(1);
                body.setLength(0);
                body.append(matcher.group(2));
            } else {
                // Continuation lines join the current body with newlines, so a multi-line stack
                // trace is classified as one entry.
                if (body.length() > 0) body.append('\n');
                body.append(line);
            }
        }
        // This final flush emits the last entry, which no later header would close.
        append(out, prefix, body);
        return out.toString();
    }

    private static void append(StringBuilder out, String prefix, StringBuilder body) {
        if (body.length() == 0 || prefix.isEmpty()) return;
        String summary = safe(body.toString());
        int lineEnd = summary.indexOf('\n');
        // Only the first line of each summary is kept, so each entry takes exactly one output
        // line.
        if (lineEnd >= 0) summary = summary.substring(0, lineEnd);
        out.append(prefix).append(summary).append('\n');
    }

    private static String decodeMarkers(String input) {
        String text = input;
        Pattern marker = Pattern.compile("&#(?:[xX]([0-9a-fA-F]{1,6})|([0-9]{1,7}));|\\\\u([0-9a-fA-F]{4})");
        // Two passes decode one extra layer of escaping. "&amp;amp;#60;" becomes "&amp;#60;" on
        // the first pass and "<" on the second.
        for (int pass = 0; pass < 2; pass++) {
            text = text.replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&apos;", "'");
            Matcher decoded = marker.matcher(text);
            StringBuffer next = new StringBuffer();
            while (decoded.find()) {
                String raw = decoded.group(1) != null ? decoded.group(1)
                    : decoded.group(3) != null ? decoded.group(3) : decoded.group(2);
                int radix = decoded.group(2) != null ? 10 : 16;
                int codePoint = Integer.parseInt(raw, radix);
                // Values above the Unicode range, such as "&#9999999;", become "?".
                // quoteReplacement stops a decoded '$' or '\' from being read as a group reference
                // by appendReplacement.
                String replacement = Character.isValidCodePoint(codePoint) ? new String(Character.toChars(codePoint)) : "?";
                decoded.appendReplacement(next, Matcher.quoteReplacement(replacement));
            }
            decoded.appendTail(next);
            text = next.toString();
        }
        return text;
    }
}
