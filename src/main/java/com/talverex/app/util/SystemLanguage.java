package com.talverex.app.util;

import android.content.res.Resources;
import android.os.LocaleList;

import java.util.Locale;

/** The device's language, unaffected by the app's own language choice. */
public final class SystemLanguage {
    private SystemLanguage() {
    }

    public static String tag() {
        LocaleList locales = Resources.getSystem().getConfiguration().getLocales();
        return (locales.isEmpty() ? Locale.getDefault() : locales.get(0)).toLanguageTag();
    }
}
