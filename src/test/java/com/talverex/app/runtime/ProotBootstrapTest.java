package com.talverex.app.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talverex.app.core.GuestFixture;
import com.talverex.app.core.HarnessController;
import com.talverex.app.util.BoundedProcessRunner;
import com.talverex.app.util.DshEntrypoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ProotBootstrapTest {
    @Test
    public void execRootfsRunsTheGuestDsh() throws Exception {
        Context app = GuestFixture.app();
        GuestFixture.deploy(app);
        ProotBootstrap proot = HarnessController.get(app).proot();
        BoundedProcessRunner.Result version = BoundedProcessRunner.collect(
                proot.execRootfs("dsh --version"), 30_000L, 4096, Process::destroyForcibly);
        assertEquals(0, version.exitCode);
        assertEquals("0.2.2-rc.1", version.output.trim());
        assertTrue(GuestFixture.until(() -> new File(app.getFilesDir(), "bounded-guest").list().length == 0, 20_000L));
    }

    @Test
    public void readinessNeedsTheMarkerAndEveryGuestFile() throws Exception {
        Context app = GuestFixture.app();
        ProotBootstrap proot = HarnessController.get(app).proot();
        assertFalse(proot.isEnvironmentInstalled());
        GuestFixture.deploy(app);
        assertTrue(proot.isEnvironmentReady());
        assertFalse(proot.canUpdateManagedRuntime());
        GuestFixture.write(new File(app.getFilesDir(), "linux/.runtime-descriptor.json"), "{\"dshVersion\":\"0.2.1-rc.5\"}");
        assertTrue(proot.canUpdateManagedRuntime());
        assertTrue(new File(proot.getRootfsDir(), DshEntrypoint.SCRIPT).setExecutable(false, false));
        assertFalse(proot.isEnvironmentReady());
        assertTrue(proot.isEnvironmentInstalled());
    }

    @Test
    public void aGuestCommandLeftByAnEarlierProcessIsPendingUntilItEnds() throws Exception {
        Context app = GuestFixture.app();
        File record = new File(app.getFilesDir(), "bounded-guest/left-over");
        GuestFixture.write(record, WebProcessManager.bootId());
        ProcessBuilder sleeper = new ProcessBuilder("sleep", "30");
        sleeper.environment().put(BoundedGuestSessions.ENV, "left-over");
        Process process = sleeper.start();
        try {
            assertEquals("left-over", BoundedGuestSessions.firstPending(app.getFilesDir()));
        } finally {
            process.destroy();
            process.waitFor();
        }
        assertNull(BoundedGuestSessions.firstPending(app.getFilesDir()));
        assertFalse(record.exists());
    }
}
