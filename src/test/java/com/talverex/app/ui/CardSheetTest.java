package com.talverex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CardSheetTest {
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
        CardSheet.show(activity, "Title", "Body");
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info != dialog && info.isShowing());
    }
}
