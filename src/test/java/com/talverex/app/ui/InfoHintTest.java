package com.talverex.app.ui;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class InfoHintTest {
    @Test
    public void tapOpensTheFullExplanation() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        TextView text = new TextView(activity);
        activity.setContentView(text);
        InfoHint.bind(text, "T", "Short.", "Short. Then the whole story.");
        text.performClick();
        Dialog surface = ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<>();
        surface.getWindow().getDecorView().findViewsWithText(found, "whole story", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(surface.isShowing() && !found.isEmpty());
    }
}
