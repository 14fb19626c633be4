package com.talverex.app.util;

import org.junit.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static com.talverex.app.util.BackupTaskState.Status.FAILED;
import static com.talverex.app.util.BackupTaskState.Status.INTERRUPTED;
import static com.talverex.app.util.BackupTaskState.Status.SUCCEEDED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class EnvironmentIdentityTest {
    @Test
    public void startsOncePerCandidateAndNeverOverOpenWork() {
        assertTrue(EnvironmentIdentity.shouldAutoStart(false, false, false, "b/1", "", FAILED, false, false));
        assertFalse(EnvironmentIdentity.shouldAutoStart(false, false, false, "b/1", "b/1", FAILED, false, false));
        assertFalse(EnvironmentIdentity.shouldAutoStart(true, false, false, "b/2", "b/1", SUCCEEDED, true, false));
        assertTrue(EnvironmentIdentity.shouldAutoStart(false, false, false, "b/2", "b/1", SUCCEEDED, true, false));
        assertFalse(EnvironmentIdentity.shouldAutoStart(false, false, false, "", "", FAILED, false, false));
        assertFalse(EnvironmentIdentity.shouldAutoStart(false, true, false, "b/1", "", FAILED, false, false));
        assertFalse(EnvironmentIdentity.shouldAutoStart(false, false, true, "b/1", "", FAILED, false, false));
        assertFalse(EnvironmentIdentity.shouldAutoStart(false, false, false, "b/1", "", INTERRUPTED, false, false));
        assertFalse(EnvironmentIdentity.shouldAutoStart(false, false, false, "b/1", "", FAILED, false, true));
    }

    @Test
    public void anIdentityFileHoldingOnlyItsHeaderIsInvalid() {
        byte[] header = ("DSHA-INSTALLATION/1\n" + AppIdentity.applicationId() + "\n").getBytes(StandardCharsets.UTF_8);
        IOException error = assertThrows(IOException.class, () -> AppInstallIdentity.decode(header));
        assertEquals("INSTALLATION_IDENTITY_INVALID", error.getMessage());
    }
}
