package com.talverex.app.ui;

import android.content.Context;
import android.view.View;

import com.talverex.app.R;
import com.talverex.app.core.GuestFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainEntryMaintenanceTest {
    @Test
    public void pendingMaintenanceHoldsTheMainScreenOnItsNotice() throws Exception {
        Context app = GuestFixture.app();
        GuestFixture.deploy(app);
        GuestFixture.interruptedUpdate(app);
        GuestFixture.welcome(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = main.getWindow().getDecorView();
        assertTrue(GuestFixture.until(() -> GuestFixture.texts(root).contains("The environment needs maintenance"), 10_000L));

        main.findViewById(R.id.environment_recovery_banner).performClick();
        assertEquals(RecoveryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
