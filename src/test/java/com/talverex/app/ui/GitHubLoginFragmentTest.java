package com.talverex.app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.talverex.app.HarnessService;
import com.talverex.app.R;
import com.talverex.app.core.GuestFixture;
import com.talverex.app.core.HarnessController;
import com.talverex.app.util.GhManagedInstall;
import com.talverex.app.util.TerminalOutputSnapshot;
import com.termux.terminal.TerminalSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GitHubLoginFragmentTest {
    @Test
    public void pageShowsLoginStateLogsOutAndRunsLoginInTerminal() throws Exception {
        Context app = GuestFixture.app();
        GuestFixture.deploy(app);
        File rootfs = HarnessController.get(app).proot().getRootfsDir();
        File hosts = new File(rootfs, "root/.config/gh/hosts.yml");
        GuestFixture.write(hosts, "github.com:\n    users:\n        octocat:\n            oauth_token: gho_secret\n"
                + "    git_protocol: https\n    scopes: [repo, gist]\n    user: octocat\n");
        File gh = new File(rootfs, GhManagedInstall.BIN);
        gh.getParentFile().mkdirs();
        try (RandomAccessFile binary = new RandomAccessFile(gh, "rw")) {
            binary.setLength(GhManagedInstall.BINARY_BYTES);
        }
        GuestFixture.welcome(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, MainActivity.homeIntent(app)).setup().get();
        View root = main.getWindow().getDecorView();
        main.findViewById(R.id.nav_settings).performClick();
        ((View) GuestFixture.view(root, "GitHub login").getParent()).performClick();
        assertTrue(GuestFixture.texts(root), GuestFixture.until(
                () -> GuestFixture.texts(root).contains("Online check\nSigned in"), 30_000L));
        String shown = GuestFixture.texts(root);
        assertTrue(shown, shown.contains("Account\noctocat\nScopes\nrepo, gist\nCredential\nSaved (content hidden)"));

        GuestFixture.view(root, "Sign out").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(GuestFixture.texts(root), GuestFixture.until(
                () -> GuestFixture.texts(root).contains("Status\nNot signed in"), 30_000L));
        assertFalse(GuestFixture.read(hosts).contains("github.com"));

        GuestFixture.view(root, "Sign in").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GuestFixture.idle(100L);
        ServiceController<HarnessService> service = TerminalFragmentTest.promote(app);
        TerminalFragment terminal = (TerminalFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        TerminalSession session = terminal.pane().current();
        assertEquals("GitHub sign-in", session.mSessionName);
        assertTrue(GuestFixture.until(() -> !session.isRunning(), 20_000L));
        String screen = TerminalOutputSnapshot.capture("t", session.getEmulator(), 0).screen.text();
        assertTrue(screen, screen.contains("error connecting to github.com"));
        service.destroy();
    }
}
