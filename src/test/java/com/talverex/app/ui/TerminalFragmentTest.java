package com.talverex.app.ui;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.talverex.app.HarnessService;
import com.talverex.app.R;
import com.talverex.app.core.GuestFixture;
import com.talverex.app.util.TerminalOutputSnapshot;
import com.termux.terminal.TerminalSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TerminalFragmentTest {
    private MainActivity main;
    private ServiceController<HarnessService> service;

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    /** Starts the runtime service the terminal tab asked for, which promotes the waiting session. */
    static ServiceController<HarnessService> promote(Context app) {
        Intent intent;
        do intent = shadowOf((Application) app).getNextStartedService();
        while (!HarnessService.class.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildService(HarnessService.class, intent).create().startCommand(0, 1);
    }

    private TerminalFragment terminal(String[] argv) throws Exception {
        Context app = GuestFixture.app();
        GuestFixture.deploy(app);
        GuestFixture.welcome(app);
        main = Robolectric.buildActivity(MainActivity.class, MainActivity.homeIntent(app)).setup().get();
        main.openTerminalWithCommand(argv, "t");
        service = promote(app);
        return (TerminalFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String screen(TerminalSession session) {
        return TerminalOutputSnapshot.capture(session.mSessionName, session.getEmulator(), 0).screen.text().strip();
    }

    /** Taps an entry row of the latest sheet. */
    private static void entry(String title) {
        ((View) GuestFixture.view(ShadowDialog.getLatestDialog().getWindow().getDecorView(), title)
                .getParent().getParent()).performClick();
    }

    @Test
    public void commandRunsInGuestSessionAndShowsItsOutput() throws Exception {
        TerminalFragment page = terminal(new String[]{"/bin/bash", "-c", "echo hi from $HOME; exit 3"});
        TerminalSession session = page.pane().current();
        assertTrue(GuestFixture.until(() -> !session.isRunning(), 20_000L));
        assertTrue(screen(session), screen(session).matches("(?s)hi from .*/root"));
        assertEquals(3, session.getExitStatus());
        assertEquals("t · exited (3)", GuestFixture.texts(page.getView().findViewById(R.id.pty_title)).trim());
        assertEquals(session, page.pane().current());
    }

    @Test
    public void sessionHoldsTheRuntimeServiceInTheForegroundUntilItEnds() throws Exception {
        TerminalSession session = terminal(new String[]{"/bin/bash", "-c", "cat"}).pane().current();
        GuestFixture.idle(1000L);
        assertTrue(session.isRunning());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        session.finishIfRunning();
        assertTrue(GuestFixture.until(() -> shadowOf(service.get()).isStoppedBySelf(), 10_000L));
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void actionsSheetCopiesSharesSavesOutputAndSavesExtraKeys() throws Exception {
        TerminalFragment page = terminal(new String[]{"/bin/bash", "-c", "cat"});
        TerminalSession session = page.pane().current();
        EditText input = page.getView().findViewById(R.id.pty_input_frame);
        input.setText("typed line");
        input.onEditorAction(0);
        assertTrue(GuestFixture.until(() -> screen(session).equals("typed line\ntyped line"), 10_000L));

        page.getView().findViewById(R.id.terminal_menu_ball).performClick();
        entry("View terminal output…");
        GuestFixture.idle(100L);
        TerminalOutputDialog output = (TerminalOutputDialog) page.getChildFragmentManager().findFragmentByTag("terminal-output");
        View sheet = output.getDialog().getWindow().getDecorView();
        GuestFixture.view(sheet, "Copy").performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("typed line\ntyped line", clipboard.getPrimaryClip().getItemAt(0).getText().toString().strip());
        GuestFixture.view(sheet, "Share").performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        GuestFixture.view(sheet, "Save text…").performClick();
        Intent create = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        Uri target = Uri.parse("content://documents/out.txt");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(main.getContentResolver()).registerOutputStream(target, saved);
        shadowOf(main).receiveResult(create, android.app.Activity.RESULT_OK, new Intent().setData(target));
        assertTrue(GuestFixture.until(() -> "Terminal output saved".equals(ShadowToast.getTextOfLatestToast()), 10_000L));
        assertEquals("typed line\ntyped line", saved.toString("UTF-8").strip());

        output.dismiss();
        page.getView().findViewById(R.id.terminal_menu_ball).performClick();
        entry("Extra keys…");
        Dialog keys = ShadowDialog.getLatestDialog();
        GuestFixture.view(keys.getWindow().getDecorView(), "Save").performClick();
        assertEquals("ESC,SLASH,DASH,HOME,UP,END,PGUP|TAB,CTRL,ALT,LEFT,DOWN,RIGHT,PGDN",
                main.getSharedPreferences("talverex", Context.MODE_PRIVATE).getString("term_extra_keys_phone", null));
        session.finishIfRunning();
    }

    @Test
    public void notReadyRuntimeStartsNoSession() {
        Context app = GuestFixture.app();
        GuestFixture.welcome(app);
        main = Robolectric.buildActivity(MainActivity.class, MainActivity.homeIntent(app)).setup().get();
        main.findViewById(R.id.nav_terminal).performClick();
        GuestFixture.idle(100L);
        TerminalFragment page = (TerminalFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        int before = page.pane().sessions().size();
        main.openTerminalWithCommand(new String[]{"/bin/bash", "-c", "echo hi"}, "t");
        assertEquals(before, page.pane().sessions().size());
        assertTrue(GuestFixture.texts(page.getView()).contains("The runtime is not ready; finish the installation first."));
    }
}
