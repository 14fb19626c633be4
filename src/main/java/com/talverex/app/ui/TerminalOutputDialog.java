/*
 * Shows a bottom sheet for one terminal output snapshot, where the user picks the visible screen
 * or the retained history, previews it, and copies, shares or saves that text. show() hands the
 * snapshot in and onCreate moves it into a ViewModel, so it survives configuration changes; a new
 * ViewModel with nothing handed in yields only an expiry message. A string state in the ViewModel
 * drives saving: idle, then picking while the document picker is open, saving while a background
 * thread writes, and saved or failed, which shows a toast and returns to idle. updateActions()
 * enables the buttons from the selected text and that state.
 */
package com.talverex.app.ui;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.talverex.app.R;
import com.talverex.app.util.TerminalOutputSnapshot;
import com.talverex.app.util.UiText;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Native preview and explicit save/share/copy controls for terminal output. */
public final class TerminalOutputDialog extends DialogFragment {
    /**
     * Fragment tag used both to show the dialog and to detect one that is already showing.
     */
    private static final String TAG = "terminal-output";

    public static void show(FragmentManager manager, TerminalOutputSnapshot snapshot) {
        // Returns when state is already saved, because showing then would commit after
        // onSaveInstanceState, or when a dialog with this tag exists, so repeated calls never
        // stack dialogs.
        if (manager.isStateSaved() || manager.findFragmentByTag(TAG) != null) return;
        TerminalOutputDialog dialog = new TerminalOutputDialog();
        // Passed as a field rather than as arguments; onCreate moves it into the ViewModel, and a
        // fragment restored without it gets the expiry message.
        dialog.initialSnapshot = snapshot;
        dialog.show(manager, TAG);
    }

    /**
     * Retained across configuration changes: history selects the scope, pendingText holds the text
     * captured when the save picker opened, and state holds the save state string.
     */
    public static final class OutputModel extends ViewModel {
        boolean history;
        TerminalOutputSnapshot snapshot;
        String pendingText;
        final MutableLiveData<String> state = new MutableLiveData<>("idle");
    }

    private OutputModel model;
    private TerminalOutputSnapshot initialSnapshot;
    private TextView preview;
    private TextView note;
    private Button copyButton;
    private Button shareButton;
    private Button saveButton;
    /**
     * Registered in a field initializer because result launchers must be registered before the
     * fragment is created; the chosen Uri goes to save().
     */
    private final ActivityResultLauncher<String> saveDocument =
            registerForActivityResult(new ActivityResultContracts.CreateDocument("text/plain"), this::save);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        model = new ViewModelProvider(this).get(OutputModel.class);
        // Only a new ViewModel takes the handed-in snapshot, and a retained one keeps its own; the
        // field is then cleared so the fragment holds no second reference.
        if (model.snapshot == null) model.snapshot = initialSnapshot;
        initialSnapshot = null;
        // A saved or failed result shows one toast and is reset to idle, so a redelivery after
        // recreation does not toast again; each change also refreshes the buttons.
        model.state.observe(this, state -> {
            if ("saved".equals(state) || "failed".equals(state)) {
                Toast.makeText(
                        requireContext(),
                        "saved".equals(state)
                                ? UiText.choose("终端输出已保存", "Terminal output saved")
                                : UiText.choose("无法保存终端输出", "Unable to save terminal output"),
                        Toast.LENGTH_LONG).show();
                model.state.setValue("idle");
            }
            updateActions();
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null snapshot means the ViewModel was created without one, so only a close button is
        // offered.
        if (model.snapshot == null) {
            return new DshaDialogBuilder(requireContext())
                    .setTitle(UiText.choose("终端输出", "Terminal output"))
                    .setMessage(UiText.choose("预览已失效，请重新打开。", "This preview expired. Open it again."))
                    .setPositiveButton(UiText.choose("关闭", "Close"), null)
                    .create();
        }
        CardPage page = new CardPage(
                requireContext(),
                UiText.choose("终端输出", "Terminal output"),
                model.snapshot.sessionName,
                true);
        RadioGroup scopes = new RadioGroup(requireContext());
        scopes.setOrientation(LinearLayout.VERTICAL);
        RadioButton visible = scopeButton(page, UiText.choose("当前可见屏幕", "Visible screen"));
        RadioButton history = scopeButton(page, UiText.choose("已保留的历史输出", "Retained output history"));
        scopes.addView(visible);
        scopes.addView(history);
        // Restores the scope chosen before recreation.
        scopes.check(model.history ? history.getId() : visible.getId());
        page.content.addView(scopes);
        note = page.text("", 12, R.color.shell_text_secondary);
        note.setPadding(0, page.dp(8), 0, page.dp(12));
        page.content.addView(note);
        preview = page.text("", 13, R.color.shell_text);
        preview.setTypeface(Typeface.MONOSPACE);
        preview.setTextDirection(View.TEXT_DIRECTION_LTR);
        preview.setTextIsSelectable(true);
        preview.setLineSpacing(page.dp(2), 1f);
        page.content.addView(preview, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Switching scope re-renders and scrolls back to the top of the newly shown text.
        scopes.setOnCheckedChangeListener((group, id) -> {
            model.history = id == history.getId();
            render();
            page.scroll.scrollTo(0, 0);
        });

        saveButton = page.button(page.content, UiText.choose("保存文本…", "Save text…"), false, this::pickSave);
        // Keep notice text below the save button.
        page.content.removeView(saveButton);
        // page.button appended the button at the end; inserting it at the note's index shifts the
        // note down by one.
        page.content.addView(saveButton, page.content.indexOfChild(note));
        LinearLayout actions = new LinearLayout(requireContext());
        actions.setGravity(Gravity.CENTER);
        page.footer.addView(actions, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        copyButton = footerButton(page, actions, UiText.choose("复制", "Copy"), this::copy);
        shareButton = footerButton(page, actions, UiText.choose("分享", "Share"), this::share);
        footerButton(page, actions, UiText.choose("关闭", "Close"), this::dismiss);
        // The first render fills the preview and note and sets button states before the sheet is
        // built.
        render();
        return CardSheet.create(requireContext(), page);
    }

    private RadioButton scopeButton(CardPage page, String text) {
        RadioButton button = new AppCompatRadioButton(requireContext());
        // Generated ids let the RadioGroup track the checked button and let the listener compare
        // ids.
        button.setId(View.generateViewId());
        button.setText(text);
        button.setTextSize(14);
        button.setMinHeight(page.dp(48));
        button.setLayoutParams(new RadioGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    /**
     * Zero width with equal weight splits the row evenly among the three footer buttons.
     */
    private Button footerButton(CardPage page, LinearLayout row, String text, Runnable action) {
        Button button = page.button(row, text, false, action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(page.dp(3), 0, page.dp(3), 0);
        button.setLayoutParams(params);
        button.setMinHeight(page.dp(48));
        return button;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Anchors the sheet window to the bottom at full width; this is skipped for the expiry
        // dialog.
        if (model.snapshot != null && getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setGravity(Gravity.BOTTOM);
            getDialog().getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Picks the part for the current scope; callers reach it only when a snapshot is present.
     */
    private TerminalOutputSnapshot.Part selected() {
        return model.history ? model.snapshot.history : model.snapshot.screen;
    }

    private void render() {
        TerminalOutputSnapshot.Part part = selected();
        // Blank text shows one of two placeholders: a too-long message when the part was
        // truncated, otherwise a no-output message.
        preview.setText(part.text().isBlank()
                ? part.truncated()
                        ? UiText.choose("输出过长，无法安全生成预览。", "Output is too long to preview safely.")
                        : UiText.choose("暂无终端输出", "No terminal output yet")
                : part.text());
        String snapshotNote = UiText.choose(
                "内容已固定为打开预览时的快照。",
                "Content is a snapshot taken when this preview opened.");
        // The truncation line is added only when some text was kept, since a blank truncated part
        // already says so in the preview.
        note.setText(part.truncated() && !part.text().isBlank()
                ? UiText.format("%s\n%s", snapshotNote,
                        UiText.choose(
                                "输出较长，仅保留最近的部分（最多 64K 字符）。",
                                "Long output: only the most recent portion is retained (up to 64K characters)."))
                : snapshotNote);
        updateActions();
    }

    private void updateActions() {
        // Returns early whenever views or the snapshot are absent, such as after onDestroyView
        // cleared the buttons.
        if (copyButton == null || model == null || model.snapshot == null) return;
        boolean empty = selected().text().isBlank();
        copyButton.setEnabled(!empty); shareButton.setEnabled(!empty);
        // Save stays disabled while a pick or write is in progress, so only one save runs at a
        // time.
        saveButton.setEnabled(!empty && "idle".equals(model.state.getValue()));
    }

    private void copy() {
        try {
            ClipboardManager clipboard = (ClipboardManager) requireContext()
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            // A missing clipboard service ends in the same failure toast as any other runtime
            // error.
            if (clipboard == null) throw new IllegalStateException("CLIPBOARD_UNAVAILABLE");
            // The session name becomes the clip label.
            clipboard.setPrimaryClip(ClipData.newPlainText(model.snapshot.sessionName, selected().text()));
            Toast.makeText(requireContext(), UiText.text("已复制"), Toast.LENGTH_SHORT).show();
        } catch (RuntimeException failure) {
            Toast.makeText(
                    requireContext(),
                    UiText.choose("无法复制终端输出", "Unable to copy terminal output"),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void share() {
        try {
            // The chooser offers any app that accepts plain text sent through ACTION_SEND.
            startActivity(Intent.createChooser(
                    new Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, selected().text()),
                    UiText.choose("分享终端输出", "Share terminal output")));
        } catch (RuntimeException failure) {
            Toast.makeText(
                    requireContext(),
                    UiText.choose("无法打开分享面板", "Unable to open the share picker"),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void pickSave() {
        // Ignores a second tap while a pick is pending or a write is running.
        if (!"idle".equals(model.state.getValue())) return;
        // Captures the text now so the file holds what was selected when the picker opened, even
        // if the scope changes before the result returns.
        model.pendingText = selected().text();
        model.state.setValue("picking");
        try {
            // The suggested name includes the current time in milliseconds so successive names
            // differ.
            RecentsPrivacyGuard.launch(
                    saveDocument,
                    "terminal-output-" + System.currentTimeMillis() + ".txt");
        } catch (RuntimeException failure) {
            // A failed launch drops the captured text and restores idle so saving can be retried.
            model.pendingText = null;
            model.state.setValue("idle");
            Toast.makeText(
                    requireContext(),
                    UiText.text("无法打开保存位置选择器，请启用系统文件应用后重试"),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives the picker result; a null Uri means no document was chosen, and the state returns
     * to idle.
     */
    private void save(Uri target) {
        String text = model.pendingText;
        model.pendingText = null;
        if (target == null || text == null) {
            model.state.setValue("idle");
            return;
        }
        model.state.setValue("saving");
        // The write uses the application context and the ViewModel rather than the fragment, so it
        // can finish after the fragment goes away, and postValue delivers the result on the main
        // thread.
        Context context = requireContext().getApplicationContext();
        OutputModel viewModel = model;
        new Thread(() -> {
            // Mode "wt" truncates an existing document before the UTF-8 bytes are written.
            try (OutputStream stream = context.getContentResolver().openOutputStream(target, "wt")) {
                if (stream == null) throw new IOException("OUTPUT_UNAVAILABLE");
                stream.write(text.getBytes(StandardCharsets.UTF_8));
                stream.flush();
            } catch (Exception failure) {
                viewModel.state.postValue("failed");
                return;
            }
            viewModel.state.postValue("saved");
        }, "dsha-terminal-output-save").start();
    }

    @Override
    public void onDestroyView() {
        // Clears view references so the fragment keeps no destroyed views; updateActions checks
        // copyButton for null afterwards.
        copyButton = shareButton = saveButton = null;
        note = preview = null;
        super.onDestroyView();
    }
}
