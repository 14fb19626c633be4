package com.talverex.app.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;

import com.talverex.app.R;
import com.talverex.app.core.ConfigStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ThemeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The night mode is process-wide: later tests start from the app's default again. */
    @After
    public void restoreNightMode() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void darkTileStoresAndAppliesNightMode() {
        Settings.Global.putFloat(app.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 0f);
        ThemeActivity page = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        ArrayList<View> tiles = new ArrayList<>();
        page.getWindow().getDecorView().findViewsWithText(tiles, "Dark",
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        tiles.get(0).performClick();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals("dark", new ConfigStore(app).getUiTheme());
    }

    @Test
    public void storedPaletteColoursTheNextActivity() {
        new ConfigStore(app).setUiPalette("amber");
        ThemeActivity page = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        assertEquals(page.getColor(R.color.pal_amber_primary), page.getColor(R.color.shell_accent));
    }
}
