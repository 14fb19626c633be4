/*
 * Shows a deployment's state as a full-width card built from a DeployStages.View. Each render
 * clears the body and builds it again. An idle view gets a non-clickable placeholder; a visible
 * view gets a phase-colored card with a header pill, a segment bar when there are stages, a
 * one-line status and a footer link. Static helpers choose the pill text, status line and
 * background for each phase. Taps run the setOnOpen runnable only while the view is visible, and
 * accessibility services hear one combined description for the whole card.
 */
package com.talverex.app.ui;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talverex.app.R;
import com.talverex.app.util.DeployStages;
import com.talverex.app.util.MaintenanceErrorText;
import com.talverex.app.util.UiText;

import java.util.Locale;

final class DeployCard extends FrameLayout {
    private final OnboardingKit kit;
    private final LinearLayout body;
    private DeployStages.View view = DeployStages.idle();
    private Runnable open;

    DeployCard(Context context) {
        super(context);
        kit = new OnboardingKit(context);
        body = kit.column();
        body.setPadding(kit.dp(14), kit.dp(14), kit.dp(14), kit.dp(14));
        addView(body, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setOnClickListener(view -> {
            if (open != null && this.view.visible()) open.run();
        });
        // Renders the idle state at once, so the placeholder, clickability and focus are set
        // before any caller renders.
        render(DeployStages.idle());
    }

    void setOnOpen(Runnable open) {
        this.open = open;
    }

    DeployStages.View view() {
        return view;
    }

    void render(DeployStages.View nextView) {
        view = nextView != null ? nextView : DeployStages.idle();
        // Clearing first keeps repeated renders from stacking content.
        body.removeAllViews();
        if (!view.visible()) {
            setBackgroundResource(R.drawable.bg_onb_capcard_idle);
            setClickable(false);
            setFocusable(false);
            body.addView(kit.cardHeader(UiText.choose("运行环境", "Runtime environment"),
                    kit.pill(UiText.choose("未开始", "Not started"), OnboardingKit.Tone.NEUTRAL)));
            TextView line = kit.text(UiText.choose(
                    "点「开始部署」后在后台部署，期间可以继续完成引导。",
                    "After you tap Start deployment, setup runs in the background and you can keep going."),
                    12.5f, R.color.shell_text_secondary);
            kit.add(body, line, 8);
            // The placeholder drops the combined description, so accessibility services read its
            // own texts.
            setContentDescription(null);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            return;
        }
        setBackgroundResource(cardBackground(view.phase));
        setClickable(true);
        setFocusable(true);
        // The pill is built neutral and then restyled for the phase.
        body.addView(kit.cardHeader(view.title(), kit.pill(pillText(view), OnboardingKit.Tone.NEUTRAL)));
        // Reaches the pill as the second child of the header's LinearLayout.
        TextView pill = (TextView) ((LinearLayout) body.getChildAt(0)).getChildAt(1);
        OnboardingKit.Tone tone = OnboardingKit.tone(view.phase);
        pill.setBackgroundResource(OnboardingKit.pillBackground(tone));
        pill.setTextColor(getContext().getColor(OnboardingKit.toneColor(tone)));
        // The segment bar is added only when the view has at least one stage.
        if (view.total() > 0) kit.add(body, kit.segmentBar(view), 10);
        kit.add(body, kit.text(line(view), 12.5f, R.color.shell_text_secondary), 8);

        LinearLayout footer = kit.row();
        footer.addView(kit.bold(UiText.choose("阶段与维护记录", "Stages and maintenance log"), 12.5f, R.color.shell_accent));
        ImageView chevron = kit.icon(R.drawable.ic_ui2_chevron, R.color.shell_accent, 14);
        LinearLayout.LayoutParams chevronParams = new LinearLayout.LayoutParams(kit.dp(14), kit.dp(14));
        chevronParams.leftMargin = kit.dp(4);
        footer.addView(chevron, chevronParams);
        kit.add(body, footer, 8);
        setContentDescription(String.format(Locale.ROOT,
                UiText.choose(
                        "%1$s：%2$s。%3$s。点按查看阶段与维护记录",
                        "%1$s: %2$s. %3$s. Tap for stages and the maintenance log"),
                view.title(), view.label(), line(view)));
        // Hides every child and its descendants, so only the card's combined description is
        // announced.
        for (int index = 0; index < body.getChildCount(); index++) {
            body.getChildAt(index).setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
    }

    static String pillText(DeployStages.View view) {
        return switch (view.phase) {
            // A running view shows its counter, or its label when the counter is empty.
            case RUNNING -> view.counter().isEmpty() ? view.label() : view.counter();
            case SUCCEEDED -> view.mode == DeployStages.Mode.UPDATE
                    ? UiText.choose("已更新", "Updated")
                    : UiText.choose("已就绪", "Ready");
            case UNREADY -> UiText.choose("未通过", "Not passed");
            case PENDING -> UiText.choose("待恢复", "Needs recovery");
            // Any phase not listed above, such as FAILED, falls through to this text.
            default -> UiText.choose("未完成", "Incomplete");
        };
    }

    static String line(DeployStages.View view) {
        return switch (view.phase) {
            // Shows a one-based step with the current stage's title: current 1 of 4 gives "Step 2
            // of 4 · " followed by the title of the stage at index 1. A negative index falls back
            // to the label.
            case RUNNING -> view.current >= 0
                    ? String.format(Locale.ROOT,
                            UiText.choose("第 %1$d / %2$d 步 · %3$s", "Step %1$d of %2$d · %3$s"),
                            view.current + 1, view.total(), view.stages.get(view.current).title())
                    : view.label();
            case SUCCEEDED -> view.mode == DeployStages.Mode.UPDATE
                    ? UiText.choose(
                            "新版运行时已通过隔离试运行。",
                            "The new runtime passed its isolated trial.")
                    : UiText.choose(
                            "运行环境已部署并通过检查。",
                            "The runtime is deployed and passed its checks.");
            case UNREADY -> UiText.choose(
                    "维护步骤已结束，但环境就绪检查未通过。",
                    "Maintenance ended, but the readiness check did not pass.");
            case PENDING -> UiText.choose(
                    "上次维护未完成，请先恢复原环境。",
                    "The last maintenance did not finish. Recover the original environment first.");
            // Keeps only the first line of the rendered detail, so "Disk full" followed by a
            // newline and more text becomes "Disk full". An empty result falls back to the label.
            default -> {
                String sanitized = MaintenanceErrorText.render(view.detail);
                int newline = sanitized.indexOf('\n');
                if (newline >= 0) sanitized = sanitized.substring(0, newline);
                yield sanitized.isEmpty() ? view.label() : sanitized;
            }
        };
    }

    /**
     * FAILED and PENDING share the bad background, and unlisted phases get the running one.
     */
    static int cardBackground(DeployStages.Phase phase) {
        return switch (phase) {
            case SUCCEEDED -> R.drawable.bg_onb_capcard_done;
            case UNREADY -> R.drawable.bg_onb_capcard_warn;
            case FAILED, PENDING -> R.drawable.bg_onb_capcard_bad;
            default -> R.drawable.bg_onb_capcard_run;
        };
    }
}
