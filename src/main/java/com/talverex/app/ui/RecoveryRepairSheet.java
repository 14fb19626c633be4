/*
 * Runs one reusable dialog that leads the user from a list of repair options to the preview of a
 * single proposal, then reports the confirm or reject to a listener. The dialog, its ScrollView
 * and its body column are built once, and each render clears the body and rebuilds its views. The
 * flags choosing, previewing and previewFromChoices are set by showChoices, showPreview and back.
 * They decide whether back returns to the choice list or closes the dialog, and whether choice
 * taps are still accepted.
 */
package com.talverex.app.ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talverex.app.R;
import com.talverex.app.util.UiText;

import java.util.ArrayList;
import java.util.List;

final class RecoveryRepairSheet {
    interface Listener {
        void onChoice(int index);

        void onConfirm(String proposalId);

        void onReject(String proposalId);
    }

    private final Context context;
    private final Listener listener;
    private final List<View> choiceButtons = new ArrayList<>();
    private final ScrollView scroll;
    private final LinearLayout body;

    private AlertDialog dialog;
    /**
     * Never null, so renderChoices can loop over it without a check.
     */
    private String[] choices = new String[0];
    /**
     * Set on the first choice tap so a second tap is ignored; showChoices, showPreview and back
     * reset it.
     */
    private boolean choosing;
    private boolean previewing;
    private boolean previewFromChoices;
    /**
     * An empty id means no proposal, and the confirm and reject actions then do nothing.
     */
    private String proposalId = "";

    RecoveryRepairSheet(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        scroll = new ScrollView(context);
        body = column();
        body.setPadding(dp(18), dp(12), dp(18), dp(12));
        scroll.addView(body);
    }

    void showChoices(String[] options) {
        // A null option list is treated as empty, which leaves only the Back button.
        choices = options == null ? new String[0] : options;
        choosing = false;
        previewing = false;
        previewFromChoices = false;
        ensureDialog();
        dialog.setTitle(UiText.choose("选择要预览的修复", "Choose a repair to preview"));
        renderChoices();
        if (!dialog.isShowing()) dialog.show();
    }

    void showPreview(
            String proposalId,
            List<String[]> rows,
            String error,
            boolean actionable,
            boolean fromChoices) {
        this.proposalId = proposalId == null ? "" : proposalId;
        choosing = false;
        previewing = true;
        previewFromChoices = fromChoices;
        ensureDialog();
        dialog.setTitle(UiText.choose("确认这一次修复", "Confirm this repair"));
        // Buttons are shown only if the caller allows it and an id is present; for example,
        // actionable true with a null id becomes "", so only Back is offered.
        renderPreview(rows, error, actionable && !this.proposalId.isEmpty());
        if (!dialog.isShowing()) dialog.show();
    }

    void dismiss() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Returns false only when nothing is showing, so the caller can handle back itself; a preview
     * opened from the choices steps back to the list instead of closing.
     */
    boolean back() {
        if (!isShowing()) return false;
        if (previewing && previewFromChoices) {
            choosing = false;
            previewing = false;
            previewFromChoices = false;
            dialog.setTitle(UiText.choose("选择要预览的修复", "Choose a repair to preview"));
            renderChoices();
            return true;
        }
        dismiss();
        return true;
    }

    private void ensureDialog() {
        if (dialog != null) return;
        // Built lazily on first use and then reused, so the scroll view is attached to a dialog
        // only once.
        dialog = new DshaDialogBuilder(context).setView(scroll).create();
        dialog.setOnKeyListener(
                (currentDialog, keyCode, event) -> {
                    if (keyCode != android.view.KeyEvent.KEYCODE_BACK) return false;
                    // Both key-down and key-up for back are consumed, but back runs only on
                    // key-up, so one press moves back exactly one step.
                    if (event.getAction() == android.view.KeyEvent.ACTION_UP) back();
                    return true;
                });
    }

    private void choose(int index) {
        if (choosing) return;
        choosing = true;
        // Buttons stay disabled until the list is rendered again, which rebuilds them enabled.
        for (View button : choiceButtons) button.setEnabled(false);
        listener.onChoice(index);
    }

    private void renderChoices() {
        body.removeAllViews();
        // Cleared so that buttons from an earlier render are not disabled or kept.
        choiceButtons.clear();
        for (int i = 0; i < choices.length; i++) {
            int index = i;
            choiceButtons.add(
                    button(body, choices[i], false, () -> choose(index)));
        }
        // Back is not added to choiceButtons, so it stays usable after a choice is tapped.
        button(body, UiText.choose("返回", "Back"), false, this::back);
    }

    private void renderPreview(List<String[]> rows, String error, boolean actionable) {
        body.removeAllViews();
        if (rows != null) {
            for (String[] row : rows) {
                // Null or empty rows are skipped; row[0] is the bold label and row[1], if present,
                // the selectable value.
                if (row == null || row.length == 0) continue;
                TextView label = text(row[0], 15, R.color.text);
                label.setTypeface(null, android.graphics.Typeface.BOLD);
                body.addView(label);
                TextView value = text(row.length > 1 ? row[1] : "", 14, R.color.text_secondary);
                value.setTextIsSelectable(true);
                value.setPadding(0, dp(6), 0, dp(16));
                body.addView(value);
            }
        }
        if (error != null && !error.isEmpty()) body.addView(text(error, 14, R.color.err));
        if (!actionable) {
            button(body, UiText.choose("返回", "Back"), false, this::back);
            return;
        }
        button(
                body,
                UiText.choose("保存原件并执行", "Save original and apply"),
                true,
                () -> {
                    if (proposalId.isEmpty()) return;
                    // The dialog closes before the listener runs, so the listener can open new UI
                    // without this sheet on top.
                    dismiss();
                    listener.onConfirm(proposalId);
                });
        button(
                body,
                UiText.choose("拒绝提案", "Reject"),
                false,
                () -> {
                    if (proposalId.isEmpty()) return;
                    dismiss();
                    listener.onReject(proposalId);
                });
        button(body, UiText.choose("返回", "Back"), false, this::back);
    }

    private Button button(
            LinearLayout parent,
            String label,
            boolean primary,
            Runnable action) {
        return CardPage.button(context, parent, label, primary, action);
    }

    private TextView text(String value, int sizeSp, int colorRes) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setIncludeFontPadding(false);
        view.setTextColor(context.getColor(colorRes));
        return view;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private int dp(int value) {
        // Converts dp to pixels, rounded; with density 2.0, dp(18) gives 36, and with 1.5 it gives
        // 27.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
