package com.talverex.app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.talverex.app.R;
import com.talverex.app.core.HarnessController;
import com.talverex.app.core.TerminalRuntimeProtection;
import com.talverex.app.util.DshaCliPreset;
import com.talverex.app.util.TerminalListOrder;
import com.talverex.app.util.TerminalOutputSnapshot;
import com.talverex.app.util.TerminalSessionDot;
import com.talverex.app.util.UiText;
import com.termux.terminal.TerminalSession;

import java.util.ArrayList;
import java.util.List;

/** Terminal tab: the PTY pane with its floating menu ball and the terminal sheets. */
public final class TerminalFragment extends Fragment implements TerminalPane.Host {
    private static final TerminalListOrder ORDER = new TerminalListOrder();
    private PtyTerminalPane pane;
    private TerminalFloatingMenu ball;
    private String[] pendingArgv;
    private String pendingLabel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        FrameLayout root = new FrameLayout(context);
        pane = new PtyTerminalPane(context, this, HarnessController.get(context).proot());
        root.addView(pane.view, new FrameLayout.LayoutParams(-1, -1));
        ball = new TerminalFloatingMenu(context);
        ball.setOnClickListener(v -> showActions());
        root.addView(ball);
        if (pendingArgv != null) {
            pane.start(pendingArgv, pendingLabel);
            pendingArgv = null;
        }
        // Posted, so a command handed over right after the page is shown replaces the login shell,
        // also while that command still waits for the runtime service.
        root.post(() -> {
            if (pane != null && pane.current() == null
                    && TerminalRuntimeProtection.shared().snapshot().preparing == 0) pane.newSession();
        });
        return root;
    }

    @Override
    public void onDestroyView() {
        pane = null;
        super.onDestroyView();
    }

    /** Runs argv in the guest as a new session; held until the page has its view. */
    public void runCommand(String[] argv, String label) {
        if (pane == null) {
            pendingArgv = argv;
            pendingLabel = label;
        } else {
            pane.start(argv, label);
        }
    }

    PtyTerminalPane pane() {
        return pane;
    }

    @Override public void requestCloseSession(boolean pty, long sessionId) { pane.closeSession(sessionId); }

    @Override public void switchTerminalMode(boolean pty) {}

    @Override public void onTerminalPaneChanged() {
        if (ball != null) ball.setSessionsExpanded(false);
    }

    void showActions() {
        TerminalSession session = pane.current();
        String status = session == null ? "" : session.mSessionName + " · " + PtyTerminalPane.status(session);
        TerminalActionsDialog.create(requireContext(), status, pane::paste, this::showOutput,
                this::showDisplay, () -> ExtraKeysDialog.show(requireContext(), pane::refreshExtraKeys),
                this::showSessions).show();
    }

    private void showOutput() {
        TerminalSession session = pane.current();
        if (session == null || session.getEmulator() == null) return;
        TerminalOutputDialog.show(getChildFragmentManager(),
                TerminalOutputSnapshot.capture(session.mSessionName, session.getEmulator(), 0));
    }

    private void showDisplay() {
        CardPage page = new CardPage(requireContext(), UiText.choose("显示设置", "Display settings"), "", true);
        AlertDialog dialog = CardSheet.create(requireContext(), page);
        LinearLayout row = new LinearLayout(requireContext());
        page.content.addView(row);
        page.button(row, UiText.choose("缩小字号", "Smaller text"), false, () -> pane.changeFont(-1));
        page.button(row, UiText.choose("放大字号", "Larger text"), false, () -> pane.changeFont(1));
        page.button(page.footer, UiText.text("关闭"), false, dialog::dismiss);
        CardSheet.show(dialog, requireContext());
    }

    private void showSessions() {
        ball.setSessionsExpanded(true);
        CardPage page = new CardPage(requireContext(), UiText.choose("会话管理", "Manage sessions"), "", true);
        AlertDialog dialog = CardSheet.create(requireContext(), page);
        dialog.setOnDismissListener(d -> onTerminalPaneChanged());
        LinearLayout card = page.card();
        for (TerminalListOrder.Key key : ORDER.arrange(new ArrayList<>(pane.sessions().keySet()), List.of())) {
            TerminalSession session = pane.sessions().get(key.id());
            TerminalSessionDot.Kind dot = TerminalSessionDot.forPty(false, false, session.isRunning(), false);
            page.entry(card, session.mSessionName, PtyTerminalPane.status(session),
                    dot == TerminalSessionDot.Kind.RUNNING ? R.drawable.ic_terminal : R.drawable.ic_terminal_close,
                    () -> { dialog.dismiss(); pane.selectSession(key.id()); });
        }
        page.button(page.footer, UiText.choose("新建会话", "New session"), true,
                () -> { dialog.dismiss(); pane.newSession(); });
        page.button(page.footer, DshaCliPreset.TITLE, false, () -> {
            dialog.dismiss();
            pane.start(DshaCliPreset.guestCommand(UiText.language()), DshaCliPreset.TITLE);
        });
        long current = pane.currentId();
        if (pane.current() != null) {
            page.button(page.footer, UiText.choose("关闭当前会话", "Close current session"), false,
                    () -> { dialog.dismiss(); requestCloseSession(true, current); });
        }
        CardSheet.show(dialog, requireContext());
    }
}
