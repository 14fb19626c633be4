package com.talverex.app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talverex.app.util.Compat;
import com.talverex.app.util.DiagnosticOperationSummary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticLogTest {
    @Test
    public void recordsRedactedLinesAndRotatesWhenFull() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File log = new File(app.getFilesDir(), DiagnosticLog.FILE);
        File previous = new File(app.getFilesDir(), DiagnosticLog.PREVIOUS);
        DiagnosticLog.record(app, "LAN_AUTH_BIND", "cookie=abc123 failed");
        String first = Compat.readAll(log);
        assertTrue(first, first.matches("\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\[LAN_AUTH_BIND] cookie=<redacted> failed\n"));
        assertEquals(first.substring(15, first.length() - 1),
                DiagnosticOperationSummary.history(first).trim().substring(15));
        assertFalse(previous.exists());
        String detail = "x".repeat(1000);
        for (int i = 0; i < 300 && !previous.exists(); i++) DiagnosticLog.record(app, "FILL", detail);
        assertTrue(previous.exists() && previous.length() <= DiagnosticLog.MAX_BYTES);
        assertTrue(Compat.readAll(previous).startsWith(first));
        assertTrue(log.length() < 2048);
        DiagnosticLog.record(null, "NO_CONTEXT", "never throws");
    }
}
