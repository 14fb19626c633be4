/*
 * Builds and runs a settings page for assistant screen control: accessibility setup and status, a
 * screen-mode row, an optional virtual screen entry with its preview setting, a
 * confirmation-policy segment with per-app rules, and the sensitive-screen policy. Each control
 * reads its state from DeviceGrants, ScreenMode, HttpShellService or VirtualScreenPreviewSettings,
 * writes changes straight back, then calls refreshScreenMode, refreshScreenPolicy or
 * refreshSensitivePolicy to redraw from storage. Screen mode switches run off the main thread
 * through the replaceable screenModeSwitch and screenModeExecutor, and their result is posted back
 * through the main handler. Dialogs chain into one another (list, picker, editor), and each
 * re-reads the stored policy at the moment it saves. The view fields are set in onCreateView and
 * cleared in onDestroyView, and the refresh methods do nothing while those fields are null.
 */
package com.talverex.app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.talverex.app.DshaAccessibilityService;
import com.talverex.app.HttpShellService;
import com.talverex.app.R;
import com.talverex.app.core.DeviceGrants;
import com.talverex.app.screen.ScreenMode;
import com.talverex.app.util.ScreenCapabilityGate;
import com.talverex.app.util.ScreenConfirmationPolicy;
import com.talverex.app.util.ScreenModeFeedback;
import com.talverex.app.util.ScreenModePolicy;
import com.talverex.app.util.SensitiveScreenPolicy;
import com.talverex.app.util.UiText;
import com.talverex.app.util.VirtualScreenPreviewPolicy;
import com.talverex.app.vscreen.VirtualScreenActivity;
import com.talverex.app.vscreen.VirtualScreenManager;
import com.talverex.app.vscreen.VirtualScreenPreviewSettings;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Screen operation settings page: accessibility setup, screen mode,
 * virtual screen entry, confirmation policy and sensitive screen handling.
 */
public final class ScreenOperationFragment extends Fragment {
    /**
     * Performs the actual mode switch on the worker thread. It is static, volatile and
     * package-visible so another implementation can be swapped in and seen by the worker thread.
     * The default delegates to requestScreenMode, which returns null when the switch throws.
     */
    static volatile ScreenModeSwitch screenModeSwitch = ScreenOperationFragment::requestScreenMode;
    /**
     * Starts a new thread named "screen-mode" for every command, so two quick switches would each
     * get their own thread. chooseScreenMode's busy flag is what prevents that from the page.
     */
    static volatile Executor screenModeExecutor = command -> new Thread(command,
            "screen-mode").start();
    /**
     * The order of these values is the index order of the confirmation segment. modeLabels,
     * screenTone and screenModeDescription are all indexed 0 to 2 against it, so the loops over
     * its length assume no more than three values.
     */
    private static final ScreenConfirmationPolicy.Mode[] SCREEN_MODES =
            ScreenConfirmationPolicy.Mode.values();
    /**
     * Expanded/collapsed state of the disclosure cards. It is replaced from the saved bundle in
     * onCreateView before the accordion wraps it, and it is written back in onSaveInstanceState
     * under the same "disclosure" key.
     */
    private DisclosureCard.Memory disclosure = new DisclosureCard.Memory();
    private Accordion accordion;
    /**
     * The view references below are created or looked up in onCreateView and nulled in
     * onDestroyView. Every refresh path checks one of them before touching the page.
     */
    @Nullable private TextView screenModeStatus;
    @Nullable private TextView screenPolicyStatus;
    @Nullable private TextView screenGlobalBanner;
    @Nullable private TextView screenRulesRow;
    @Nullable private TextView sensitivePolicyRow;
    @Nullable private MaterialSwitch screenPause;
    @Nullable private RadioGroup screenSegment;
    @Nullable private RadioButton[] screenModeButtons;
    /**
     * A single model reused across refreshes; refreshScreenPolicy overwrites all of its fields
     * each time before binding it.
     */
    private final DisclosureCard.Model screenPolicyModel = new DisclosureCard.Model();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * True from the moment a switch is dispatched until its result is posted back. It is only read
     * and written on the main thread, and chooseScreenMode refuses to open the picker while it is
     * set.
     */
    private boolean screenModeBusy;
    /**
     * Raised while checked states are set from storage, so the pause switch listener does not
     * write the value it was just given back to HttpShellService.
     */
    private boolean updating;

    @Override public View onCreateView(LayoutInflater inflater,
                                       @Nullable ViewGroup container,
                                       @Nullable Bundle savedInstanceState) {
        // The views must be built in this order. The saved disclosure is restored first, the
        // accordion wraps it, and then the label disclosure that uses the accordion is bound.
        // getView() is still null during this method, so the refresh calls here skip the virtual
        // verdict line and the accessibility status; onResume fills those in.
        View root = inflater.inflate(R.layout.fragment_screen_operation, container, false);
        PressFeedback.attachButtons(root);
        Context context = requireContext();
        if (savedInstanceState != null) {
            // Replaces the default memory so cards reopen in their saved state after recreation.
            disclosure = DisclosureCard.Memory.restore(savedInstanceState, "disclosure");
        }
        accordion = new Accordion(disclosure);
        bindScreenLabelDisclosure(context, root);
        // The first-time setup button and the "set up again" button share one listener.
        // refreshA11yStatus later shows exactly one of the two, depending on whether the service
        // is bound.
        View.OnClickListener setup = v -> startActivity(
                new Intent(requireContext(), AccessibilitySetupActivity.class));
        Button enable = root.findViewById(R.id.computer_use_accessibility);
        enable.setText(UiText.text("设置"));
        enable.setContentDescription(getString(R.string.ui134_screen_setup));
        enable.setOnClickListener(setup);
        Button resetup = root.findViewById(R.id.screen_resetup);
        resetup.setText(UiText.choose("重新设置", "Set up again"));
        resetup.setOnClickListener(setup);
        addScreenModeControls(context, root);
        addScreenPolicyControls(context, root);
        // Without virtual screen support the group keeps the visibility it has in the layout, and
        // no row, preview or verdict is bound.
        if (VirtualScreenManager.supported(context)) {
            root.findViewById(R.id.screen_virtual_group).setVisibility(View.VISIBLE);
            TextView group = root.findViewById(R.id.screen_virtual_title);
            group.setText(UiText.choose("虚拟识屏", "Virtual screen"));
            TextView action = root.findViewById(R.id.screen_virtual_sub);
            // This subtitle is only the initial text. refreshScreenMode replaces it with the
            // verdict line for the virtual mode once the view is attached.
            action.setText(UiText.choose("独立屏幕操作", "Operate apps on a separate screen"));
            root.findViewById(R.id.screen_virtual_row).setOnClickListener(
                    v -> startActivity(new Intent(context, VirtualScreenActivity.class)));
            bindVirtualPreviewRow(context, root);
        }
        // Both refresh calls also ran while the controls were being added. They are repeated here
        // so the page shows current state after every control exists.
        refreshScreenMode();
        refreshScreenPolicy();
        return root;
    }

    /** Binds the virtual screen preview row under the virtual screen entry, when the layout has it. */
    private void bindVirtualPreviewRow(Context context, View root) {
        // Layouts without the preview title return early; renderVirtualPreviewMode makes the same
        // check for the subtitle.
        TextView title = root.findViewById(R.id.screen_virtual_preview_title);
        if (title == null) {
            return;
        }
        title.setText(UiText.choose("虚拟屏预览", "Virtual screen preview"));
        renderVirtualPreviewMode(context, root);
        root.findViewById(R.id.screen_virtual_preview_row).setOnClickListener(
                v -> chooseVirtualPreviewMode(context));
    }

    private void renderVirtualPreviewMode(Context context, View root) {
        // Accepts a null root so callers can pass getView() directly. It returns early when the
        // subtitle is missing.
        TextView value = root == null ? null : root.findViewById(R.id.screen_virtual_preview_sub);
        if (value == null) {
            return;
        }
        VirtualScreenPreviewPolicy.Mode mode = VirtualScreenPreviewSettings.mode(context);
        // A collapsed flag only counts when previews are on. For example, FULL with collapsed set
        // shows "Collapsed · Full preview (in-page window)", while OFF with collapsed set shows
        // only "Off, no preview".
        boolean collapsed = mode != VirtualScreenPreviewPolicy.Mode.OFF
                && VirtualScreenPreviewSettings.collapsed(context);
        String label = previewModeLabel(mode);
        value.setText(collapsed ? String.format(
                UiText.choose("已收起 · %s", "Collapsed · %s"), label) : label);
    }

    /**
     * STRIP and any value not listed here both get the strip label.
     */
    private static String previewModeLabel(VirtualScreenPreviewPolicy.Mode mode) {
        switch (mode) {
            case FULL:
                return UiText.choose("完整预览（页内小窗）", "Full preview (in-page window)");
            case OFF:
                return UiText.choose("关闭，不显示预览", "Off, no preview");
            case STRIP:
            default:
                return UiText.choose("提示条", "Strip");
        }
    }

    private void chooseVirtualPreviewMode(Context context) {
        // modes and labels are parallel arrays: index 0 is strip, 1 is full, 2 is off.
        VirtualScreenPreviewPolicy.Mode[] modes = {
                VirtualScreenPreviewPolicy.Mode.STRIP,
                VirtualScreenPreviewPolicy.Mode.FULL,
                VirtualScreenPreviewPolicy.Mode.OFF};
        CharSequence[] labels = {
                UiText.choose("提示条（推荐）", "Strip (recommended)"),
                UiText.choose("完整预览（旧版行为）", "Full preview (old behavior)"),
                UiText.choose("关闭", "Off")};
        VirtualScreenPreviewPolicy.Mode current = VirtualScreenPreviewSettings.mode(context);
        // Maps the stored mode to its card index: FULL gives 1, OFF gives 2, and STRIP or anything
        // else gives 0.
        int checked = current == VirtualScreenPreviewPolicy.Mode.FULL ? 1
                : current == VirtualScreenPreviewPolicy.Mode.OFF ? 2 : 0;
        android.widget.LinearLayout content = new android.widget.LinearLayout(context);
        content.setOrientation(android.widget.LinearLayout.VERTICAL);
        int inset = dp(18);
        content.setPadding(inset, dp(4), inset, dp(4));
        // The cards are created before the dialog exists, so their callbacks read the dialog from
        // this one-slot holder. It is filled when show() returns, before any card can be tapped.
        AlertDialog[] holder = new AlertDialog[1];
        // The bound of 3 matches the lengths of modes and labels.
        for (int i = 0; i < 3; i++) {
            final int choice = i;
            SelectableCard.Model model = new SelectableCard.Model();
            model.title = labels[choice];
            model.selected = choice == checked;
            // On selection the dialog is dismissed, the mode is saved, the page subtitle is
            // redrawn if the view still exists, and the foreground virtual screen is refreshed so
            // the new preview mode takes effect.
            View option = SelectableCard.single(context, model, () -> {
                AlertDialog dialog = holder[0];
                if (dialog != null) {
                    dialog.dismiss();
                }
                VirtualScreenPreviewSettings.setMode(context, modes[choice]);
                View page = getView();
                if (page != null) {
                    renderVirtualPreviewMode(context, page);
                }
                VirtualScreenManager.from(context).foreground().refresh();
            });
            android.widget.LinearLayout.LayoutParams params =
                    new android.widget.LinearLayout.LayoutParams(
                            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            if (i > 0) {
                params.topMargin = dp(6);
            }
            content.addView(option, params);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(content);
        holder[0] = new DshaDialogBuilder(context)
                .setTitle(UiText.choose("虚拟屏预览", "Virtual screen preview"))
                .setMessage(UiText.choose(
                        "提示条只在顶部显示正在操作的应用；完整预览显示页内小窗；关闭后不再显示预览。"
                                + "收起后也在这里重新打开。",
                        "The strip only shows the app being operated at the top; full preview shows an "
                                + "in-page window; off hides previews. Reopen a collapsed preview here."))
                .setView(scroll)
                .setNegativeButton(UiText.choose("取消", "Cancel"), null)
                .show();
    }

    /** The 识屏模式 row, inserted under the status row. */
    private void addScreenModeControls(Context context, View root) {
        // Builds the mode row in code: a label, a flexible space and a status pill, then inserts
        // it into the screen card.
        android.widget.LinearLayout card =
                root.findViewById(R.id.screen_card);
        android.widget.LinearLayout row = new android.widget.LinearLayout(context);
        row.setId(R.id.screen_mode_row);
        row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(44));
        row.setBackgroundResource(R.drawable.bg_action_plain);
        TextView label = new TextView(context, null, 0,
                R.style.ShellRowTitle);
        label.setText(UiText.choose("识屏模式", "Screen mode"));
        label.setTextSize(13);
        row.addView(label, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        Space grow = new Space(context);
        row.addView(grow, new android.widget.LinearLayout.LayoutParams(0,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        screenModeStatus = new TextView(context, null, 0,
                R.style.ShellStatusPill);
        screenModeStatus.setId(R.id.screen_mode_status);
        // A polite live region, so accessibility services announce changes such as "Switching…"
        // and the final result without the user moving focus.
        screenModeStatus.setAccessibilityLiveRegion(
                androidx.core.view.ViewCompat.ACCESSIBILITY_LIVE_REGION_POLITE);
        android.widget.LinearLayout.LayoutParams statusParams =
                new android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        statusParams.setMarginStart(dp(12));
        row.addView(screenModeStatus, statusParams);
        row.setOnClickListener(v -> chooseScreenMode(context));
        // Inserts the row directly after the status row. If that row is not a child of the card,
        // indexOfChild gives -1 and the row goes in at index 0.
        card.addView(row, card.indexOfChild(root.findViewById(R.id.screen_status_row)) + 1,
                new android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        // Fills the new pill at once; refreshScreenMode returns early before screenModeStatus is
        // assigned, so this call is the first one that can do anything.
        refreshScreenMode();
    }

    /** Turns the missing capability codes into readable names. */
    private static String missingText(List<String> missing) {
        // Maps each missing code to a readable word and keeps unknown codes as given. For example,
        // ["OVERLAY", "API_30"] gives "overlay, Android 11+" with the English separator.
        List<String> words = new ArrayList<>();
        for (String primitive : missing) {
            switch (primitive) {
                case "OVERLAY":
                    words.add(UiText.choose("悬浮窗", "overlay"));
                    break;
                case "API_30":
                    words.add("Android 11+");
                    break;
                case "ACCESSIBILITY":
                    words.add(UiText.choose("无障碍", "accessibility"));
                    break;
                case "DEVICE_CHANNEL":
                    words.add(UiText.choose("设备通道", "device channel"));
                    break;
                default:
                    words.add(primitive);
                    break;
            }
        }
        return String.join(UiText.choose("、", ", "), words);
    }

    /** The per-option verdict line: what is missing, or the channel that would be used. */
    private static String verdictLine(Context context, ScreenModePolicy.Mode mode) {
        // Builds the second line shown under each mode in the picker and on the virtual screen
        // row.
        ScreenCapabilityGate.Verdict verdict = ScreenMode.verdict(context, mode);
        // A refused verdict lists only what is missing, for example "Needs: accessibility, device
        // channel".
        if (!verdict.allowed) {
            return String.format(UiText.choose("需要：%s", "Needs: %s"),
                    missingText(verdict.missing));
        }
        // An allowed verdict names its channel when there is one. An empty channel gives just
        // "Ready", and a channel X gives "Ready · channel X".
        String channel = verdict.channel.isEmpty()
                ? UiText.choose("可开启", "Ready")
                : String.format(UiText.choose("可开启 · 通道 %s", "Ready · channel %s"),
                verdict.channel);
        // Only the virtual mode adds the note about reduced features, and only when accessibility
        // is listed as degraded, not when it is missing.
        if (mode == ScreenModePolicy.Mode.VIRTUAL
                && verdict.degraded.contains("ACCESSIBILITY")) {
            channel += UiText.choose(
                    " · 无无障碍时节点与中文输入不可用",
                    " · nodes and Unicode input need accessibility");
        }
        return channel;
    }

    /**
     * Redraws the mode pill from ScreenMode's stored state. It returns while the pill is absent or
     * the fragment is detached, which also covers results posted back after the view was
     * destroyed.
     */
    private void refreshScreenMode() {
        TextView status = screenModeStatus;
        if (status == null || getContext() == null) {
            return;
        }
        Context context = requireContext();
        ScreenModePolicy.Mode mode = ScreenMode.current(context);
        String label = ScreenModeFeedback.modeName(mode);
        String reason = ScreenMode.lastReason(context);
        // A non-empty last reason while the mode is OFF marks an automatic shutdown, and the pill
        // then adds the "turned off after a permission was lost" note.
        if (mode == ScreenModePolicy.Mode.OFF && !reason.isEmpty()) {
            label += UiText.choose(" · 授权丢失已自动关闭", " · turned off after a permission was lost");
        }
        status.setText(label);
        // The virtual screen row shows the verdict for the virtual mode.
        View root = getView();
        // Runs only once the view is attached and virtual screens are supported; while inside
        // onCreateView getView() is null, so this step is skipped there.
        if (root != null && root.findViewById(R.id.screen_virtual_sub) != null
                && VirtualScreenManager.supported(context)) {
            ((TextView) root.findViewById(R.id.screen_virtual_sub))
                    .setText(verdictLine(context, ScreenModePolicy.Mode.VIRTUAL));
        }
    }

    /**
     * Offers every ScreenModePolicy mode in a single-choice list. OFF shows its name only; the
     * other modes add their verdict line underneath.
     */
    private void chooseScreenMode(Context context) {
        // Blocks a second request while a switch is still running on the worker thread.
        if (screenModeBusy) {
            toast(UiText.choose("正在切换识屏模式，请稍候", "Switching screen mode; please wait"));
            return;
        }
        ScreenModePolicy.Mode[] modes = ScreenModePolicy.Mode.values();
        ScreenModePolicy.Mode current = ScreenMode.current(context);
        CharSequence[] items = new CharSequence[modes.length];
        for (int i = 0; i < modes.length; i++) {
            items[i] = modes[i] == ScreenModePolicy.Mode.OFF
                    ? ScreenModeFeedback.modeName(modes[i])
                    : ScreenModeFeedback.modeName(modes[i]) + "\n"
                    + verdictLine(context, modes[i]);
        }
        new DshaDialogBuilder(context)
                .setTitle(UiText.choose("识屏模式", "Screen mode"))
                .setSingleChoiceItems(items, current.ordinal(), (dialog, which) -> {
                    dialog.dismiss();
                    ScreenModePolicy.Mode selected = modes[which];
                    // ScreenModeFeedback decides from the old and new mode whether a confirmation
                    // dialog comes first; otherwise the switch is applied at once.
                    if (ScreenModeFeedback.needsConfirmation(current, selected)) {
                        confirmScreenMode(context, selected);
                        return;
                    }
                    applyScreenMode(context, selected);
                })
                .setNegativeButton(UiText.choose("取消", "Cancel"), null)
                .show();
    }

    /**
     * Called from a dialog callback, so it checks again that the fragment is still attached before
     * building another dialog.
     */
    private void confirmScreenMode(Context context, ScreenModePolicy.Mode mode) {
        if (!isAdded() || getContext() == null) {
            return;
        }
        new DshaDialogBuilder(context)
                .setTitle(ScreenModeFeedback.confirmTitle(mode))
                .setMessage(ScreenModeFeedback.confirmMessage(mode))
                .setPositiveButton(ScreenModeFeedback.confirmAction(mode),
                        (dialog, which) -> applyScreenMode(context, mode))
                .setNegativeButton(UiText.choose("取消", "Cancel"), null)
                .show();
    }

    /**
     * Anything that needs the fragment is read here on the main thread: the application context
     * and the orientation ("landscape" or "portrait"). The worker only gets values that stay valid
     * if the page is closed.
     */
    private void applyScreenMode(Context context, ScreenModePolicy.Mode mode) {
        Context app = context.getApplicationContext();
        String orientation = getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE
                ? "landscape" : "portrait";
        // The busy flag and the "Switching…" text are set before dispatch, so a second tap while
        // the worker runs only shows a toast.
        screenModeBusy = true;
        if (screenModeStatus != null) {
            screenModeStatus.setText(UiText.choose("切换中…", "Switching…"));
        }
        screenModeExecutor.execute(() -> {
            // A null result means the switch threw; see requestScreenMode.
            SwitchOutcome result = screenModeSwitch.request(app, mode, orientation);
            // The result goes back to the main thread. The busy flag is cleared and the pill
            // redrawn even if the fragment has detached; only the feedback step needs a context.
            main.post(() -> {
                screenModeBusy = false;
                refreshScreenMode();
                if (getContext() == null) {
                    return;
                }
                // The feedback compares the requested mode with the mode that was actually
                // reached. A null result is passed on as a null outcome with an empty code.
                ScreenModePolicy.Mode landed = ScreenMode.current(app);
                ScreenModeFeedback.Result feedback = ScreenModeFeedback.result(mode, landed,
                        result == null ? null : result.outcome,
                        result == null ? "" : result.code);
                if (screenModeStatus != null) {
                    // Overwrites the plain mode name just set by refreshScreenMode with the
                    // result-specific status.
                    screenModeStatus.setText(feedback.status);
                }
                if (!feedback.toast.isEmpty()) {
                    toast(feedback.toast);
                }
            });
        });
    }

    @FunctionalInterface
    interface ScreenModeSwitch {
        SwitchOutcome request(Context context, ScreenModePolicy.Mode mode, String orientation);
    }

    /**
     * Pairs the switch outcome with its code. A null code is normalized to an empty string here,
     * so readers never need to check it for null.
     */
    static final class SwitchOutcome {
        final ScreenModePolicy.Switch outcome;
        final String code;

        SwitchOutcome(ScreenModePolicy.Switch outcome, String code) {
            this.outcome = outcome;
            this.code = code == null ? "" : code;
        }
    }

    /**
     * Default implementation of screenModeSwitch. It turns any RuntimeException from
     * ScreenMode.request into null, so the worker thread never dies with an exception and
     * applyScreenMode always posts a result.
     */
    private static SwitchOutcome requestScreenMode(Context context,
            ScreenModePolicy.Mode mode, String orientation) {
        try {
            ScreenMode.Result result = ScreenMode.request(context, mode, orientation);
            return new SwitchOutcome(result.outcome, result.code);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Screen action controls: the pause switch, the confirmation segment, the
     * app rules row, the sensitive screen row and the revoke button.
     */
    private void addScreenPolicyControls(Context context, View root) {
        // Wires the existing pause switch, policy label and revoke button, and builds the segment
        // and two summary rows in code. The segment must exist before the final
        // refreshScreenPolicy, because that method returns while screenModeButtons is null.
        screenPause = root.findViewById(R.id.screen_pause);
        screenPause.setText(UiText.choose("暂停助手屏幕操作", "Pause assistant screen actions"));
        // Writes the pause state straight to HttpShellService, except while refreshScreenPolicy is
        // setting the switch from that same state.
        screenPause.setOnCheckedChangeListener((button, paused) -> {
            if (updating) {
                return;
            }
            HttpShellService.setScreenPaused(context, paused);
            refreshScreenPolicy();
        });
        ((TextView) root.findViewById(R.id.screen_policy_label))
                .setText(UiText.choose("确认方式", "Confirmation"));
        screenPolicyStatus = root.findViewById(R.id.screen_policy_status);
        android.widget.LinearLayout cards = root.findViewById(R.id.screen_policy_cards);
        screenGlobalBanner = root.findViewById(R.id.screen_policy_global);
        String[] modeLabels = {
                UiText.choose("全部手动", "Ask always"),
                UiText.choose("按应用", "By app"),
                UiText.choose("全部允许", "Allow all")};
        String[] descriptions = new String[SCREEN_MODES.length];
        for (int i = 0; i < SCREEN_MODES.length; i++) {
            // Each button's description joins its label and explanation, for example "Ask always,
            // Ask before every observation and action".
            descriptions[i] = UiText.format("%s, %s", modeLabels[i], screenModeDescription(i));
        }
        screenSegment = new RadioGroup(context);
        screenSegment.setContentDescription(UiText.choose("确认方式", "Confirmation"));
        screenSegment.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        screenSegment.setBackgroundResource(R.drawable.bg_plugin_segment_track);
        screenSegment.setPadding(dp(3), dp(3), dp(3), dp(3));
        // Index i of modeLabels, descriptions and tones all describe SCREEN_MODES[i]. The callback
        // maps the tapped index back through that array.
        screenModeButtons = GrantsUi.buildSegment(context, screenSegment, modeLabels, descriptions,
                new int[]{screenTone(0), screenTone(1), screenTone(2)},
                index -> pickScreenMode(SCREEN_MODES[index]));
        cards.addView(screenSegment, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        // Opens the per-app rule list. refreshScreenPolicy shows it only in CUSTOM mode and sets
        // its text.
        screenRulesRow = new TextView(context);
        screenRulesRow.setTextSize(13);
        screenRulesRow.setTextColor(context.getColor(R.color.shell_accent));
        screenRulesRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        screenRulesRow.setMinHeight(dp(40));
        screenRulesRow.setPadding(dp(4), 0, dp(8), 0);
        screenRulesRow.setBackgroundResource(R.drawable.bg_action_plain);
        screenRulesRow.setOnClickListener(v -> showScreenRules());
        cards.addView(screenRulesRow, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        // Opens the sensitive screen dialog. Its text is the summary built by
        // refreshSensitivePolicy.
        sensitivePolicyRow = new TextView(context);
        sensitivePolicyRow.setTextSize(13);
        sensitivePolicyRow.setTextColor(context.getColor(R.color.shell_accent));
        sensitivePolicyRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        sensitivePolicyRow.setMinHeight(dp(40));
        sensitivePolicyRow.setPadding(dp(4), 0, dp(8), 0);
        sensitivePolicyRow.setBackgroundResource(R.drawable.bg_action_plain);
        sensitivePolicyRow.setContentDescription(
                UiText.choose("敏感界面处理方式", "Sensitive screen handling"));
        sensitivePolicyRow.setOnClickListener(v -> showSensitiveScreenPolicy());
        cards.addView(sensitivePolicyRow, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        Button revoke = root.findViewById(R.id.screen_revoke);
        revoke.setText(UiText.choose("撤销预授权", "Revoke"));
        revoke.setContentDescription(UiText.choose("暂停并撤销全部预授权", "Pause and revoke all preauthorizations"));
        revoke.setOnClickListener(v -> confirmScreenRevoke());
        refreshScreenPolicy();
    }

    /**
     * Index-based: 0 is ask always, 1 is chosen apps, and any other value gets the allow-all text.
     */
    private static String screenModeDescription(int value) {
        return value == 0
                ? UiText.choose("每次读屏和操作前都询问你", "Ask before every observation and action")
                : value == 1
                ? UiText.choose("指定应用免确认，其他应用仍询问", "Chosen apps skip confirmation; others still ask")
                : UiText.choose("所有应用免确认，但敏感界面仍按「敏感界面交接」处理",
                "No confirmation for any app, but sensitive screens still follow sensitive screen handling");
    }

    /**
     * Only index 0 and index 2 carry a badge. For index 1 the empty string tells
     * refreshScreenPolicy to leave the summary without a suffix.
     */
    private static String screenModeBadge(int value) {
        return value == 0 ? UiText.choose("推荐", "Recommended")
                : value == 2 ? UiText.choose("高风险", "High risk") : "";
    }

    /**
     * Reads the stored mode before anything changes. refreshScreenPolicy then puts the segment
     * back to that stored mode, so a tap on "Allow all" stays unselected until its confirmation is
     * accepted and saved.
     */
    private void pickScreenMode(ScreenConfirmationPolicy.Mode mode) {
        if (!isAdded()) {
            return;
        }
        DeviceGrants grants = new DeviceGrants(requireContext());
        ScreenConfirmationPolicy.Mode previous = grants.screenPolicy().mode;
        refreshScreenPolicy();
        // Re-tapping the stored mode does nothing.
        if (previous == mode) {
            return;
        }
        // Only ALLOW_ALL goes through the red confirmation; the other modes are saved at once.
        if (mode == ScreenConfirmationPolicy.Mode.ALLOW_ALL) {
            confirmScreenAllowAll();
        } else {
            saveScreenMode(mode);
        }
    }

    /**
     * Colour for segment index: 0 good, 2 warning, and anything else the accent colour.
     */
    private static int screenTone(int value) {
        return value == 0 ? R.color.shell_good
                : value == 2 ? R.color.shell_warn : R.color.shell_accent;
    }

    private void saveScreenMode(ScreenConfirmationPolicy.Mode mode) {
        if (!isAdded()) {
            return;
        }
        DeviceGrants grants = new DeviceGrants(requireContext());
        // Changes only the mode and passes the stored rules back unchanged, so switching away from
        // CUSTOM and back keeps the app rules.
        if (!grants.setScreenPolicy(mode, grants.screenPolicy().rules)) {
            toast(UiText.text("授权保存失败，请重试"));
        }
        // This step and the refresh below run even when saving failed, so the page always redraws
        // from what is actually stored.
        if (mode == ScreenConfirmationPolicy.Mode.ALLOW_ALL) {
            // Expand the policy detail so its consequence is visible.
            if (accordion == null) {
                // Before the accordion exists, the expanded flag is written straight into the
                // disclosure memory that the accordion will later wrap.
                disclosure.setExpanded("screen-policy", true);
            } else {
                accordion.open("screen-policy");
            }
        }
        refreshScreenPolicy();
    }

    /**
     * Destructive confirmation: a red title, a red warning inset that states the
     * consequence, optional fine print, and the confirming button tinted red.
     */
    private void showRedConfirm(String title, String message, String detail,
                                String positive, Runnable then) {
        // Builds the dialog body: a coloured title span, a bold warning inset with a tinted
        // warning icon, and optional fine print when detail is not null. All of it sits in a
        // scroll view so long text fits small screens.
        Context context = requireContext();
        int bad = context.getColor(R.color.shell_bad);
        android.text.SpannableString decision = new android.text.SpannableString(title);
        decision.setSpan(new android.text.style.ForegroundColorSpan(bad),
                0, decision.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView warning = new TextView(context);
        warning.setBackgroundResource(R.drawable.bg_root_policy_warning);
        warning.setTextColor(bad);
        warning.setTextSize(14);
        warning.setTypeface(warning.getTypeface(), android.graphics.Typeface.BOLD);
        warning.setLineSpacing(dp(3), 1f);
        warning.setPadding(dp(14), dp(12), dp(14), dp(12));
        warning.setCompoundDrawablesRelativeWithIntrinsicBounds(
                R.drawable.ic_section_warning, 0, 0, 0);
        warning.setCompoundDrawablePadding(dp(10));
        warning.setCompoundDrawableTintList(android.content.res.ColorStateList.valueOf(bad));
        warning.setText(message);
        android.widget.LinearLayout content = new android.widget.LinearLayout(context);
        content.setOrientation(android.widget.LinearLayout.VERTICAL);
        content.setPadding(dp(24), dp(8), dp(24), 0);
        content.addView(warning, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        if (detail != null) {
            TextView fineprint = new TextView(context);
            fineprint.setTextSize(12);
            fineprint.setTextColor(context.getColor(R.color.shell_text_secondary));
            fineprint.setText(detail);
            android.widget.LinearLayout.LayoutParams params =
                    new android.widget.LinearLayout.LayoutParams(
                            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(10);
            content.addView(fineprint, params);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(content);
        AlertDialog dialog = new DshaDialogBuilder(context)
                .setTitle(decision)
                .setView(scroll)
                // Cancel sits in the positive slot; the destructive action is the negative button.
                .setPositiveButton(UiText.text("取消"), null)
                .setNegativeButton(positive, (d, which) -> {
                    if (isAdded()) {
                        // The action runs only if the fragment is still attached when the button
                        // is pressed.
                        then.run();
                    }
                })
                .create();
        // Touching outside does not dismiss.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // The button exists only after show(), so it is tinted afterwards; the null check covers a
        // dialog without that button.
        android.widget.Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (negative != null) {
            negative.setTextColor(bad);
        }
    }

    /**
     * Only accepting the red dialog saves ALLOW_ALL; cancelling leaves the stored mode and the
     * segment as they were.
     */
    private void confirmScreenAllowAll() {
        showRedConfirm(
                UiText.choose("全部允许屏幕操作？", "Allow all screen actions?"),
                UiText.choose(
                        "助手将可在绝大多数应用里读屏、点击和输入且不再询问；敏感界面（密码、验证码、支付、系统安全）仍按「敏感界面交接」处理，密码文本读写始终阻断。",
                        "The assistant can observe, tap and type in most apps without asking; sensitive "
                                + "screens (passwords, one-time codes, payments, system security) still follow "
                                + "sensitive screen handling, and password text read/write stays blocked."),
                UiText.choose(
                        "可随时改回全部手动，或用暂停开关立即停止。",
                        "You can switch back to confirming every action, or pause at any time."),
                UiText.choose("仍要全部允许", "Allow all anyway"),
                () -> saveScreenMode(ScreenConfirmationPolicy.Mode.ALLOW_ALL));
    }

    /**
     * The context is captured when the dialog opens and reused by the action.
     */
    private void confirmScreenRevoke() {
        Context context = requireContext();
        showRedConfirm(
                UiText.choose("暂停并撤销全部预授权？", "Pause and revoke all preauthorizations?"),
                UiText.choose(
                        "立即暂停助手屏幕操作，确认方式改回全部手动，清空已保存的应用规则，敏感界面恢复默认询问。",
                        "Screen actions pause now, confirmation returns to every action, saved app rules are "
                                + "cleared, and sensitive screens return to asking."),
                UiText.choose(
                        "无障碍等系统权限不受影响；之后可关闭暂停开关继续。",
                        "Accessibility and other Android permissions are unaffected. Turn off the pause switch "
                                + "to continue later."),
                UiText.choose("撤销", "Revoke"),
                () -> {
                    // && short-circuits: the sensitive policy is reset only if saving MANUAL with
                    // an empty rule map succeeded. The result shown in the toast is true only when
                    // both writes succeed.
                    DeviceGrants grants = new DeviceGrants(context);
                    boolean screen = grants.setScreenPolicy(
                            ScreenConfirmationPolicy.Mode.MANUAL, Collections.emptyMap())
                            && new DeviceGrants(context).resetSensitiveScreenPolicy();
                    // Pausing and revoking the grant happen whether or not the policy writes
                    // succeeded.
                    HttpShellService.setScreenPaused(context, true);
                    HttpShellService.revokeScreenGrant(context);
                    refreshScreenPolicy();
                    toast(screen
                            ? UiText.choose(
                            "已暂停屏幕操作并撤销预授权；可点恢复后继续",
                            "Screen actions are paused and preauthorizations revoked. Use Resume to continue")
                            : UiText.text("授权保存失败，请重试"));
                });
    }

    /**
     * Redraws the confirmation controls from DeviceGrants: segment selection, dimming, rules row,
     * summary, disclosure card, pause switch, accessibility status and the sensitive summary.
     */
    private void refreshScreenPolicy() {
        if (screenModeButtons == null || !isAdded()) {
            return;
        }
        Context context = requireContext();
        DeviceGrants grants = new DeviceGrants(context);
        ScreenConfirmationPolicy policy = grants.screenPolicy();
        boolean globalOn = grants.consentPolicy().globalAllow();
        updating = true;
        int active = 0;
        // active keeps the index of the matching button, and stays 0 when none matches.
        for (int i = 0; i < screenModeButtons.length; i++) {
            boolean checked = SCREEN_MODES[i] == policy.mode;
            if (checked) {
                active = i;
            }
            screenModeButtons[i].setChecked(checked);
        }
        updating = false;
        // When global allow is on, the segment is dimmed to 0.55 alpha and its summary is replaced
        // by a notice, but it stays enabled.
        screenSegment.setAlpha(globalOn ? 0.55f : 1f);
        boolean custom = policy.mode == ScreenConfirmationPolicy.Mode.CUSTOM;
        screenRulesRow.setVisibility(custom ? View.VISIBLE : View.GONE);
        // With rules stored the row shows their count, for example three rules give "已配置 3 个应用 ›";
        // with none it invites the user to add apps.
        screenRulesRow.setText(policy.rules.isEmpty()
                ? UiText.choose("添加免确认的应用 ›", "Add apps that skip confirmation ›")
                : UiText.format("已配置 %s 个应用 ›", String.valueOf(policy.rules.size())));
        String badge = screenModeBadge(active);
        // Description plus badge: for index 0 that is "Ask before every observation and action ·
        // Recommended", and for index 1 the description alone.
        String summary = badge.isEmpty() ? screenModeDescription(active)
                : UiText.format("%s · %s", screenModeDescription(active), badge);
        if (globalOn) {
            summary = UiText.choose("全局权限开启中，以下规则暂不生效", "Global permission is on; these rules are paused");
        }
        boolean allowAll = policy.mode == ScreenConfirmationPolicy.Mode.ALLOW_ALL;
        screenPolicyModel.key = "screen-policy";
        screenPolicyModel.detail = UiText.choose(
                "仅设置 DSHA 的屏幕确认；不会授予系统权限。全部允许只省普通确认，敏感界面仍按「敏感界面交接」"
                        + "询问或交接，密码文本读写始终阻断。自定义中未配置的应用仍询问。规则保存在本机，"
                        + "不随备份迁移。",
                "These rules only control DSHA confirmations and do not grant system permissions. Allow "
                        + "all skips ordinary confirmations only; sensitive screens still ask or hand off, "
                        + "and password text read/write stays blocked. Unconfigured apps still ask in "
                        + "custom mode. Rules stay on this device and are excluded from backups.");
        // The consequence line and the default-expanded state are both present only in ALLOW_ALL.
        screenPolicyModel.consequence = allowAll
                ? UiText.choose("敏感界面仍按「敏感界面交接」处理，密码文本读写保持阻断",
                "Sensitive screens still follow sensitive screen handling and password text stays blocked") : null;
        screenPolicyModel.consequenceTone = allowAll ? R.color.shell_warn : R.color.shell_text_muted;
        screenPolicyModel.defaultExpanded = allowAll;
        screenPolicyStatus.setText(summary);
        // Without an accordion the card binds to the plain disclosure memory with no toggle hook.
        // With one, toggles go through the accordion, and this method is registered to redraw the
        // card after a toggle.
        if (accordion == null) {
            DisclosureCard.bind(screenPolicyStatus, screenPolicyModel, disclosure, null);
        } else {
            DisclosureCard.bind(screenPolicyStatus, screenPolicyModel, accordion.state(),
                    () -> accordion.onToggle("screen-policy"));
            accordion.register("screen-policy", this::refreshScreenPolicy);
        }
        screenPolicyStatus.setTextColor(context.getColor(
                globalOn ? R.color.shell_warn : R.color.shell_text_muted));
        // Syncs the pause switch from the service. updating keeps its listener from calling
        // setScreenPaused with the same value.
        updating = true;
        screenPause.setChecked(HttpShellService.screenPaused());
        updating = false;
        View root = getView();
        if (root != null) {
            // Skipped while getView() is still null inside onCreateView; onResume performs it.
            refreshA11yStatus(root.findViewById(R.id.config_a11y_status));
        }
        refreshSensitivePolicy();
    }

    private String screenRuleLabel(ScreenConfirmationPolicy.Rule rule) {
        // Any value other than ALLOW, including null, is labelled Ask.
        return rule == ScreenConfirmationPolicy.Rule.ALLOW
                ? UiText.choose("允许", "Allow") : UiText.choose("询问", "Ask");
    }

    /**
     * Builds the one-line sensitive summary. Categories left on ASK are not named. The parts are
     * in this order: categories that are off, categories that hand off, the forced hand-off app
     * count, then the skip hand-off app count.
     */
    private void refreshSensitivePolicy() {
        if (sensitivePolicyRow == null || !isAdded()) {
            return;
        }
        Context context = requireContext();
        SensitiveScreenPolicy policy = new DeviceGrants(context).sensitiveScreenPolicy();
        List<String> handoffNames = new ArrayList<>();
        List<String> offNames = new ArrayList<>();
        for (SensitiveScreenPolicy.Category category : SensitiveScreenPolicy.Category.values()) {
            if (policy.mode(category) == SensitiveScreenPolicy.Mode.HANDOFF) {
                handoffNames.add(sensitiveCategoryName(category));
            } else if (policy.mode(category) == SensitiveScreenPolicy.Mode.OFF) {
                offNames.add(sensitiveCategoryName(category));
            }
        }
        List<String> parts = new ArrayList<>();
        if (!offNames.isEmpty()) {
            parts.add(UiText.format(UiText.choose("%s 不启用", "%s off"),
                    String.join(UiText.choose("、", ", "), offNames)));
        }
        if (!handoffNames.isEmpty()) {
            parts.add(UiText.format(UiText.choose("%s 交接", "%s hand off"),
                    String.join(UiText.choose("、", ", "), handoffNames)));
        }
        if (!policy.handoffApps().isEmpty()) {
            parts.add(UiText.format(UiText.choose("强制交接 %s 个应用", "%s apps always hand off"),
                    String.valueOf(policy.handoffApps().size())));
        }
        if (!policy.trustApps().isEmpty()) {
            parts.add(UiText.format(UiText.choose("免交接 %s 个应用", "%s apps skip hand off"),
                    String.valueOf(policy.trustApps().size())));
        }
        // For example, PASSWORD on hand off, OTP off and two skip apps give "Sensitive screens:
        // one-time code off · password hand off · 2 apps skip hand off ›". With no parts the
        // default-ask text is shown.
        String summary = parts.isEmpty()
                ? UiText.choose("敏感界面默认询问 · 密码文本读写阻断 ›", "Sensitive screens ask by default · password text blocked ›")
                : UiText.format(UiText.choose("敏感界面：%s ›", "Sensitive screens: %s ›"),
                String.join(UiText.choose(" · ", " · "), parts));
        sensitivePolicyRow.setText(summary);
    }

    /**
     * Any category not listed here is labelled "unverified".
     */
    private static String sensitiveCategoryName(SensitiveScreenPolicy.Category category) {
        switch (category) {
            case PASSWORD:
                return UiText.choose("密码", "password");
            case OTP:
                return UiText.choose("验证码", "one-time code");
            case PAYMENT:
                return UiText.choose("支付", "payment");
            case SYSTEM_SECURITY:
                return UiText.choose("系统安全", "system security");
            default:
                return UiText.choose("无法识别", "unverified");
        }
    }

    /**
     * ASK and any unlisted mode are shown as Ask.
     */
    private static String sensitiveModeName(SensitiveScreenPolicy.Mode mode) {
        switch (mode) {
            case HANDOFF:
                return UiText.choose("交接", "Hand off");
            case OFF:
                return UiText.choose("不启用", "Off");
            case ASK:
            default:
                return UiText.choose("询问", "Ask");
        }
    }

    /**
     * Shows one row per category plus the two app-list rows. Each row dismisses this dialog before
     * opening its own dialog, which saves and refreshes the page summary itself; this panel is not
     * reopened afterwards.
     */
    private void showSensitiveScreenPolicy() {
        if (!isAdded()) {
            return;
        }
        Context context = requireContext();
        boolean globalOn = new DeviceGrants(context).consentPolicy().globalAllow();
        SensitiveScreenPolicy policy = new DeviceGrants(context).sensitiveScreenPolicy();
        // Rows are built before the dialog, so they reach it through this holder, which is filled
        // when show() returns.
        AlertDialog[] holder = new AlertDialog[1];
        android.widget.LinearLayout content = new android.widget.LinearLayout(context);
        content.setOrientation(android.widget.LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(4), dp(20), 0);
        TextView intro = new TextView(context);
        intro.setTextSize(12);
        intro.setTextColor(context.getColor(R.color.shell_text_secondary));
        intro.setPadding(0, 0, 0, dp(8));
        intro.setText(UiText.choose(
                "敏感界面默认先询问。设为「交接」会暂停助手，由你本人在手机上完成；恢复后助手必须重新观察，"
                        + "不会重放上一动作。设为「不启用」只关闭整屏分档，回到普通确认策略，密码文本读写仍始终阻断；"
                        + "全部允许也不能解除。",
                "Sensitive screens ask before each action by default. Hand off pauses the assistant "
                        + "so you can act on the phone yourself; after resuming, the assistant must observe "
                        + "again and never replays the previous action. Off only disables tiered "
                        + "sensitive-screen handling and returns to ordinary confirmations; password text "
                        + "read/write stays blocked, even with Allow all."));
        content.addView(intro, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        for (SensitiveScreenPolicy.Category category : SensitiveScreenPolicy.Category.values()) {
            TextView row = sensitiveDialogRow(context,
                    sensitiveCategoryName(category), sensitiveModeName(policy.mode(category)));
            row.setOnClickListener(v -> {
                AlertDialog current = holder[0];
                if (current != null) {
                    current.dismiss();
                }
                chooseSensitiveMode(category);
            });
            content.addView(row, new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        TextView handoffRow = sensitiveDialogRow(context,
                UiText.choose("强制交接的应用", "Always hand off"),
                UiText.format(UiText.choose("%s 个 ›", "%s ›"), String.valueOf(policy.handoffApps().size())));
        handoffRow.setOnClickListener(v -> {
            AlertDialog current = holder[0];
            if (current != null) {
                current.dismiss();
            }
            showSensitiveAppList(true);
        });
        content.addView(handoffRow, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView trustRow = sensitiveDialogRow(context,
                UiText.choose("免交接的应用", "Skip hand off"),
                UiText.format(UiText.choose("%s 个 ›", "%s ›"), String.valueOf(policy.trustApps().size())));
        trustRow.setOnClickListener(v -> {
            AlertDialog current = holder[0];
            if (current != null) {
                current.dismiss();
            }
            showSensitiveAppList(false);
        });
        content.addView(trustRow, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        // Only added while global allow is on, to say that it does not override this policy.
        if (globalOn) {
            TextView warning = new TextView(context);
            warning.setTextSize(12);
            warning.setTextColor(context.getColor(R.color.shell_warn));
            warning.setPadding(0, dp(8), 0, 0);
            warning.setText(UiText.choose(
                    "全局权限开启中：「全部允许」不会关闭这里的敏感界面确认，也不会解除密码文本阻断。",
                    "Global permission is on: Allow all does not disable these sensitive-screen "
                            + "confirmations or password text blocking."));
            content.addView(warning, new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        ScrollView scroll = new ScrollView(context);
        // Lets the content fill the dialog's height when it is shorter than the scroll area.
        scroll.setFillViewport(true);
        scroll.addView(content);
        holder[0] = new DshaDialogBuilder(context)
                .setTitle(UiText.choose("敏感界面交接", "Sensitive screen handling"))
                .setView(scroll)
                .setNegativeButton(UiText.choose("关闭", "Close"), null)
                .show();
    }

    /** A single row opening one sensitive-screen decision from the detail panel. */
    private TextView sensitiveDialogRow(Context context, String name, String state) {
        // Shows "name: state ›". Clickable, focusable and at least 48dp tall, so it can be reached
        // and tapped like a button.
        TextView row = new TextView(context);
        row.setText(UiText.format(UiText.choose("%s：%s ›", "%s: %s ›"), name, state));
        row.setTextSize(15);
        row.setTextColor(context.getColor(R.color.shell_text));
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setMinHeight(dp(48));
        row.setPadding(dp(4), dp(6), dp(4), dp(6));
        row.setBackgroundResource(R.drawable.bg_action_plain);
        row.setClickable(true);
        row.setFocusable(true);
        return row;
    }

    /**
     * Offers the three modes with ASK, HANDOFF, OFF at indices 0 to 2, preselecting the stored
     * mode or index 0 when it does not match.
     */
    private void chooseSensitiveMode(SensitiveScreenPolicy.Category category) {
        if (!isAdded()) {
            return;
        }
        Context context = requireContext();
        SensitiveScreenPolicy.Mode[] modes = {
                SensitiveScreenPolicy.Mode.ASK,
                SensitiveScreenPolicy.Mode.HANDOFF,
                SensitiveScreenPolicy.Mode.OFF};
        SensitiveScreenPolicy.Mode current =
                new DeviceGrants(context).sensitiveScreenPolicy().mode(category);
        int selected = 0;
        for (int i = 0; i < modes.length; i++) {
            if (modes[i] == current) {
                selected = i;
            }
        }
        CharSequence[] labels = {
                UiText.choose("询问\n每次动作前确认", "Ask\nConfirm before each action"),
                UiText.choose("交接\n暂停助手，由你本人操作", "Hand off\nPause the assistant and act yourself"),
                UiText.choose("不启用\n只关闭整屏分档，密码文本仍阻断",
                        "Off\nDisable tiered handling only; password text stays blocked")};
        new DshaDialogBuilder(context)
                .setTitle(UiText.format(UiText.choose("%s处理方式", "%s handling"),
                        sensitiveCategoryName(category)))
                .setSingleChoiceItems(labels, selected, (dialog, which) -> {
                    dialog.dismiss();
                    // The choice may come after the page has gone away, so attachment is checked
                    // again and a fresh context is taken before saving.
                    if (!isAdded()) {
                        return;
                    }
                    Context live = requireContext();
                    boolean saved = new DeviceGrants(live).setSensitiveScreenMode(
                            category, modes[which]);
                    if (!saved) {
                        toast(UiText.choose("策略保存失败，请重试", "Could not save the policy; try again"));
                    }
                    // Redraws the summary whether or not the save succeeded, so it shows what is
                    // stored.
                    refreshSensitivePolicy();
                })
                .setNegativeButton(UiText.choose("取消", "Cancel"), null)
                .show();
    }

    /**
     * Lists the forced hand-off apps when handoff is true, otherwise the skip hand-off apps.
     * Tapping a row removes that app.
     */
    private void showSensitiveAppList(boolean handoff) {
        if (!isAdded()) {
            return;
        }
        Context context = requireContext();
        SensitiveScreenPolicy policy = new DeviceGrants(context).sensitiveScreenPolicy();
        Set<String> source = handoff ? policy.handoffApps() : policy.trustApps();
        AlertDialog[] holder = new AlertDialog[1];
        android.widget.LinearLayout content = new android.widget.LinearLayout(context);
        content.setOrientation(android.widget.LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(4), dp(20), dp(4));
        if (source.isEmpty()) {
            TextView empty = new TextView(context);
            empty.setTextSize(13);
            empty.setTextColor(context.getColor(R.color.shell_text_secondary));
            empty.setPadding(0, dp(8), 0, dp(8));
            empty.setText(UiText.choose(
                    "尚未添加应用；这里只改变敏感界面的处理方式，不授予任何权限。",
                    "No apps yet. This only changes how sensitive screens are handled; it grants no permission."));
            content.addView(empty);
        }
        for (String packageName : source) {
            View row = ScreenAppPicker.row(context,
                    ScreenAppPicker.describe(context, packageName),
                    UiText.choose("移出", "Remove"), this::dp);
            // Re-reads the stored policy at tap time rather than using the snapshot above. Both
            // sets are copied because setSensitiveScreenApps replaces both lists together.
            row.setOnClickListener(v -> {
                DeviceGrants grants = new DeviceGrants(context);
                SensitiveScreenPolicy current = grants.sensitiveScreenPolicy();
                LinkedHashSet<String> trust = new LinkedHashSet<>(current.trustApps());
                LinkedHashSet<String> handoffApps = new LinkedHashSet<>(current.handoffApps());
                if (handoff) {
                    handoffApps.remove(packageName);
                } else {
                    trust.remove(packageName);
                }
                if (!grants.setSensitiveScreenApps(trust, handoffApps)) {
                    toast(UiText.choose("应用名单保存失败，请重试", "Could not save the app list; try again"));
                }
                AlertDialog dialog = holder[0];
                if (dialog != null) {
                    dialog.dismiss();
                }
                refreshSensitivePolicy();
            });
            content.addView(row, new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(content);
        // Gives the list a fixed height of 45% of the display height, for example 1080px on a
        // 2400px-tall screen, even when the list is short.
        int maxHeight = Math.round(getResources().getDisplayMetrics().heightPixels * 0.45f);
        android.widget.FrameLayout frame = new android.widget.FrameLayout(context);
        frame.addView(scroll, new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT, maxHeight));
        holder[0] = new DshaDialogBuilder(context)
                .setTitle(handoff
                        ? UiText.choose("强制交接的应用", "Apps that always hand off")
                        : UiText.choose("免交接的应用", "Apps that skip hand off"))
                .setView(frame)
                .setNegativeButton(UiText.choose("添加应用", "Add app"),
                        (dialog, which) -> pickSensitiveApp(handoff))
                .setPositiveButton(UiText.choose("关闭", "Close"), null)
                .show();
    }

    private void pickSensitiveApp(boolean handoff) {
        if (!isAdded()) {
            return;
        }
        // Marks packages already in the target list as "Added" in the picker. The picker calls
        // back with a chosen package or asks for manual entry.
        SensitiveScreenPolicy policy = new DeviceGrants(requireContext()).sensitiveScreenPolicy();
        Map<String, String> marks = new HashMap<>();
        for (String packageName : handoff ? policy.handoffApps() : policy.trustApps()) {
            marks.put(packageName, UiText.choose("已添加", "Added"));
        }
        ScreenAppPicker.show(requireContext(), marks,
                packageName -> addSensitiveApp(handoff, packageName),
                () -> manualSensitiveApp(handoff));
    }

    private void addSensitiveApp(boolean handoff, String packageName) {
        // Ignores null or empty names, so a cancelled or blank pick changes nothing.
        if (!isAdded() || packageName == null || packageName.isEmpty()) {
            return;
        }
        Context context = requireContext();
        SensitiveScreenPolicy policy = new DeviceGrants(context).sensitiveScreenPolicy();
        // Insertion-ordered copies, so existing entries keep their order and adding a package that
        // is already present changes nothing.
        LinkedHashSet<String> trust = new LinkedHashSet<>(policy.trustApps());
        LinkedHashSet<String> handoffApps = new LinkedHashSet<>(policy.handoffApps());
        if (handoff) {
            // A package is kept in only one of the two lists.
            trust.remove(packageName);
            handoffApps.add(packageName);
        } else {
            handoffApps.remove(packageName);
            trust.add(packageName);
        }
        if (!new DeviceGrants(context).setSensitiveScreenApps(trust, handoffApps)) {
            toast(UiText.choose("应用名单保存失败，请重试", "Could not save the app list; try again"));
        }
        refreshSensitivePolicy();
    }

    private void manualSensitiveApp(boolean handoff) {
        if (!isAdded()) {
            return;
        }
        Context context = requireContext();
        androidx.appcompat.widget.AppCompatEditText input =
                new androidx.appcompat.widget.AppCompatEditText(context);
        input.setSingleLine(true);
        input.setHint(UiText.choose("精确应用包名", "Exact app package name"));
        new DshaDialogBuilder(context)
                .setTitle(UiText.choose("输入包名", "Enter package name"))
                .setView(input)
                .setPositiveButton(UiText.choose("保存", "Save"), (dialog, which) -> {
                    // The name is trimmed, then checked with
                    // ScreenConfirmationPolicy.validPackage. On failure only a toast is shown and
                    // nothing is stored.
                    String name = input.getText().toString().trim();
                    if (!ScreenConfirmationPolicy.validPackage(name)) {
                        toast(UiText.choose("应用包名无效，未保存", "Invalid package name; not saved"));
                        return;
                    }
                    addSensitiveApp(handoff, name);
                })
                .setNegativeButton(UiText.choose("取消", "Cancel"), null)
                .show();
    }

    /**
     * Lists every stored per-app rule with its Allow/Ask label. "Add app" opens the picker. Rows
     * open the editor with newRule false, so it offers removal.
     */
    private void showScreenRules() {
        Context context = requireContext();
        ScreenConfirmationPolicy policy = new DeviceGrants(context).screenPolicy();
        android.widget.LinearLayout content = new android.widget.LinearLayout(context);
        content.setOrientation(android.widget.LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(4), dp(20), dp(4));
        AlertDialog[] holder = new AlertDialog[1];
        if (policy.rules.isEmpty()) {
            TextView empty = new TextView(context);
            empty.setTextSize(13);
            empty.setTextColor(context.getColor(R.color.shell_text_secondary));
            empty.setPadding(0, dp(8), 0, dp(8));
            empty.setText(UiText.choose(
                    "暂无应用规则；其他应用仍会询问",
                    "No app rules yet. Added apps follow their rule; other apps still ask."));
            content.addView(empty);
        }
        for (Map.Entry<String, ScreenConfirmationPolicy.Rule> entry
                : policy.rules.entrySet()) {
            String packageName = entry.getKey();
            View row = ScreenAppPicker.row(context,
                    ScreenAppPicker.describe(context, packageName),
                    screenRuleLabel(entry.getValue()), this::dp);
            // Tapping a rule closes the list and opens its editor.
            row.setOnClickListener(v -> {
                AlertDialog current = holder[0];
                if (current != null) {
                    current.dismiss();
                }
                editScreenRule(packageName, false);
            });
            content.addView(row, new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(content);
        holder[0] = new DshaDialogBuilder(context)
                .setTitle(UiText.choose("应用确认规则", "App confirmation rules"))
                .setView(scroll)
                .setNegativeButton(UiText.choose("添加应用", "Add app"), (dialog, which) -> pickScreenApp())
                .setPositiveButton(UiText.text("知道了"), null)
                .show();
    }

    /**
     * Marks each app that already has a rule with its rule label. A picked package counts as new
     * only if it has no rule yet. Manual entry opens the editor with an empty name and newRule
     * true.
     */
    private void pickScreenApp() {
        if (!isAdded()) {
            return;
        }
        ScreenConfirmationPolicy policy = new DeviceGrants(requireContext()).screenPolicy();
        Map<String, String> marks = new HashMap<>();
        for (Map.Entry<String, ScreenConfirmationPolicy.Rule> entry
                : policy.rules.entrySet()) {
            marks.put(entry.getKey(), screenRuleLabel(entry.getValue()));
        }
        ScreenAppPicker.show(requireContext(), marks,
                packageName -> {
                    if (isAdded()) {
                        editScreenRule(packageName, !marks.containsKey(packageName));
                    }
                },
                () -> {
                    if (isAdded()) {
                        editScreenRule("", true);
                    }
                });
    }

    /**
     * With an empty name the editor shows an editable package field. Otherwise it shows a
     * read-only app row, but the hidden field still holds the name, and Save reads the package
     * from that field in both cases.
     */
    private void editScreenRule(String packageName, boolean newRule) {
        Context context = requireContext();
        android.widget.LinearLayout content = new android.widget.LinearLayout(context);
        content.setOrientation(android.widget.LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(4), dp(20), 0);
        androidx.appcompat.widget.AppCompatEditText input =
                new androidx.appcompat.widget.AppCompatEditText(context);
        input.setSingleLine(true);
        input.setHint(UiText.choose("精确应用包名", "Exact app package name"));
        input.setText(packageName);
        if (packageName.isEmpty()) {
            content.addView(input);
        } else {
            // A known package is shown as a read-only row instead of the input.
            View picked = ScreenAppPicker.row(context,
                    ScreenAppPicker.describe(context, packageName), null, this::dp);
            picked.setClickable(false);
            picked.setFocusable(false);
            picked.setBackground(null);
            content.addView(picked);
        }
        MaterialSwitch allow = new MaterialSwitch(context);
        allow.setText(UiText.choose(
                "允许该应用免确认（敏感界面仍按「敏感界面交接」处理）",
                "Allow this app without confirmation (sensitive screens still follow sensitive screen handling)"));
        // The allow switch starts on for new rules. For an existing rule it starts on only if the
        // stored rule is ALLOW.
        allow.setChecked(newRule || new DeviceGrants(context).screenPolicy().rules.get(packageName)
                == ScreenConfirmationPolicy.Rule.ALLOW);
        content.addView(allow);
        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        scroll.addView(content);
        MaterialAlertDialogBuilder builder = new DshaDialogBuilder(context)
                .setTitle(UiText.choose("编辑应用确认规则", "Edit app confirmation rules"))
                .setView(scroll)
                .setPositiveButton(UiText.text("保存"), (dialog, which) -> {
                    // Save re-reads the stored policy, copies its rules, puts the name with ALLOW
                    // or ASK, and keeps the current mode. Saving an existing package overwrites
                    // its rule.
                    String name = input.getText().toString().trim();
                    if (!ScreenConfirmationPolicy.validPackage(name)) {
                        toast(
                                UiText.choose("应用包名无效，规则未保存", "Invalid package name. Rule was not saved"));
                        return;
                    }
                    DeviceGrants grants = new DeviceGrants(context);
                    ScreenConfirmationPolicy next = grants.screenPolicy();
                    LinkedHashMap<String, ScreenConfirmationPolicy.Rule> rules =
                            new LinkedHashMap<>(next.rules);
                    rules.put(name, allow.isChecked()
                            ? ScreenConfirmationPolicy.Rule.ALLOW
                            : ScreenConfirmationPolicy.Rule.ASK);
                    if (!grants.setScreenPolicy(next.mode, rules)) {
                        toast(UiText.text("授权保存失败，请重试"));
                    }
                    refreshScreenPolicy();
                })
                .setNegativeButton(UiText.text("取消"), null);
        // Removal is offered only for an existing rule with a known package; it deletes that key
        // and keeps the mode.
        if (!newRule && !packageName.isEmpty()) {
            builder.setNeutralButton(UiText.choose("删除规则", "Remove rule"), (dialog, which) -> {
                DeviceGrants grants = new DeviceGrants(context);
                ScreenConfirmationPolicy next = grants.screenPolicy();
                LinkedHashMap<String, ScreenConfirmationPolicy.Rule> rules =
                        new LinkedHashMap<>(next.rules);
                rules.remove(packageName);
                if (!grants.setScreenPolicy(next.mode, rules)) {
                    toast(UiText.text("授权保存失败，请重试"));
                }
                refreshScreenPolicy();
            });
        }
        builder.show();
    }

    private void bindScreenLabelDisclosure(Context context, View root) {
        // Binds the help disclosure for the screen label under the "screen-help" key, passing the
        // accordion built just before this call.
        GrantsUi.bindLabelInfo(root.findViewById(R.id.grants_screen_label), "screen-help",
                UiText.choose("让助手读屏、点击和输入。先完成屏幕操作设置，再在对话中描述任务。",
                        "Let the assistant observe, tap and type. Set up screen control, then describe the task in a conversation."),
                false, accordion);
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key that onCreateView restores from.
        disclosure.save(outState, "disclosure");
    }

    @Override public void onResume() {
        // Runs after the view is attached, so it also does the steps the onCreateView refreshes
        // skip: the virtual verdict line and the accessibility status. It also picks up changes
        // made while the page was not visible.
        super.onResume();
        refreshScreenMode();
        refreshScreenPolicy();
        View root = getView();
        if (root != null) {
            refreshA11yStatus(root.findViewById(R.id.config_a11y_status));
            if (VirtualScreenManager.supported(requireContext())) {
                renderVirtualPreviewMode(requireContext(), root);
            }
        }
    }

    /**
     * Drops the view references so late callbacks, such as a posted mode-switch result, find null
     * and return. The accordion and disclosure memory stay for the next onCreateView.
     */
    @Override public void onDestroyView() {
        screenModeStatus = null;
        screenPolicyStatus = null;
        screenGlobalBanner = null;
        screenRulesRow = null;
        sensitivePolicyRow = null;
        screenPause = null;
        screenSegment = null;
        screenModeButtons = null;
        super.onDestroyView();
    }

    /**
     * Converts through GrantsUi using requireContext(), so it needs the fragment to be attached.
     */
    private int dp(int value) {
        return GrantsUi.dp(requireContext(), value);
    }

    private void toast(String message) {
        // Silently drops the message once the fragment is detached.
        if (getContext() != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Derives the state from the service's enabled string ("YES", "NO" or other) and its live
     * connection. The service counts as bound only when enabled is "YES" and it is connected.
     */
    private void refreshA11yStatus(TextView status) {
        if (status == null || !isAdded()) {
            return;
        }
        String enabled = DshaAccessibilityService.enabledState(requireContext());
        boolean bound = "YES".equals(enabled) && DshaAccessibilityService.connected();
        boolean paused = HttpShellService.screenPaused();
        // Pause only shows while bound. A paused but unbound service falls through to the enabled
        // or not-enabled text.
        if (bound && paused) {
            status.setText(UiText.choose("已暂停：助手不能读屏和操作",
                    "Paused: the assistant cannot observe or act for now"));
        } else if ("YES".equals(enabled)) {
            status.setText(bound
                    ? UiText.choose("已连接", "Connected. Computer Use is available in conversations.")
                    : UiText.choose("等待连接", "Enabled, waiting for the system to connect. Try toggling the service."));
        } else if ("NO".equals(enabled)) {
            status.setText(UiText.choose("未开启", "Not set up"));
        } else {
            status.setText(UiText.choose("尚未连接", "Not connected"));
        }
        // Colour: bound and active uses accent, bound and paused uses warning, enabled but not
        // connected uses muted, and everything else uses the error colour.
        status.setTextColor(requireContext().getColor(bound && !paused ? R.color.shell_accent
                : bound ? R.color.shell_warn
                : "YES".equals(enabled) ? R.color.shell_text_muted : R.color.shell_bad));
        View root = getView();
        // Exactly one setup button shows: first-time setup while not bound, "set up again" once
        // bound.
        if (root != null) {
            root.findViewById(R.id.computer_use_accessibility)
                    .setVisibility(bound ? View.GONE : View.VISIBLE);
            root.findViewById(R.id.screen_resetup)
                    .setVisibility(bound ? View.VISIBLE : View.GONE);
        }
    }
}
