/*
 * Builds the JSON replies for screen actions: a fixed failure object when an action was not run,
 * and, for actions that did run, the same reply with true flags added when the screen target or
 * the run changed afterwards. executed works on the raw reply text with a small scanner instead of
 * a JSON parser. topLevelValueStart finds a field's value in the outermost object, and topLevelEnd
 * finds that object's closing brace. Both use stringEnd and skipSpace to step over quoted text and
 * whitespace.
 */
package com.talverex.app.util;

/** Builds and annotates the JSON results of screen actions. */
public final class ScreenActionResult {
    public static final String NOT_EXECUTED_REPLY =
            "[ERR] SCREEN_TARGET_CHANGED";
    public static final String NOT_EXECUTED_ERROR =
            "SCREEN_TARGET_CHANGED";

    public static final String TARGET_CHANGED_AFTER_EXECUTION =
            "targetChangedAfterExecution";
    public static final String RUN_CHANGED_AFTER_EXECUTION =
            "runChangedAfterExecution";

    private ScreenActionResult() {
    }

    public static String notExecuted() {
        return "{\"ok\":false,\"error\":\""
                + NOT_EXECUTED_ERROR
                + "\"}";
    }

    /**
     * Returns the reply unchanged when it is null, no flag is requested, its top-level ok is not
     * true, every requested flag is already present, or no closing brace is found; otherwise
     * inserts the flags before the outer closing brace, so {"ok":true} with targetChanged becomes
     * {"ok":true,"targetChangedAfterExecution":true}.
     */
    public static String executed(String result,
            boolean targetChanged,
            boolean runChanged) {
        if (result == null
                || (!targetChanged && !runChanged)) {
            return result;
        }
        int okStart = topLevelValueStart(result, "ok");
        // Only checks that the value text begins with true, so a nested or quoted ok field never
        // qualifies.
        if (okStart < 0 || !result.startsWith("true", okStart)) {
            return result;
        }
        StringBuilder inserted = new StringBuilder();
        if (targetChanged
                && topLevelValueStart(
                result, TARGET_CHANGED_AFTER_EXECUTION) < 0) {
            inserted.append(",\"")
                    .append(TARGET_CHANGED_AFTER_EXECUTION)
                    .append("\":true");
        }
        if (runChanged
                && topLevelValueStart(
                result, RUN_CHANGED_AFTER_EXECUTION) < 0) {
            inserted.append(",\"")
                    .append(RUN_CHANGED_AFTER_EXECUTION)
                    .append("\":true");
        }
        int objectEnd = topLevelEnd(result);
        if (inserted.length() == 0 || objectEnd < 0) {
            return result;
        }
        return result.substring(0, objectEnd)
                + inserted
                + result.substring(objectEnd);
    }

    /**
     * Depth counts both braces and brackets, so depth 1 means directly inside the outer object; a
     * string counts as a key only if a colon follows it, and the raw characters must equal the
     * field exactly, so an escaped spelling of the name does not match.
     */
    private static int topLevelValueStart(String json, String field) {
        int depth = 0;
        for (int index = 0; index < json.length(); index++) {
            char current = json.charAt(index);
            if (current == '"') {
                int end = stringEnd(json, index);
                if (end < 0) {
                    return -1;
                }
                if (depth == 1) {
                    int cursor = skipSpace(json, end + 1);
                    if (cursor < json.length()
                            && json.charAt(cursor) == ':') {
                        int valueStart = skipSpace(json, cursor + 1);
                        if (end == index + 1 + field.length()
                                && json.regionMatches(
                                index + 1, field, 0, field.length())) {
                            return valueStart;
                        }
                    }
                }
                // Jumping past the whole string keeps braces or colons inside quoted text from
                // changing depth or being read as keys.
                index = end;
            } else if (current == '{' || current == '[') {
                depth++;
            } else if (current == '}' || current == ']') {
                depth--;
            }
        }
        return -1;
    }

    /**
     * Only braces are counted here, and the index returned is the brace that closes the first
     * object, or -1 for an unterminated string or unbalanced input.
     */
    private static int topLevelEnd(String json) {
        int depth = 0;
        for (int index = 0; index < json.length(); index++) {
            char current = json.charAt(index);
            if (current == '"') {
                index = stringEnd(json, index);
                if (index < 0) {
                    return -1;
                }
            } else if (current == '{') {
                depth++;
            } else if (current == '}' && --depth == 0) {
                return index;
            }
        }
        return -1;
    }

    private static int stringEnd(String json, int start) {
        for (int index = start + 1; index < json.length(); index++) {
            char current = json.charAt(index);
            // A backslash skips the next character, so an escaped quote does not end the string.
            if (current == '\\') {
                index++;
            } else if (current == '"') {
                return index;
            }
        }
        return -1;
    }

    private static int skipSpace(String json, int index) {
        while (index < json.length()
                && Character.isWhitespace(json.charAt(index))) {
            index++;
        }
        return index;
    }
}
