package com.talverex.app.ui;

import android.app.LocaleManager;
import android.content.Context;
import android.os.Build;
import android.os.LocaleList;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import com.talverex.app.util.AppLocaleDispatch;
import com.talverex.app.util.SystemLanguage;
import com.talverex.app.util.UiLanguagePreference;

import java.util.Locale;

/** Applies the chosen UI language as the app's locale; "system" clears the app's own choice. */
public final class LanguageController {
    private LanguageController() {
    }

    public static void select(Context context, String tag) {
        if (UiLanguagePreference.followsSystem(tag)) {
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList());
            Locale.setDefault(Locale.forLanguageTag(SystemLanguage.tag()));
            return;
        }
        AppLocaleDispatch.apply(Build.VERSION.SDK_INT, tag, new AppLocaleDispatch.Writer() {
            @Override
            public void platform(String language) {
                context.getSystemService(LocaleManager.class)
                        .setApplicationLocales(LocaleList.forLanguageTags(language));
            }

            @Override
            public void compat(String language) {
                AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(language));
            }
        });
        // UiText reads the default locale; recreated activities would set it only later.
        Locale.setDefault(Locale.forLanguageTag(tag));
    }
}
