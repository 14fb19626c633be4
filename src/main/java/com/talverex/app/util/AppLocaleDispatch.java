package com.talverex.app.util;

/** Applies the UI language through the platform API on SDK 33+ or the compat path otherwise. */
public final class AppLocaleDispatch {
    public interface Writer {
        void platform(String language);
        void compat(String language);
    }

    private AppLocaleDispatch() { }

    /**
     * The language is checked before either writer runs. SDK 33 and above uses the platform path,
     * and lower levels use compat.
     */
    public static void apply(int sdk, String language, Writer writer) {
        if (!UiLanguagePreference.isSupportedLanguage(language)) {
            throw new IllegalArgumentException("UI_LANGUAGE");
        }
        if (sdk >= 33) {
            writer.platform(language);
        } else {
            writer.compat(language);
        }
    }
}
