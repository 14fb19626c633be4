/*
 * Looks up per-language UI message maps and format-string arrays by language code, and pairs the
 * "zh" and "en" format arrays by index into a two-column table. Both lookups accept the same ten
 * codes and throw IllegalArgumentException for any other code. Format arrays are treated as
 * index-aligned: entry i means the same message in every language.
 */
package com.talverex.app.util;

import java.lang.reflect.Array;
import java.util.Map;

/**
 * UI message catalogs, selected by language code.
 */
final class UiMessages {
    static final Map<String, String> EN = UiMessages_en.VALUES;
    /**
     * Built during class initialization, so the "zh" and "en" catalogs load as soon as this class
     * is first used.
     */
    static final String[][] FORMATS = legacyFormats();

    static Map<String, String> forLanguage(String language) {
        // The null check is needed because switching on a null String throws NullPointerException.
        if (language == null) throw new IllegalArgumentException("UI_LANGUAGE");
        switch (language) {
            case "zh-Hant": return UiMessages_zh_Hant.VALUES;
            case "ja": return UiMessages_ja.VALUES;
            case "ko": return UiMessages_ko.VALUES;
            case "fr": return UiMessages_fr.VALUES;
            case "ru": return UiMessages_ru.VALUES;
            case "ar": return UiMessages_ar.VALUES;
            case "la": return UiMessages_la.VALUES;
            case "zh": return UiMessages_zh.VALUES;
            case "en": return UiMessages_en.VALUES;
            case "pt": return UiMessages_pt.VALUES;
            default: throw new IllegalArgumentException("UI_LANGUAGE");
        }
    }

    /**
     * There is no null check here, so a null code throws NullPointerException from the switch
     * instead of IllegalArgumentException.
     */
    static String[] formatsForLanguage(String language) {
        switch (language) {
            case "zh-Hant": return UiMessages_zh_Hant.FORMATS;
            case "ja": return UiMessages_ja.FORMATS;
            case "ko": return UiMessages_ko.FORMATS;
            case "fr": return UiMessages_fr.FORMATS;
            case "ru": return UiMessages_ru.FORMATS;
            case "ar": return UiMessages_ar.FORMATS;
            case "la": return UiMessages_la.FORMATS;
            case "zh": return UiMessages_zh.FORMATS;
            case "en": return UiMessages_en.FORMATS;
            case "pt": return UiMessages_pt.FORMATS;
            default: throw new IllegalArgumentException("UI_LANGUAGE");
        }
    }

    private static String[][] legacyFormats() {
        String[] zh = UiMessages_zh.FORMATS;
        String[] en = UiMessages_en.FORMATS;
        // Creates a String[zh.length][2] table. Each row holds the zh format in column 0 and the
        // en format at the same index in column 1, so en needs at least zh.length entries.
        String[][] result = (String[][]) Array.newInstance(String.class, zh.length, 2);
        for (int i = 0; i < zh.length; i++) {
            result[i][0] = zh[i];
            result[i][1] = en[i];
        }
        return result;
    }
}
