package com.talverex.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talverex.app.core.GuestFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticActivityTest {
    @Test
    public void maintenanceRecordAndSavedFeedbackArchive() throws Exception {
        Context app = GuestFixture.app();
        GuestFixture.deploy(app);
        String record = GuestFixture.interruptedUpdate(app).getName();
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        assertTrue(GuestFixture.until(() -> onboarding.monitor.current().visible(), 10_000L));
        onboarding.openTaskSheet();
        Dialog sheet = ShadowDialog.getLatestDialog();
        GuestFixture.view(sheet.getWindow().getDecorView(), "View maintenance record").performClick();
        Intent next = shadowOf(onboarding).getNextStartedActivity();

        DiagnosticActivity page = Robolectric.buildActivity(DiagnosticActivity.class, next).setup().get();
        android.view.View root = page.getWindow().getDecorView();
        assertTrue(GuestFixture.until(() -> GuestFixture.texts(root).contains(record), 10_000L));
        String shown = GuestFixture.texts(root);
        assertTrue(shown, shown.contains("managed-runtime · OPEN · unfinished") && shown.contains("SUCCEEDED"));

        while (shadowOf(page).getNextStartedActivityForResult() != null) continue;
        GuestFixture.view(root, "Save feedback log").performClick();
        assertTrue(GuestFixture.until(() -> shadowOf(page).peekNextStartedActivityForResult() != null, 30_000L));
        Intent create = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        Uri target = Uri.parse("content://documents/feedback.tar.gz");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(target, saved);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(target,
                () -> new ByteArrayInputStream(saved.toByteArray()));
        shadowOf(page).receiveResult(create, Activity.RESULT_OK, new Intent().setData(target));
        assertTrue(GuestFixture.until(() -> GuestFixture.texts(root).contains("Feedback log saved and verified."), 20_000L));
        String archive = new String(new GZIPInputStream(new ByteArrayInputStream(saved.toByteArray())).readAllBytes());
        assertTrue(archive.contains("README.txt") && archive.contains("maintenance/" + record + ".txt"));
        assertTrue(archive.contains("backup-operations.txt") && archive.contains("BACKUP_OPERATIONS version=1"));
    }
}
