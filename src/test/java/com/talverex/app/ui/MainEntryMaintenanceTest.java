package com.talverex.app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talverex.app.R;
import com.talverex.app.core.GuestFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RecoveryActivity.class.getName(), next.getComponent().getClassName());

        // Recovered on the recovery page: its state and the main screen's notice follow.
        RecoveryActivity page = Robolectric.buildActivity(RecoveryActivity.class, next).setup().get();
        assertTrue(GuestFixture.until(() -> page.findViewById(R.id.extract_retry).getVisibility() == View.VISIBLE, 10_000L));
        page.findViewById(R.id.extract_retry).performClick();
        assertTrue(GuestFixture.until(() -> ShadowDialog.getLatestDialog() != null, 10_000L));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(GuestFixture.awaitTask(app).startsWith("SUCCEEDED"));
        assertTrue(GuestFixture.until(() -> !GuestFixture.texts(root).contains("The environment needs maintenance")
                && "Not running".contentEquals(((TextView) page.findViewById(R.id.extract_pill)).getText()), 10_000L));
    }
}
