package com.talverex.app.util;

import java.util.Locale;
import java.util.Map;

/** UI text in the current language; keys are the Simplified-Chinese text written in the code. */
public final class UiText {
    private static volatile Locale cachedLocale;
    private static volatile String cachedLanguage = "en";

    private UiText() {
    }

    /** One of UiLanguagePreference.LANGUAGES, from the process default locale (the app locale). */
    public static String language() {
        Locale locale = Locale.getDefault();
        if (locale != cachedLocale) {
            cachedLanguage = UiLanguagePreference.resolveLanguage(locale.toLanguageTag());
            cachedLocale = locale;
        }
        return cachedLanguage;
    }

    public static String choose(String zh, String en) {
        return choose(language(), zh, en);
    }

    /** Other languages take their catalogue's entry for the Chinese text, else the English. */
    public static String choose(String language, String zh, String en) {
        if ("zh".equals(language)) return zh;
        if ("en".equals(language) || !UiLanguagePreference.isSupportedLanguage(language)) return en;
        String value = UiMessages.forLanguage(language).get(zh);
        return value == null ? en : value;
    }

    /** An unknown key is returned unchanged. */
    public static String text(String key) {
        String language = language();
        if (key == null || "zh".equals(language)) return key;
        Map<String, String> values = UiMessages.forLanguage(language);
        String value = values.get(key);
        if (value == null && values != UiMessages.EN) value = UiMessages.EN.get(key);
        return value == null ? key : value;
    }

    public static String format(String pattern, Object... args) {
        return String.format(Locale.ROOT, text(pattern), args);
    }

    /** Marks text that is shown as is (names, paths, versions). */
    public static String raw(String text) {
        return text;
    }

    public static boolean isRtl() {
        return "ar".equals(language());
    }
}
