/*
 * Converts UI text, which may already be in any supported language, into the current UI language.
 * SOURCE maps every known message value back to its key. render tries four steps in order: backup
 * task kind names, an exact key lookup, then format matching across every language's index-aligned
 * formats, and finally it falls back to the original text. Parsed formats are cached per language.
 */
package com.talverex.app.util;

import java.util.LinkedHashMap;
import java.util.Map;

public final class UiStateText {
    private static final Map<String, String> SOURCE = new LinkedHashMap<>();
    private static final Map<String, UiMessageFormat[]> FORMATS = new LinkedHashMap<>();

    static {
        for (String language : UiLanguagePreference.LANGUAGES) {
            // putIfAbsent means that when two languages share a value, the first language in
            // LANGUAGES order decides which key it maps to.
            UiMessages.forLanguage(language).forEach((key, value) -> SOURCE.putIfAbsent(value, key));
        }
    }

    private UiStateText() {
    }

    /**
     * Synchronized because FORMATS is a plain LinkedHashMap that is filled lazily on first use of
     * each language.
     */
    private static synchronized UiMessageFormat[] formats(String language) {
        UiMessageFormat[] result = FORMATS.get(language);
        if (result != null) return result;
        String[] formats = UiMessages.formatsForLanguage(language);
        result = new UiMessageFormat[formats.length];
        for (int i = 0; i < formats.length; i++) result[i] = new UiMessageFormat(formats[i]);
        FORMATS.put(language, result);
        return result;
    }

    static String exact(String text, String language) {
        String key = SOURCE.get(text);
        // Text that is not a known message value is returned unchanged.
        if (key == null) return text;
        return UiMessages.forLanguage(language).getOrDefault(key, text);
    }

    public static String render(String text) {
        if (text == null) return "";
        String language = UiText.language();
        String taskKind = BackupTaskKinds.display(text, false);
        if (taskKind != null) return UiText.text(taskKind);
        String exact = exact(text, language);
        // Stops here if the text was translated, or if it is a known value whose translation
        // happens to be identical.
        if (!exact.equals(text) || SOURCE.containsKey(text)) return exact;
        UiMessageFormat[] current = formats(language);
        String best = null;
        int literal = -1;
        int arguments = Integer.MAX_VALUE;
        // Prefer the matching format with the most literal text, then the fewest arguments.
        for (String source : UiLanguagePreference.LANGUAGES) {
            UiMessageFormat[] candidates = formats(source);
            for (int i = 0; i < candidates.length; i++) {
                // The same index in the current language's array is used as the target, relying on
                // format arrays being aligned by index.
                String rendered = candidates[i].reformat(text, current[i]);
                // Example: a candidate with literal length 10 beats one with 7. If both have
                // length 10, the one with 1 argument beats the one with 2. On a full tie the first
                // match wins, because the comparisons are strict.
                if (rendered != null && (candidates[i].literalLength() > literal
                        || (candidates[i].literalLength() == literal && candidates[i].argumentCount() < arguments))) {
                    literal = candidates[i].literalLength();
                    arguments = candidates[i].argumentCount();
                    best = rendered;
                }
            }
        }
        // If no format matched in any language, the text is returned as-is.
        return best == null ? text : best;
    }
}
