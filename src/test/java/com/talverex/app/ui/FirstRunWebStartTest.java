package com.talverex.app.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirstRunWebStartTest {
    @Test
    public void theSetupStartRunsOnceAndIsNeverReArmed() {
        Application app = RuntimeEnvironment.getApplication();
        int[] runs = new int[1];
        Intent first = FirstRunWebStart.mainIntent(app, true);
        FirstRunWebStart.enqueue(app, first, Runnable::run, () -> runs[0]++);
        FirstRunWebStart.enqueue(app, first, Runnable::run, () -> runs[0]++);
        Intent again = FirstRunWebStart.mainIntent(app, true);
        FirstRunWebStart.enqueue(app, again, Runnable::run, () -> runs[0]++);
        assertEquals(1, runs[0]);
        assertEquals(false, again.hasExtra(FirstRunWebStart.EXTRA));
    }
}
