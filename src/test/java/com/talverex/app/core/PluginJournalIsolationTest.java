package com.talverex.app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;

import com.talverex.app.R;
import com.talverex.app.backup.AndroidBackupFileSystem;
import com.talverex.app.backup.PluginInstallJournals;
import com.talverex.app.ui.RecoveryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PluginJournalIsolationTest {
    private static final String TX = "plugin-install-operations/0b6e3f8e-5a4c-4c2e-9d1a-3f2b1c0d9e8f";

    @Test
    public void recoveryQuarantinesAnUnreadableJournalAfterConfirmation() throws Exception {
        Context app = GuestFixture.app();
        GuestFixture.deploy(app);
        File home = new File(app.getFilesDir(), "linux/ubuntu/root/.dsh");
        GuestFixture.write(new File(home, TX + "/plan.json"), "{not json");
        RecoveryActivity page = Robolectric.buildActivity(RecoveryActivity.class).setup().get();
        page.findViewById(R.id.extract_retry).performClick();
        assertTrue(GuestFixture.until(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10_000L));
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String status = GuestFixture.awaitTask(app);
        assertTrue(status, status.startsWith("SUCCEEDED"));

        File[] batches = new File(home, "plugin-install-quarantine").listFiles();
        assertEquals(1, batches.length);
        assertTrue(GuestFixture.read(new File(batches[0], "manifest.json")).contains("\"status\":\"complete\""));
        assertEquals("{not json", GuestFixture.read(new File(batches[0], "entries/0/plan.json")));
        assertNull(PluginJournalIsolation.offerOrNull(app.getFilesDir()));
    }

    @Test
    public void onlyUnreadableOrForeignEntriesAreProblems() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        File ops = new File(home, "plugin-install-operations");
        GuestFixture.write(new File(ops, "11111111-2222-4333-8444-555555555555/plan.json"), "{\"steps\":[]}");
        GuestFixture.write(new File(ops, "completed/x.json"), "{}");
        GuestFixture.write(new File(ops, ".completed-proof-v1.json"), "{}");
        new File(ops, "aaaaaaaa-2222-4333-8444-555555555555").mkdirs();
        GuestFixture.write(new File(ops, "notes.txt"), "hi");
        Files.createSymbolicLink(new File(ops, "bbbbbbbb-2222-4333-8444-555555555555").toPath(), home.toPath());
        List<PluginInstallJournals.Problem> problems = PluginInstallJournals.problems(new AndroidBackupFileSystem(), home);
        assertEquals(3, problems.size());
        assertEquals("plugin-install-operations/aaaaaaaa-2222-4333-8444-555555555555 PLAN_MISSING",
                problems.get(0).path + " " + problems.get(0).reason);
        assertEquals("LINK", problems.get(1).reason);
        assertEquals("plugin-install-operations/notes.txt FOREIGN", problems.get(2).path + " " + problems.get(2).reason);
    }
}
