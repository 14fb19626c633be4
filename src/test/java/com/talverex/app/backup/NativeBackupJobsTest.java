package com.talverex.app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.talverex.app.core.GuestFixture;
import com.talverex.app.ui.MediaFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class NativeBackupJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private NativeBackupJobs.State run(NativeBackupJobs jobs) throws Exception {
        assertTrue(jobs.exportToDownloads(new NativeDataLocations.Selection(), false));
        assertFalse(jobs.exportToDownloads(new NativeDataLocations.Selection(), false));
        assertTrue(GuestFixture.until(() -> !jobs.state().busy, 20_000L));
        return jobs.state();
    }

    @Test
    public void theReadBackDecidesWhetherTheExportCounts() throws Exception {
        GuestFixture.write(new File(app.getFilesDir(), "linux/ubuntu/root/.dsh/sessions/s1.json"), "{}");
        MediaFixture.install();
        NativeBackupJobs jobs = NativeBackupJobs.get(app);
        MediaFixture.readBack = new File(app.getCacheDir(), "other");
        GuestFixture.write(MediaFixture.readBack, "not the archive");
        NativeBackupJobs.State changed = run(jobs);
        assertEquals("FAILED DESTINATION_CHECKSUM", changed.stage + " " + changed.error);
        assertTrue(MediaFixture.ROWS.isEmpty());

        MediaFixture.readBack = new File(app.getCacheDir(), "unreadable");
        NativeBackupJobs.State unverified = run(jobs);
        assertEquals("FINISHED WRITTEN_UNVERIFIED", unverified.stage + " " + unverified.result);
        assertEquals(1, MediaFixture.ROWS.size());
        File slot = new File(app.getFilesDir(), "host-backup-operations/completed/" + unverified.id);
        Map<String, Object> record = BackupJson.read(Files.readAllBytes(new File(slot, "operation.json").toPath()), 16384);
        assertEquals(1L, record.get("version"));
        assertEquals(false, record.get("busy"));
        assertEquals("", record.get("artifact"));
        assertFalse(new File(slot, "portable.dshbak").exists());
    }

    /** A slot left open by a dead process is closed, but an artifact that is no regular file is not dropped. */
    @Test
    public void anInterruptedSlotKeepsAnArtifactThatIsNoFile() throws Exception {
        File slot = new File(app.getFilesDir(), "host-backup-operations/" + UUID.randomUUID());
        GuestFixture.write(new File(slot, "portable.dshbak/kept"), "x");
        NativeBackupJobs.get(app);
        assertTrue(new File(slot, "portable.dshbak/kept").exists());
        assertFalse(new File(slot.getParentFile(), "completed/" + slot.getName()).exists());
    }
}
