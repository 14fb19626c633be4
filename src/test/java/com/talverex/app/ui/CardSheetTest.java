package com.talverex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.talverex.app.util.UiText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CardSheetTest {
    private final Locale saved = Locale.getDefault();

    @After
    public void restore() {
        Locale.setDefault(saved);
    }

    @Test
    public void sheetPageShowsTitleAndFooterButton() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CardPage page = new CardPage(activity, "T", "S", true);
        AlertDialog dialog = CardSheet.create(activity, page);
        boolean[] clicked = new boolean[1];
        page.button(page.footer, "OK", true, () -> clicked[0] = true).performClick();
        CardSheet.show(dialog, activity);
        assertTrue(dialog.isShowing());
        assertTrue(clicked[0]);
        View head = page.content.getChildAt(0);
        assertEquals(View.VISIBLE, head.getVisibility());
        assertEquals("S", page.subtitle.getText().toString());
    }

    @Test
    public void languageChoiceBecomesTheAppLocale() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LanguageController.select(activity, "zh");
        ShadowLooper.idleMainLooper();
        assertEquals("zh", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        assertEquals("zh", UiText.language());
        LanguageController.select(activity, "en");
        assertEquals("en", UiText.language());
        assertEquals("Allowed", UiText.text("已允许"));
    }
}
