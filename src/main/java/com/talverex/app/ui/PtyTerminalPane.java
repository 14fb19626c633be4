package com.talverex.app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Selection;
import android.text.Spannable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;

import com.talverex.app.HarnessService;
import com.talverex.app.R;
import com.talverex.app.core.HarnessController;
import com.talverex.app.core.TerminalRuntimeProtection;
import com.talverex.app.runtime.ProotBootstrap;
import com.talverex.app.util.TerminalExtraKeys;
import com.talverex.app.util.TerminalInput;
import com.talverex.app.util.UiText;
import com.termux.terminal.TerminalBuffer;
import com.termux.terminal.TerminalEmulator;
import com.termux.terminal.TerminalSession;
import com.termux.terminal.TerminalSessionClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * PTY pane: guest programs run through the proot launcher, shown as a text screen with an input
 * line and the extra-keys rows. Sessions are kept per process, so a recreated page finds them.
 */
final class PtyTerminalPane implements TerminalPane, TerminalSessionClient {
    static final String[] LOGIN_SHELL = {"/bin/bash", "-l"};
    private static final int TRANSCRIPT_ROWS = 2000;
    private static final Map<Long, TerminalSession> SESSIONS = new LinkedHashMap<>();
    // Each running session holds the runtime service through its creation ticket.
    private static final Map<TerminalSession, TerminalRuntimeProtection.Ticket> HELD = new HashMap<>();
    private static final String EPOCH = UUID.randomUUID().toString();
    private static long nextId;
    private static long currentId = -1;
    private static PtyTerminalPane live;

    final LinearLayout view;
    private final Context context;
    private final Host host;
    private final ProotBootstrap proot;
    private final TerminalReadiness readiness;
    private final TextView title;
    private final TextView empty;
    private final ScrollView scroll;
    private final TextView screen;
    private final EditText input;
    private final LinearLayout keys;
    private final TerminalInput.Modifiers modifiers = new TerminalInput.Modifiers();
    private int fontSp = 13;

    PtyTerminalPane(Context context, Host host, ProotBootstrap proot) {
        this.context = context;
        this.host = host;
        this.proot = proot;
        readiness = new TerminalReadiness(context, proot);
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setBackgroundColor(context.getColor(R.color.terminal_panel));
        title = new TextView(context);
        title.setId(R.id.pty_title);
        title.setTextColor(context.getColor(R.color.terminal_panel_text));
        title.setPadding(dp(12), dp(8), dp(12), dp(4));
        view.addView(title);
        empty = new TextView(context);
        empty.setId(R.id.pty_empty);
        empty.setTextColor(context.getColor(R.color.terminal_panel_text));
        empty.setPadding(dp(12), dp(8), dp(12), dp(8));
        view.addView(empty);
        scroll = new ScrollView(context);
        screen = new TextView(context);
        screen.setId(R.id.pty_view);
        screen.setTypeface(Typeface.MONOSPACE);
        screen.setTextColor(context.getColor(R.color.terminal_panel_text));
        screen.setTextDirection(View.TEXT_DIRECTION_LTR);
        screen.setTextIsSelectable(true);
        screen.setPadding(dp(8), 0, dp(8), 0);
        scroll.addView(screen);
        view.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        input = new EditText(context);
        input.setId(R.id.pty_input_frame);
        input.setSingleLine(true);
        input.setTypeface(Typeface.MONOSPACE);
        input.setTextColor(context.getColor(R.color.terminal_panel_text));
        input.setImeOptions(EditorInfo.IME_ACTION_SEND);
        input.setOnEditorActionListener((v, action, event) -> { sendLine(); return true; });
        input.setOnKeyListener((v, code, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (code == KeyEvent.KEYCODE_ENTER) sendLine();
            else if (code == KeyEvent.KEYCODE_DEL && input.length() == 0) send("\u007f");
            else return false;
            return true;
        });
        view.addView(input, new LinearLayout.LayoutParams(-1, -2));
        keys = new LinearLayout(context);
        keys.setId(R.id.pty_keys);
        keys.setOrientation(LinearLayout.VERTICAL);
        view.addView(keys, new LinearLayout.LayoutParams(-1, -2));
        setFont();
        refreshExtraKeys();
        live = this;
        render();
    }

    /**
     * Starts argv in the guest as a new session named label, once the runtime service holds it;
     * false when the runtime is not ready.
     */
    boolean start(String[] argv, String label) {
        if (!readiness.ready()) {
            empty.setText(UiText.choose("运行环境未就绪，请先完成安装。", "The runtime is not ready; finish the installation first."));
            empty.setVisibility(View.VISIBLE);
            return false;
        }
        ProcessBuilder builder;
        try {
            builder = proot.guest(Arrays.asList(argv), Map.of());
        } catch (IOException e) {
            readiness.invalidate();
            failed(e.getMessage());
            return false;
        }
        List<String> command = builder.command();
        List<String> env = new ArrayList<>();
        builder.environment().forEach((key, value) -> env.add(key + "=" + value));
        int width = screen.getWidth() - screen.getPaddingLeft() - screen.getPaddingRight();
        float cell = screen.getPaint().measureText("M");
        int columns = width > 0 && cell > 0 ? Math.max(20, (int) (width / cell)) : 80;
        int rows = scroll.getHeight() > 0 ? Math.max(5, scroll.getHeight() / screen.getLineHeight()) : 24;
        HarnessService.prepareTerminal(context, EPOCH, TerminalRuntimeProtection.Kind.PTY, new TerminalRuntimeProtection.Admission() {
            @Override public void onReady(TerminalRuntimeProtection.Ticket ticket) {
                TerminalSession session;
                try {
                    session = HarnessController.createTerminal(ticket, EPOCH, TerminalRuntimeProtection.Kind.PTY, () -> {
                        TerminalSession created = new TerminalSession(command.get(0), builder.directory().getPath(),
                                command.subList(1, command.size()).toArray(new String[0]),
                                env.toArray(new String[0]), TRANSCRIPT_ROWS, PtyTerminalPane.this);
                        created.mSessionName = label;
                        created.updateSize(columns, rows);
                        return created;
                    });
                } catch (IOException e) {
                    failed(e.getMessage());
                    return;
                }
                HELD.put(session, ticket);
                currentId = ++nextId;
                SESSIONS.put(currentId, session);
                render();
                host.onTerminalPaneChanged();
            }

            @Override public void onRejected(TerminalRuntimeProtection.Ticket ticket, String code) { failed(code); }
        });
        return true;
    }

    private void failed(String reason) {
        empty.setText(UiText.format("无法启动终端：%s", reason));
        empty.setVisibility(View.VISIBLE);
    }

    TerminalSession current() {
        return SESSIONS.get(currentId);
    }

    long currentId() {
        return currentId;
    }

    Map<Long, TerminalSession> sessions() {
        return SESSIONS;
    }

    @Override public boolean isPty() { return true; }

    @Override public void newSession() { start(LOGIN_SHELL, "bash"); }

    @Override public boolean selectSession(long sessionId) {
        if (!SESSIONS.containsKey(sessionId)) return false;
        currentId = sessionId;
        render();
        host.onTerminalPaneChanged();
        return true;
    }

    @Override public void closeSession(long sessionId) {
        TerminalSession session = SESSIONS.remove(sessionId);
        if (session == null) return;
        session.finishIfRunning();
        if (currentId == sessionId) {
            currentId = -1;
            for (long id : SESSIONS.keySet()) currentId = id;
        }
        render();
        host.onTerminalPaneChanged();
    }

    @Override public void changeFont(int delta) {
        fontSp = Math.max(8, Math.min(24, fontSp + delta));
        setFont();
    }

    @Override public void paste() {
        TerminalSession session = current();
        if (session == null || !session.isRunning()) return;
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
        CharSequence text = clip == null || clip.getItemCount() == 0 ? "" : clip.getItemAt(0).coerceToText(context);
        TerminalInput.Paste paste = TerminalInput.preparePaste(text.toString());
        if (paste.tooLong) toast(UiText.choose("粘贴内容过长（上限 16K 字符）", "Paste is too long (16K characters at most)"));
        else if (!paste.allowed()) toast(UiText.choose("剪贴板没有可粘贴的文本", "Nothing to paste"));
        else session.write(paste.text);
    }

    @Override public boolean selectionBack() {
        if (!screen.hasSelection()) return false;
        Selection.removeSelection((Spannable) screen.getText());
        return true;
    }

    @Override public void showKeyboard() {
        input.requestFocus();
        InputMethodManager ime = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (ime != null) ime.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override public void restoreInputFocus() { input.requestFocus(); }

    @Override public void refreshExtraKeys() {
        keys.removeAllViews();
        TerminalExtraKeys.Profile profile = TerminalExtraKeys.profileFor(
                context.getResources().getConfiguration().smallestScreenWidthDp);
        List<List<String>> rows = TerminalExtraKeys.decode(context
                .getSharedPreferences(TerminalExtraKeys.PREFS, Context.MODE_PRIVATE)
                .getString(TerminalExtraKeys.prefKey(profile), ""), profile);
        for (List<String> row : rows) {
            if (row.isEmpty()) continue;
            LinearLayout line = new LinearLayout(context);
            for (String key : row) {
                Button button = new AppCompatButton(context);
                button.setText(TerminalExtraKeys.label(key));
                button.setContentDescription(TerminalExtraKeys.description(key));
                button.setAllCaps(false);
                button.setMinWidth(0);
                button.setMinimumWidth(0);
                button.setOnClickListener(v -> key(key, button));
                line.addView(button, new LinearLayout.LayoutParams(0, dp(40), 1f));
            }
            keys.addView(line);
        }
    }

    private void key(String key, Button button) {
        switch (key) {
            case "CTRL": modifiers.toggleControl(); button.setSelected(modifiers.control()); return;
            case "ALT": modifiers.toggleAlt(); button.setSelected(modifiers.alt()); return;
            case "ESC": send("\u001b"); return;
            case "TAB": send("\t"); return;
            case "UP": send("\u001b[A"); return;
            case "DOWN": send("\u001b[B"); return;
            case "RIGHT": send("\u001b[C"); return;
            case "LEFT": send("\u001b[D"); return;
            case "HOME": send("\u001b[H"); return;
            case "END": send("\u001b[F"); return;
            case "PGUP": send("\u001b[5~"); return;
            case "PGDN": send("\u001b[6~"); return;
            case "CC": send("\u0003"); return;
            case "CD": send("\u0004"); return;
            case "CZ": send("\u001a"); return;
            case "CL": send("\u000c"); return;
            default: input.getText().insert(Math.max(0, input.getSelectionStart()), TerminalExtraKeys.label(key));
        }
    }

    /** Sends the input line with Enter; an active Ctrl turns its first character into a control code. */
    private void sendLine() {
        String line = input.getText().toString();
        input.setText("");
        if (modifiers.control() && !line.isEmpty()) {
            line = (char) (Character.toUpperCase(line.charAt(0)) & 0x1f) + line.substring(1);
        } else {
            line = line + "\r";
        }
        if (modifiers.alt()) line = "\u001b" + line;
        boolean modified = modifiers.control() || modifiers.alt();
        modifiers.clear();
        if (modified) refreshExtraKeys();
        send(line);
    }

    private void send(String text) {
        TerminalSession session = current();
        if (session != null && session.isRunning()) session.write(text);
    }

    private void render() {
        TerminalSession session = current();
        TerminalEmulator emulator = session == null ? null : session.getEmulator();
        empty.setVisibility(session == null ? View.VISIBLE : View.GONE);
        if (session == null) {
            empty.setText(UiText.choose("没有终端会话。从菜单新建会话。", "No terminal session. Start one from the menu."));
        }
        title.setText(session == null ? "" : session.mSessionName + " · " + status(session));
        if (emulator == null) {
            screen.setText("");
            return;
        }
        TerminalBuffer buffer = emulator.getScreen();
        screen.setText(buffer.getSelectedText(0, -buffer.getActiveTranscriptRows(),
                emulator.mColumns - 1, emulator.mRows - 1).stripTrailing());
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }

    static String status(TerminalSession session) {
        return session.isRunning() ? UiText.choose("运行中", "running")
                : UiText.format("已退出（%d）", session.getExitStatus());
    }

    private void setFont() {
        screen.setTextSize(fontSp);
        input.setTextSize(fontSp);
    }

    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private void toast(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    // Session callbacks arrive on the main thread and go to the pane now on screen.
    @Override public void onTextChanged(TerminalSession session) { if (live != null && session == live.current()) live.render(); }
    @Override public void onTitleChanged(TerminalSession session) {}
    @Override public void onSessionFinished(TerminalSession session) {
        TerminalRuntimeProtection.shared().releaseVerified(HELD.remove(session));
        if (live == null) return;
        live.render();
        live.host.onTerminalPaneChanged();
    }
    @Override public void onColorsChanged(TerminalSession session) {}
    @Override public void onTerminalCursorStateChange(boolean state) {}
    @Override public Integer getTerminalCursorStyle() { return null; }
    @Override public void onCopyTextToClipboard(TerminalSession session, String text) {}
    @Override public void onPasteTextFromClipboard(TerminalSession session) { if (live != null) live.paste(); }
    @Override public void onBell(TerminalSession session) {}
    @Override public void logError(String tag, String message) {}
    @Override public void logWarn(String tag, String message) {}
    @Override public void logInfo(String tag, String message) {}
    @Override public void logDebug(String tag, String message) {}
    @Override public void logVerbose(String tag, String message) {}
    @Override public void logStackTraceWithMessage(String tag, String message, Exception e) {}
    @Override public void logStackTrace(String tag, Exception e) {}
    @Override public void onInputError(TerminalSession session, int discardedBytes) {
        if (live != null) live.toast(UiText.format("终端输入未送达：%d 字节", discardedBytes));
    }
}
