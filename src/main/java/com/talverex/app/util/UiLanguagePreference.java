package com.talverex.app.util;

import java.util.List;
import java.util.Locale;

/** The UI languages and the rules that map a locale tag onto one of them. */
public final class UiLanguagePreference {
    /** Chinese first, then English: catalogue lookups and message matching follow this order. */
    public static final List<String> LANGUAGES =
            List.of("zh", "en", "zh-Hant", "ja", "ko", "fr", "ru", "ar", "la", "pt");
    private static final String[] NATIVE_NAMES = {"简体中文", "English", "繁體中文", "日本語",
            "한국어", "Français", "Русский", "العربية", "Latina", "Português"};

    private UiLanguagePreference() {
    }

    public static boolean followsSystem(String value) {
        return value == null || value.isEmpty() || "system".equals(value);
    }

    public static boolean isSupportedLanguage(String language) {
        return language != null && LANGUAGES.contains(language);
    }

    public static String nativeName(String language) {
        int index = language == null ? -1 : LANGUAGES.indexOf(language);
        return index < 0 ? String.valueOf(language) : NATIVE_NAMES[index];
    }

    /** Traditional script or a TW/HK/MO region gives "zh-Hant"; an unsupported language gives "en". */
    public static String resolveLanguage(String tag) {
        if (tag == null || tag.isEmpty()) return "en";
        Locale locale = Locale.forLanguageTag(tag);
        String language = locale.getLanguage();
        if ("zh".equals(language)) {
            String script = locale.getScript();
            String region = locale.getCountry();
            boolean traditional = script.isEmpty()
                    ? region.equals("TW") || region.equals("HK") || region.equals("MO")
                    : script.equals("Hant");
            return traditional ? "zh-Hant" : "zh";
        }
        return isSupportedLanguage(language) ? language : "en";
    }
}
