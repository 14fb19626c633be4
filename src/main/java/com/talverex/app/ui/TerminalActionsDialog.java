/*
 * Builds a card-sheet dialog with five terminal actions and a close button. Each entry dismisses
 * the dialog before running its callback, so the callback can open its own screen or dialog
 * without the sheet still on top.
 */
package com.talverex.app.ui;

import android.content.Context;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.talverex.app.R;
import com.talverex.app.util.UiText;

/**
 * Sheet of terminal settings and workflow actions.
 */
final class TerminalActionsDialog {

    private TerminalActionsDialog() {}

    static AlertDialog create(Context ctx, String status,
                              Runnable paste,
                              Runnable transcript,
                              Runnable display,
                              Runnable keys,
                              Runnable sessions) {
        // The status string goes to CardPage together with the title.
        CardPage page = new CardPage(ctx,
                UiText.choose("终端操作", "Terminal actions"), status, true);
        AlertDialog dialog = CardSheet.create(ctx, page);
        LinearLayout card = page.card();
        // Each Runnable must be non-null. A null one fails only when its entry is tapped, after
        // the dialog has already been dismissed.
        page.entry(card, UiText.choose("粘贴文本…", "Paste text…"), "", R.drawable.ic_ui_copy,
                () -> { dialog.dismiss(); paste.run(); });
        page.entry(card, UiText.choose("查看终端输出…", "View terminal output…"), "",
                R.drawable.ic_terminal, () -> { dialog.dismiss(); transcript.run(); });
        page.entry(card, UiText.choose("显示设置…", "Display settings…"), "",
                R.drawable.ic_terminal_display, () -> { dialog.dismiss(); display.run(); });
        page.entry(card, UiText.choose("快捷按键…", "Extra keys…"), "",
                R.drawable.ic_terminal_keyboard, () -> { dialog.dismiss(); keys.run(); });
        page.entry(card, UiText.choose("会话管理", "Manage sessions"), "",
                R.drawable.ic_terminal_menu, () -> { dialog.dismiss(); sessions.run(); });
        // The close button only dismisses the dialog and runs no callback.
        page.button(page.footer, UiText.choose("关闭", "Close"), false, dialog::dismiss);
        return dialog;
    }
}
