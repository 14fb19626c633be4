package com.talverex.app.core;

import android.content.Context;

import com.talverex.app.backup.HostMaintenancePending;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BackupTaskTest {
    @Test
    public void rebuildKeepsUserDataAndReplacesTheSystem() throws Exception {
        Context app = GuestFixture.app();
        GuestFixture.deploy(app);
        File rootfs = new File(app.getFilesDir(), "linux/ubuntu");
        GuestFixture.write(new File(rootfs, "root/project/notes.txt"), "mine");
        GuestFixture.write(new File(rootfs, "usr/bin/stray"), "x");
        assertTrue(BackupTask.get(app).rebuild());
        assertTrue(GuestFixture.awaitTask(app).startsWith("SUCCEEDED"));
        assertEquals("mine", GuestFixture.read(new File(rootfs, "root/project/notes.txt")));
        assertFalse(new File(rootfs, "usr/bin/stray").exists());
        assertEquals("正在核验原生模块…", BackupTask.get(app).snapshot().lastStage);
    }

    @Test
    public void updateSwapsOnlyManagedFiles() throws Exception {
        Context app = GuestFixture.app();
        GuestFixture.deploy(app);
        File linux = new File(app.getFilesDir(), "linux");
        GuestFixture.write(new File(linux, ".runtime-descriptor.json"), "{\"dshVersion\":\"0.2.1-rc.5\"}");
        GuestFixture.write(new File(linux, "ubuntu/usr/bin/kept"), "x");
        GuestFixture.write(new File(linux, "ubuntu/usr/local/bin/dsh"), "#!/bin/sh\necho old\n");
        assertTrue(BackupTask.get(app).updateEnvironment());
        assertTrue(GuestFixture.awaitTask(app).startsWith("SUCCEEDED"));
        assertTrue(new File(linux, "ubuntu/usr/bin/kept").exists());
        assertTrue(GuestFixture.read(new File(linux, ".runtime-descriptor.json")).contains("0.2.2-rc.1"));
        assertFalse(GuestFixture.read(new File(linux, "ubuntu/usr/local/bin/dsh")).contains("echo old"));
        assertTrue(EnvironmentAccess.runtimeLatest(HarnessController.get(app)));
    }

    @Test
    public void failedTrialRollsBackAndLeavesNothingPending() throws Exception {
        Context app = GuestFixture.app();
        GuestFixture.deploy(app);
        File rootfs = new File(app.getFilesDir(), "linux/ubuntu");
        GuestFixture.write(new File(rootfs, "usr/bin/stray"), "x");
        app.getApplicationInfo().nativeLibraryDir = app.getCacheDir().getPath();
        assertTrue(BackupTask.get(app).rebuild());
        assertEquals("FAILED PROOT_LAUNCHER_MISSING", GuestFixture.awaitTask(app));
        assertTrue(new File(rootfs, "usr/bin/stray").exists());
        assertFalse(BackupTask.get(app).pendingMaintenance());
        for (HostMaintenancePending.Check check : HostMaintenancePending.inspectAll(app.getFilesDir())) {
            assertEquals(HostMaintenancePending.State.CLEANED, check.state);
        }
    }

    @Test
    public void pendingMaintenanceOnlyAllowsRecovery() throws Exception {
        Context app = GuestFixture.app();
        GuestFixture.deploy(app);
        BackupTask task = BackupTask.get(app);
        assertFalse(task.recoverMaintenance());
        GuestFixture.interruptedUpdate(app);
        assertTrue(task.pendingMaintenance());
        assertFalse(task.rebuild());
        assertFalse(task.updateEnvironment(true));
        assertTrue(task.recoverMaintenance());
        assertTrue(GuestFixture.awaitTask(app).startsWith("SUCCEEDED"));
        assertFalse(task.pendingMaintenance());
    }

    @Test
    public void recoveryRefusesAJournalPathThroughALink() throws Exception {
        Context app = GuestFixture.app();
        GuestFixture.deploy(app);
        File outside = new File(app.getCacheDir(), "outside");
        GuestFixture.write(new File(outside, "victim"), "mine");
        Files.createSymbolicLink(new File(app.getFilesDir(), "linux/escape").toPath(), outside.toPath());
        File record = GuestFixture.interruptedUpdate(app);
        GuestFixture.write(new File(record, "swaps"), "1 .offline-version\n0 escape/victim\n");
        assertTrue(BackupTask.get(app).recoverMaintenance());
        assertEquals("FAILED MAINTENANCE_PARENT_LINK_OR_SPECIAL", GuestFixture.awaitTask(app));
        assertEquals("mine", GuestFixture.read(new File(outside, "victim")));
    }
}
