package com.talverex.app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.talverex.app.R;
import com.talverex.app.core.BackupTask;

import com.talverex.app.core.GuestFixture;
import com.talverex.app.recovery.RecoveryController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecoveryActivityTest {
    @Test
    public void recoveryPageShowsPendingMaintenanceAndWhyItsRecoveryFailed() throws Exception {
        Context app = GuestFixture.app();
        GuestFixture.deploy(app);
        GuestFixture.interruptedUpdate(app);
        RecoveryActivity page = Robolectric.buildActivity(RecoveryActivity.class).setup().get();
        android.view.View root = page.getWindow().getDecorView();
        assertTrue(GuestFixture.until(() -> GuestFixture.texts(root).contains("A configuration repair did not finish"), 10_000L));
        assertEquals("Needs recovery", ((TextView) page.findViewById(R.id.extract_pill)).getText().toString());

        new File(app.getFilesDir(), "maintenance/0b6e3f8e-5a4c-4c2e-9d1a-3f2b1c0d9e8f").mkdirs();
        assertTrue(BackupTask.get(app).recoverMaintenance());
        assertTrue(GuestFixture.awaitTask(app).startsWith("FAILED"));
        assertTrue(GuestFixture.until(() -> GuestFixture.texts(root).contains("The maintenance record cannot be read"), 10_000L));
    }

    @Test
    public void emergencyDshStartsFromTheRecoveryPage() throws Exception {
        Context app = GuestFixture.app();
        GuestFixture.deploy(app);
        GuestFixture.interruptedUpdate(app);
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        assertTrue(GuestFixture.until(() -> onboarding.monitor.current().visible(), 10_000L));
        onboarding.openTaskSheet();
        Dialog sheet = ShadowDialog.getLatestDialog();
        GuestFixture.view(sheet.getWindow().getDecorView(), "Start emergency DSH").performClick();
        Intent next = shadowOf(onboarding).getNextStartedActivity();
        assertEquals(RecoveryActivity.class.getName(), next.getComponent().getClassName());

        RecoveryActivity page = Robolectric.buildActivity(RecoveryActivity.class, next).setup().get();
        android.view.View root = page.getWindow().getDecorView();
        assertTrue(GuestFixture.until(() -> GuestFixture.texts(root).contains("Recover interrupted maintenance"), 10_000L));
        GuestFixture.view(root, "Start emergency DSH").performClick();
        RecoveryController emergency = RecoveryController.get(app);
        try {
            assertTrue(GuestFixture.until(() -> emergency.snapshot().state.equals("RUNNING"), 20_000L));
            assertTrue(GuestFixture.texts(root).contains("Emergency DSH is running"));
            HttpURLConnection connection = (HttpURLConnection) new URL(emergency.snapshot().url).openConnection();
            try (InputStream body = connection.getInputStream()) {
                assertTrue(new String(body.readAllBytes()).contains("profile " + RecoveryController.PROFILE));
            }
        } finally {
            emergency.stop();
        }
        assertEquals("STOPPED", emergency.snapshot().state);
    }
}
