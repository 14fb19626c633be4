package com.talverex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AppEntryRouterActivityTest {
    @Test
    public void legacyMainIntentIsStartedAndTheRouterFinishes() {
        Application app = RuntimeEnvironment.getApplication();
        Intent router = new Intent(app, AppEntryRouterActivity.class)
                .putExtra(AppEntryRouterActivity.EXTRA_LEGACY, new Intent(app, MainActivity.class));
        AppEntryRouterActivity activity =
                Robolectric.buildActivity(AppEntryRouterActivity.class, router).create().get();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(activity.isFinishing());
    }
}
