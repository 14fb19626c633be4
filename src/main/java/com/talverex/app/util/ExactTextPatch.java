/*
 * Patches text only when its structure is exactly as expected, and throws otherwise.
 */
package com.talverex.app.util;

/** Applies a single exact-text replacement; an already applied patch is left as is. */
public final class ExactTextPatch {
    private ExactTextPatch() {}

    public static String apply(String original, String oldText, String newText) {
        if (original == null || oldText == null || newText == null
                || oldText.isEmpty() || newText.isEmpty() || oldText.equals(newText)) {
            throw new IllegalArgumentException(UiText.text("无效的文本补丁"));
        }
        int oldCount = count(original, oldText);
        int whole = count(original, newText);
        // This counts as already applied when newText occurs once and every oldText lies inside
        // it. For example, with old "x=1" and new "x=1;y=2", the text "x=1;y=2" comes back
        // unchanged.
        if (whole == 1 && oldCount == count(newText, oldText)) return original;
        if (oldCount == 1 && whole == 0) return original.replace(oldText, newText);
        throw new IllegalArgumentException(UiText.text("上游模块结构与输入适配补丁不符，原文件保留"));
    }

    /** Counts non-overlapping occurrences of needle in text. */
    private static int count(String text, String needle) {
        int found = 0;
        int offset = 0;
        while ((offset = text.indexOf(needle, offset)) >= 0) {
            found++;
            // Skipping past the whole match means overlapping matches are not counted.
            offset += needle.length();
        }
        return found;
    }
}
