package com.talverex.app.vscreen;

import static com.talverex.app.vscreen.VirtualScreenActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Rect;

import com.talverex.app.RootShell;
import com.talverex.app.core.ConfigStore;
import com.talverex.app.util.VirtualScreenCoreIdentity;
import com.talverex.app.util.VirtualScreenHandshake;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

/** The session journal across app processes, and the core's rules for its peers and pixels. */
@RunWith(RobolectricTestRunner.class)
public class VirtualScreenJournalTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final VirtualScreenHostStandIn host = new VirtualScreenHostStandIn();
    private final File root = new File(app.getFilesDir(), "vscreen");

    @Before
    public void rootChannel() {
        ReflectionHelpers.setStaticField(VirtualScreenManager.class, "instance", null);
        ReflectionHelpers.setStaticField(RootShell.class, "suPaths", new String[]{new File("stubs/root/su").getAbsolutePath()});
        new ConfigStore(app).setRootShellAllowed(true);
        VirtualScreenManager.host = host;
    }

    @After
    public void noHost() {
        VirtualScreenManager.host = null;
    }

    @Test
    public void theNextProcessClosesTheCoreAnEarlierOneLeftRunning() throws Exception {
        VirtualScreenManager first = VirtualScreenManager.from(app);
        assertEquals("", first.start("landscape"));
        JSONObject saved = new VirtualScreenSessionJournal(root).load();
        assertEquals("READY", saved.getString("state"));
        assertEquals("root", saved.getString("channel"));
        VirtualScreenHandshake orphan = VirtualScreenHandshake.parse(saved.getString("handshake"));
        assertEquals(first.status().getInt("displayId"), saved.getInt("displayId"));
        assertEquals(1792, first.status().getInt("width"));

        ReflectionHelpers.setStaticField(VirtualScreenManager.class, "instance", null);
        VirtualScreenManager next = VirtualScreenManager.from(app);
        await(() -> {
            try {
                return "STOPPED".equals(new VirtualScreenSessionJournal(root).load().optString("state"));
            } catch (Exception unreadable) {
                return false;
            }
        });
        assertEquals("", next.lastCode());
        assertEquals("VSCREEN_TRANSPORT_UNAVAILABLE",
                new VirtualScreenTransport().request(orphan, "/vscreen/status", "").getString("error"));
    }

    @Test
    public void aJournalOfAnotherInstallationIsRefusedAndOlderRevisionsAreDropped() throws Exception {
        root.mkdirs();
        VirtualScreenSessionJournal journal = new VirtualScreenSessionJournal(root);
        assertTrue(journal.save(5, new JSONObject().put("state", "READY")));
        assertFalse(journal.save(4, new JSONObject().put("state", "STOPPED")));
        assertEquals("READY", journal.load().getString("state"));
        java.nio.file.Files.write(new File(root, "vscreen-session-v1.json").toPath(),
                journal.load().put("installation", "another").toString().getBytes());
        try {
            journal.load();
            throw new AssertionError("foreign journal accepted");
        } catch (IOException foreign) {
            assertEquals("VSCREEN_JOURNAL_FOREIGN", foreign.getMessage());
        }
    }

    @Test
    public void theCoreAnswersOnlyItsTokenAndAnAnchorNeedsUnchangedPixels() throws Exception {
        VirtualScreenManager manager = VirtualScreenManager.from(app);
        assertEquals("", manager.start("portrait"));
        VirtualScreenHandshake real = VirtualScreenHandshake.parse(
                new VirtualScreenSessionJournal(root).load().getString("handshake"));
        VirtualScreenHandshake forged = new VirtualScreenHandshake(real.port, "0".repeat(48), real.identity);
        assertEquals("VSCREEN_TRANSPORT_UNAVAILABLE",
                new VirtualScreenTransport().request(forged, "/vscreen/status", "").getString("error"));
        JSONObject tap = new VirtualScreenTransport().request(forged, "/vscreen/tap", "x=10&y=10");
        assertEquals("INPUT_RESULT_UNKNOWN", tap.getString("error"));
        assertTrue(tap.getBoolean("executionUnknown"));
        assertEquals(1, manager.status().getLong("frameSeq"));

        JSONObject seen = manager.capture(true);
        String id = seen.getString("observationId");
        assertEquals(1, seen.getLong("sourceFrameSeq"));
        assertTrue(manager.tap(500, 500).getBoolean("ok"));
        assertEquals(2, manager.region(id, new Rect(0, 0, 100, 100)).getLong("validatedCurrentSeq"));
        assertEquals("ANCHOR_PIXELS_CHANGED", manager.region(id, new Rect(480, 480, 520, 520)).getString("error"));
        assertEquals("", manager.adbLaunchTicketFor(VirtualScreenCore.command(app.getPackageCodePath(), "launch",
                "1008", "1792", "320")));
        assertEquals("", manager.stop());
        assertEquals(VirtualScreenCoreIdentity.Exit.EXITED, real.identity.proof(host.startTyped(app,
                VirtualScreenCore.command("", "exit-proof", real.identity.encode())).output));
    }
}
