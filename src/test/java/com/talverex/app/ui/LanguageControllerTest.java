package com.talverex.app.ui;

import static org.junit.Assert.assertEquals;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.talverex.app.util.SystemLanguage;
import com.talverex.app.util.UiLanguagePreference;
import com.talverex.app.util.UiText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LanguageControllerTest {
    private final Locale saved = Locale.getDefault();

    @After
    public void restore() {
        Locale.setDefault(saved);
    }

    @Test
    public void followSystemClearsTheAppLocale() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LanguageController.select(activity, "ja");
        assertEquals("ja", UiText.language());
        LanguageController.select(activity, "system");
        ShadowLooper.idleMainLooper();
        assertEquals("", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        assertEquals(UiLanguagePreference.resolveLanguage(SystemLanguage.tag()), UiText.language());
    }
}
