/*
 * Shows a bottom sheet, or a centred card on wide screens, that mirrors the live state of a
 * DeployMonitor while environment maintenance runs. show screens out unusable activities, a sheet
 * already showing for the same activity and states with visible() false, then open builds the
 * height- and width-capped surface and wires everything up. After that, every monitor update
 * either re-renders the content or dismisses the sheet. The dismiss listener undoes the wiring: it
 * unsubscribes, removes the lifecycle observer and clears the static per-activity entry. render
 * rebuilds the whole column on each call from the static text helpers and the phase-specific
 * buttons.
 */
package com.talverex.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.talverex.app.R;
import com.talverex.app.util.DeployStages;
import com.talverex.app.util.LogCompactor;
import com.talverex.app.util.MaintenanceErrorText;
import com.talverex.app.util.UiStateText;
import com.talverex.app.util.UiText;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

/** Optional, semantic bottom task layer for long-running environment work. */
final class DeployTaskSheet {
    /**
     * Maps each activity to its open sheet so show can refuse a second one. Weak keys let an entry
     * go once its activity is garbage collected.
     */
    private static final Map<Activity, AlertDialog> SHOWING = new WeakHashMap<>();

    private final AppCompatActivity activity;
    private final DeployMonitor monitor;
    private final boolean inOnboarding;
    private final Runnable onLimitedEntry;
    private final OnboardingKit kit;
    private final LinearLayout content;
    /**
     * Assigned only in open. It is null before then, which is why the listener and dismiss() check
     * it.
     */
    private AlertDialog dialog;

    private DeployTaskSheet(AppCompatActivity activity, DeployMonitor monitor,
            boolean inOnboarding, Runnable onLimitedEntry) {
        this.activity = activity;
        this.monitor = monitor;
        this.inOnboarding = inOnboarding;
        this.onLimitedEntry = onLimitedEntry;
        this.kit = new OnboardingKit(activity);
        this.content = kit.column();
    }

    /**
     * Returns silently for null arguments, a finishing or destroyed activity, or a hidden state.
     * An entry whose dialog is no longer showing does not block a new sheet.
     */
    static void show(AppCompatActivity activity, DeployMonitor monitor,
            boolean inOnboarding, Runnable onLimitedEntry) {
        if (activity == null
                || monitor == null
                || activity.isFinishing()
                || activity.isDestroyed()) {
            return;
        }
        AlertDialog existing = SHOWING.get(activity);
        if (existing != null && existing.isShowing()) {
            return;
        }
        if (!monitor.current().visible()) return;
        new DeployTaskSheet(activity, monitor, inOnboarding, onLimitedEntry).open();
    }

    private void open() {
        boolean wide = kit.wide();
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setFillViewport(false);
        scrollView.setClipToPadding(false);
        content.setPadding(kit.dp(wide ? 24 : 20), kit.dp(wide ? 20 : 8),
                kit.dp(wide ? 24 : 20), kit.dp(18));
        scrollView.addView(content);

        // Narrow sheets may grow a little taller than wide cards; both are capped as a share of
        // the display height in onMeasure below.
        float maxHeightFraction = wide ? 0.84f : 0.88f;
        int maxWidth = kit.dp(540);
        FrameLayout surface = new FrameLayout(activity) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Example: with a 2000 px display in narrow mode the cap is round(2000 × 0.88) =
                // 1760. If the parent offers AT_MOST 1500, the limit drops to 1500, and AT_MOST
                // lets short content stay shorter.
                int limit = Math.round(getResources().getDisplayMetrics().heightPixels * maxHeightFraction);
                if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                    limit = Math.min(limit, MeasureSpec.getSize(heightMeasureSpec));
                }
                // Only on wide screens, and only when offered more than 540 dp, the width is
                // forced to exactly 540 dp; narrower offers pass through unchanged.
                if (wide && MeasureSpec.getSize(widthMeasureSpec) > maxWidth) {
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth,
                            MeasureSpec.EXACTLY);
                }
                super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST));
            }
        };
        surface.setBackgroundResource(wide ? R.drawable.bg_shell_card
                : R.drawable.bg_shell_sheet);
        surface.addView(scrollView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // Uses the title at open time; later renders don't update this pane title.
        surface.setAccessibilityPaneTitle(monitor.current().title());

        FrameLayout host = new FrameLayout(activity);
        host.addView(surface, new FrameLayout.LayoutParams(
                wide ? FrameLayout.LayoutParams.WRAP_CONTENT : FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));

        dialog = new DshaDialogBuilder(activity).setView(host).create();
        // The transparent window background leaves only the surface drawable visible.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Narrow mode anchors a full-width window to the bottom with the sheet animation. Wide
            // mode keeps the dialog's default placement and is sized after show().
            if (!wide) {
                dialog.getWindow().setGravity(Gravity.BOTTOM);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.getWindow().setWindowAnimations(R.style.Animation_DSHA_Sheet);
            }
        }

        // Updates are dropped before the dialog shows and after it closes. A state that turns
        // invisible dismisses the sheet, which runs the cleanup in the dismiss listener.
        Consumer<DeployStages.View> listener = state -> {
            if (dialog == null || !dialog.isShowing()) return;
            if (!state.visible()) {
                dialog.dismiss();
                return;
            }
            render(state);
        };
        // Destroying the activity dismisses the sheet so the cleanup below still runs.
        DefaultLifecycleObserver destroyWatcher = new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(LifecycleOwner owner) {
                dismiss();
            }
        };
        // The map entry is removed only if it still points at this dialog, so a later sheet for
        // the same activity keeps its entry.
        dialog.setOnDismissListener(closed -> {
            monitor.unsubscribe(listener);
            activity.getLifecycle().removeObserver(destroyWatcher);
            if (SHOWING.get(activity) == dialog) SHOWING.remove(activity);
        });
        // The first render happens before show so the sheet opens with content. The map entry is
        // recorded before show so a concurrent show call sees it.
        render(monitor.current());
        SHOWING.put(activity, dialog);
        monitor.subscribe(listener);
        activity.getLifecycle().addObserver(destroyWatcher);
        dialog.show();
        // Example at density 2: 540 dp is 1080 px. On a 1200 px screen, 1200 − 64 = 1136, so the
        // width is 1080. On a 1000 px screen it is 936.
        if (wide && dialog.getWindow() != null) {
            int width = Math.min(maxWidth, screenWidth() - kit.dp(32));
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private int screenWidth() {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Removes all children first, so each call fully replaces the previous state's views instead
     * of appending. The drag-handle bar is added only in narrow mode.
     */
    private void render(DeployStages.View view) {
        content.removeAllViews();
        if (!kit.wide()) {
            View handle = new View(activity);
            handle.setBackgroundResource(R.drawable.bg_onb_seg_todo);
            handle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(
                    kit.dp(38), kit.dp(4));
            handleParams.gravity = Gravity.CENTER_HORIZONTAL;
            handleParams.bottomMargin = kit.dp(12);
            handleParams.topMargin = kit.dp(2);
            content.addView(handle, handleParams);
        }

        // The phase picks the pill's tone.
        OnboardingKit.Tone tone = OnboardingKit.tone(view.phase);
        LinearLayout header = kit.row();
        TextView title = kit.bold(view.title(), 18, R.color.shell_text);
        title.setAccessibilityHeading(true);
        header.addView(title, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams pillParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pillParams.leftMargin = kit.dp(10);
        header.addView(kit.pill(DeployCard.pillText(view), tone), pillParams);
        content.addView(header, OnboardingKit.matchWrap());

        kit.add(content, kit.text(description(view.mode, inOnboarding), 13.5f,
                R.color.shell_text_secondary), 8);
        kit.add(content, kit.bold(DeployCard.line(view), 14, R.color.shell_text), 10);
        // The segment bar and the stage list appear only when the state has at least one stage.
        if (view.total() > 0) {
            kit.add(content, kit.segmentBar(view), 10);
            kit.add(content, kit.stageList(view), 10);
        }
        // message returns "" for RUNNING, so no box appears then. UNREADY gets the warning tone;
        // FAILED and PENDING get the bad tone.
        String message = message(view);
        if (!message.isEmpty()) {
            kit.add(content, kit.messageBox(message, view.phase == DeployStages.Phase.UNREADY
                    ? OnboardingKit.Tone.WARN : OnboardingKit.Tone.BAD), 12);
        }
        // The notification hint appears only while maintenance is running.
        if (view.phase == DeployStages.Phase.RUNNING) {
            kit.add(content, notificationNote(), 10);
        }
        kit.add(content, buttons(view), 16);
    }

    /**
     * A null mode is treated as GENERIC. Each case passes a Chinese and an English variant to
     * UiText.choose.
     */
    static String summary(DeployStages.Mode mode) {
        DeployStages.Mode value = mode == null ? DeployStages.Mode.GENERIC : mode;
        switch (value) {
            case UPDATE:
                return UiText.choose("只更新 dsh 与内置插件，个人数据保留",
                        "Updates only dsh and built-in plugins; personal data stays");
            case INSTALL:
                return UiText.choose("部署内置 Ubuntu 与运行组件",
                        "Deploys the bundled Ubuntu and runtime");
            case REBUILD:
                return UiText.choose("先保护个人数据，再重建内置环境",
                        "Protects personal data, then rebuilds the environment");
            case GENERIC:
            default:
                return UiText.choose("环境维护在后台进行",
                        "Environment maintenance runs in the background");
        }
    }

    /**
     * Also maps null to GENERIC. Only INSTALL varies with inOnboarding, adding that setup can
     * continue during deployment.
     */
    static String description(DeployStages.Mode mode, boolean inOnboarding) {
        DeployStages.Mode value = mode == null ? DeployStages.Mode.GENERIC : mode;
        switch (value) {
            case UPDATE:
                return UiText.choose(
                        "相同基础环境只更新 dsh 与内置插件，个人目录、会话和配置保持原位；验证失败回切原运行时。",
                        "With the same base environment, only dsh and built-in plugins are updated; personal folders, sessions and settings stay in place. If verification fails, the original runtime is restored.");
            case INSTALL:
                if (inOnboarding) {
                    return UiText.choose(
                            "内置 Ubuntu 与运行组件部署到应用私有目录。可以继续完成引导，部署期间屏幕保持常亮。",
                            "The bundled Ubuntu and runtime components are deployed to the app's private storage. You can keep going through setup; the screen stays on while deploying.");
                }
                return UiText.choose(
                        "内置 Ubuntu 与运行组件部署到应用私有目录，部署在后台进行，期间屏幕保持常亮。",
                        "The bundled Ubuntu and runtime components are deployed to the app's private storage in the background; the screen stays on while deploying.");
            case REBUILD:
                return UiText.choose(
                        "先保护对话、配置、插件与个人项目，再重建内置环境；数据保护失败不切换环境，重建失败保留原环境。",
                        "Conversations, settings, plugins and personal projects are protected first, then the bundled environment is rebuilt. If protection fails nothing is switched; if the rebuild fails the original environment is kept.");
            case GENERIC:
            default:
                return UiText.choose(
                        "环境维护在后台进行；完成并通过就绪检查后，Web、终端与插件才会恢复。",
                        "Environment maintenance runs in the background. Web, terminals and plugins return after it finishes and passes the readiness check.");
        }
    }

    /**
     * Only FAILED, UNREADY and PENDING produce text; RUNNING and any other phase return "", which
     * render uses to skip the message box.
     */
    static String message(DeployStages.View view) {
        switch (view.phase) {
            case FAILED:
                String stage;
                // The stage name comes from the live stage list when current is a valid index.
                // Otherwise it falls back to lastStage, rendered and compacted to 240. If
                // lastStage is empty, a fixed hint is shown. Example: current = −1, total 5,
                // lastStage "" gives the hint.
                if (view.current >= 0 && view.current < view.total()) {
                    stage = view.stages.get(view.current).title();
                } else if (view.lastStage.isEmpty()) {
                    stage = UiText.choose("旧记录未提供；请查看维护日志",
                            "Not available in the old record; inspect maintenance logs");
                } else {
                    stage = LogCompactor.compactReason(
                            UiStateText.render(view.lastStage), 240);
                }
                // The positional placeholders fill the stage name and the rendered error detail;
                // Locale.ROOT keeps the formatting independent of the device locale.
                return String.format(Locale.ROOT, UiText.choose("最后记录阶段：%1$s\n\n%2$s",
                        "Last recorded stage: %1$s\n\n%2$s"),
                        stage, MaintenanceErrorText.render(view.detail));
            case UNREADY:
                return UiText.choose(
                        "维护步骤已结束，但环境就绪检查未通过。已停止自动跳转，请查看原因或进入受限主界面。",
                        "Maintenance ended, but readiness checks did not pass. Automatic navigation stopped. Review the reason or enter the limited interface.");
            case PENDING:
                return UiText.choose(
                        "检测到未完成的维护事务；请先选择「恢复中断维护」，确认原环境回切后再继续。",
                        "An interrupted maintenance transaction was found. Recover interrupted maintenance and confirm the original environment before continuing.");
            case RUNNING:
            default:
                return "";
        }
    }

    /**
     * With notifications enabled this returns a single fine-print line. Otherwise it returns a row
     * with the text taking the remaining width and a button that opens this app's notification
     * settings.
     */
    private View notificationNote() {
        boolean enabled = NotificationManagerCompat.from(activity).areNotificationsEnabled();
        if (enabled) {
            return kit.fine(UiText.choose("通知栏会同步显示进度。",
                    "Progress is also shown in the notification shade."));
        }
        LinearLayout row = kit.row();
        row.addView(kit.fine(UiText.choose(
                "开启通知后，可在通知栏查看进度。",
                "Allow notifications to follow progress in the notification shade.")), new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button allow = kit.ghost(UiText.choose("允许通知", "Allow notifications"), view -> {
            try {
                activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
            } catch (RuntimeException unavailable) {
                Toast.makeText(activity, UiText.choose("无法打开系统通知设置",
                        "Could not open notification settings"), Toast.LENGTH_SHORT).show();
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = kit.dp(8);
        row.addView(allow, params);
        return row;
    }

    /**
     * The shared record, recovery and limited-entry buttons are built up front and reused by the
     * phase cases. limited is null unless the sheet is in onboarding and has a callback.
     */
    private View buttons(DeployStages.View view) {
        Button details = kit.secondary(UiText.choose("查看本次维护记录",
                "View maintenance record"), button -> activity.startActivity(
                        DiagnosticActivity.downloadLogs(activity)));
        Button recovery = kit.ghost(UiText.choose("启动应急 DSH", "Start emergency DSH"),
                button -> activity.startActivity(new Intent(activity, RecoveryActivity.class)));
        Button limited = inOnboarding && onLimitedEntry != null
                ? kit.ghost(UiText.choose("进入受限主界面 · 查看日志与配置",
                "Enter limited interface · logs and settings"), button -> {
                    // The sheet is dismissed before the callback runs, so its cleanup happens
                    // before limited-mode entry proceeds.
                    dismiss();
                    onLimitedEntry.run();
                }) : null;
        switch (view.phase) {
            case FAILED:
            case PENDING:
                // After the confirmed retry starts, the callback refreshes the monitor and
                // re-renders at once rather than waiting for the next update. The final flag is
                // true only for REBUILD.
                RuntimeMaintenanceStarter.Retry retry = retryKind(view);
                Button retryButton = kit.primary(RuntimeMaintenanceStarter.retryLabel(retry, true),
                        button -> RuntimeMaintenanceStarter.confirmRetry(activity, () -> {
                            monitor.refreshNow();
                            render(monitor.current());
                        }, view.mode == DeployStages.Mode.REBUILD));
                return kit.buttonBar(retryButton, details, recovery, limited);
            // UNREADY offers no retry; viewing the record becomes the primary action.
            case UNREADY:
                Button detailPrimary = kit.primary(UiText.choose("查看本次维护记录",
                        "View maintenance record"), button -> activity.startActivity(
                                DiagnosticActivity.downloadLogs(activity)));
                Button limitedPrimary = inOnboarding && onLimitedEntry != null
                        ? kit.secondary(UiText.choose("进入受限主界面 · 查看日志与配置",
                        "Enter limited interface · logs and settings"), button -> {
                            dismiss();
                            onLimitedEntry.run();
                        }) : null;
                return kit.buttonBar(detailPrimary, limitedPrimary, recovery);
            case RUNNING:
            default:
                // Hide only closes the sheet; nothing is called on the monitor.
                Button hide = kit.primary(UiText.choose("收起", "Hide"), button -> dismiss());
                Button ghostRecord = kit.ghost(UiText.choose("查看本次维护记录",
                        "View maintenance record"), button -> activity.startActivity(
                                DiagnosticActivity.downloadLogs(activity)));
                return kit.buttonBar(hide, ghostRecord);
        }
    }


    /**
     * Returns RECOVER whenever the phase is PENDING, the monitor reports pending maintenance, or a
     * pending trial exists. Otherwise the mode decides: INSTALL gives DEPLOY, REBUILD gives
     * REBUILD, and UPDATE or GENERIC give UPDATE.
     */
    private RuntimeMaintenanceStarter.Retry retryKind(DeployStages.View view) {
        if (view.phase == DeployStages.Phase.PENDING
                || monitor.pendingMaintenance()
                || RuntimeMaintenanceStarter.pendingTrial(activity)) {
            return RuntimeMaintenanceStarter.Retry.RECOVER;
        }
        switch (view.mode) {
            case INSTALL:
                return RuntimeMaintenanceStarter.Retry.DEPLOY;
            case REBUILD:
                return RuntimeMaintenanceStarter.Retry.REBUILD;
            case UPDATE:
            case GENERIC:
            default:
                return RuntimeMaintenanceStarter.Retry.UPDATE;
        }
    }

    /**
     * Guarded so repeated calls, from the destroy observer, Hide or limited entry, do nothing once
     * the dialog is closed.
     */
    private void dismiss() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }
}
