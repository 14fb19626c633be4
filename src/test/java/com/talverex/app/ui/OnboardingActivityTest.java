package com.talverex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.talverex.app.R;
import com.talverex.app.core.GuestFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class OnboardingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstRunOpensOnWelcome() {
        OnboardingActivity wizard = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        ArrayList<View> found = new ArrayList<>();
        wizard.getWindow().getDecorView().findViewsWithText(found,
                wizard.getString(R.string.ui2_welcome_title0), View.FIND_VIEWS_WITH_TEXT);
        assertFalse(found.isEmpty());
    }

    @Test
    public void finishStepEntersMainWithoutAReadyEnvironment() {
        GuestFixture.welcome(app);
        OnboardingActivity wizard = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        wizard.findViewById(R.id.extract_enter).performClick();
        Intent next = Shadows.shadowOf(wizard).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("limited_entry", false));
        assertTrue(wizard.isFinishing());
    }
}
