package com.talverex.app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.talverex.app.backup.HostMaintenancePending;
import com.talverex.app.core.BackupTask;
import com.talverex.app.core.GuestFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeployTaskSheetTest {
    @Test
    public void sheetRecoversAnInterruptedUpdate() throws Exception {
        Context app = GuestFixture.app();
        GuestFixture.deploy(app);
        File record = GuestFixture.interruptedUpdate(app);
        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        DeployMonitor monitor = activity.monitor;
        assertTrue(GuestFixture.until(() -> monitor.current().visible(), 10_000L));
        assertEquals("Previous maintenance incomplete", monitor.current().label());

        activity.openTaskSheet();
        Dialog sheet = ShadowDialog.getLatestDialog();
        GuestFixture.view(sheet.getWindow().getDecorView(), "Recover interrupted maintenance").performClick();
        assertTrue(GuestFixture.until(() -> ShadowDialog.getLatestDialog() != sheet, 10_000L));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(GuestFixture.awaitTask(app).startsWith("SUCCEEDED"));
        assertEquals("0.2.2-rc.1\n", GuestFixture.read(new File(app.getFilesDir(), "linux/.offline-version")));
        assertTrue(new File(record, HostMaintenancePending.ROLLED_BACK).isFile());
        assertTrue(new File(record, HostMaintenancePending.CLEANED).isFile());
        assertFalse(BackupTask.get(app).pendingMaintenance());
    }
}
