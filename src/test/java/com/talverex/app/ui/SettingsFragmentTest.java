package com.talverex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import com.talverex.app.R;
import com.talverex.app.core.GuestFixture;
import com.talverex.app.core.ConfigStore;
import com.talverex.app.util.UiText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Locale locale = Locale.getDefault();
    private MainActivity main;

    @Before
    public void openSettings() {
        GuestFixture.welcome(app);
        main = Robolectric.buildActivity(MainActivity.class, MainActivity.homeIntent(app)).setup().get();
        main.findViewById(R.id.nav_settings).performClick();
    }

    @After
    public void restore() {
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList());
        Locale.setDefault(locale);
    }

    private View described(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    @Test
    public void themeRowOpensThemePage() {
        main.findViewById(R.id.settings_theme).performClick();
        assertEquals(ThemeActivity.class.getName(),
                Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void languageChoiceSetsAppLocales() {
        Locale.setDefault(Locale.FRANCE);
        main.findViewById(R.id.settings_language).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        picker.getWindow().getDecorView().findViewWithTag("en").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        assertEquals("en", UiText.language());
    }

    @Test
    public void islandPageStoresItsSwitchAndBackReturnsToSettings() {
        described(main.getWindow().getDecorView(), "Task island").performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof IslandFragment);
        assertEquals(UiText.text("当前系统不支持"),
                ((TextView) main.findViewById(R.id.island_state_title)).getText().toString());
        boolean before = new ConfigStore(app).isTaskIslandEnabled();
        main.findViewById(R.id.island_enabled).performClick();
        assertNotEquals(before, new ConfigStore(app).isTaskIslandEnabled());
        main.findViewById(R.id.island_devices).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        main.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof SettingsFragment);
    }
}
