package com.talverex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.talverex.app.core.ConfigStore;
import com.talverex.app.core.GuestFixture;
import com.talverex.app.util.RecentsPrivacyPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RecentsPrivacyGuardTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void strictModeEndsTheTaskAfterTheGracePeriod() throws Exception {
        // Activities of earlier tests in this JVM were never stopped; the guard counts per process.
        Field started = RecentsPrivacyGuard.class.getDeclaredField("started");
        started.setAccessible(true);
        started.setInt(null, 0);
        GuestFixture.welcome(app);
        ConfigStore config = new ConfigStore(app);
        config.setHideFromRecents(true);
        config.setHideRecentsStrict(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause().stop();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertFalse(main.get().isFinishing());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void onlyStrictModeWithNothingPendingEndsTasks() {
        assertEquals(RecentsPrivacyPolicy.BackgroundAction.KEEP,
                RecentsPrivacyPolicy.onAppBackground(true, false, false, false, false));
        assertEquals(RecentsPrivacyPolicy.BackgroundAction.KEEP,
                RecentsPrivacyPolicy.onAppBackground(true, true, true, false, false));
        assertEquals(RecentsPrivacyPolicy.BackgroundAction.KEEP,
                RecentsPrivacyPolicy.onAppBackground(true, true, false, false, true));
    }
}
