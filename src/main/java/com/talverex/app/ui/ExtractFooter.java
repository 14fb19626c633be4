package com.talverex.app.ui;

import android.content.res.Configuration;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talverex.app.R;
import com.talverex.app.util.DeployStages;
import com.talverex.app.util.MaintenanceFooterPolicy;
import com.talverex.app.util.UiText;

/** Action footer of the maintenance views (view_extract_footer), styled by MaintenanceFooterPolicy. */
final class ExtractFooter {
    private final AppCompatActivity activity;
    private final OnboardingKit kit;
    private final View root;
    private final Button retry;
    private final Button enter;
    private final TextView logs;
    private final TextView copy;
    private final TextView emergency;
    private boolean allowRetry = true;

    ExtractFooter(AppCompatActivity activity, OnboardingKit kit, View root) {
        this.activity = activity;
        this.kit = kit;
        this.root = root;
        retry = root.findViewById(R.id.extract_retry);
        enter = root.findViewById(R.id.extract_enter);
        logs = root.findViewById(R.id.extract_logs);
        copy = root.findViewById(R.id.extract_copy_support);
        emergency = root.findViewById(R.id.extract_emergency);
        logs.setText(UiText.choose("查看维护记录", "View maintenance record"));
        copy.setText(UiText.choose("复制给支持", "Copy for support"));
        emergency.setText(UiText.choose("启动应急 DSH", "Start emergency DSH"));
    }

    void setAllowRetry(boolean allow) {
        allowRetry = allow;
    }

    View retry() { return retry; }
    View enter() { return enter; }
    View logs() { return logs; }
    View copy() { return copy; }
    View emergency() { return emergency; }

    /** A running task replaces the retry button with its progress. */
    void render(MaintenanceFooterPolicy.Model model, DeployStages.View deploy, String retryLabel,
            boolean onboarding) {
        boolean busy = model.primary == MaintenanceFooterPolicy.Primary.PROGRESS;
        View progress = root.findViewById(R.id.extract_busy);
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        if (busy) {
            TextView label = root.findViewById(R.id.extract_busy_label);
            label.setText(deploy.sub().isEmpty() ? deploy.label() : deploy.sub());
            TextView counter = root.findViewById(R.id.extract_busy_counter);
            counter.setText(deploy.counter());
            View fill = root.findViewById(R.id.extract_busy_fill);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) fill.getLayoutParams();
            params.weight = MaintenanceFooterPolicy.progressLevel(
                    deploy.completed(), deploy.total(), true);
            fill.setLayoutParams(params);
        }
        retry.setText(retryLabel);
        retry.setVisibility(allowRetry && !busy ? View.VISIBLE : View.GONE);
        style(retry, model.primary == MaintenanceFooterPolicy.Primary.DANGER ? R.drawable.bg_shell_danger
                : model.primary == MaintenanceFooterPolicy.Primary.DEMOTED ? R.drawable.bg_btn
                : R.drawable.bg_btn_primary,
                model.primary == MaintenanceFooterPolicy.Primary.DEMOTED ? R.color.shell_text : R.color.shell_on_accent);
        boolean primaryEntry = model.entry == MaintenanceFooterPolicy.Entry.PRIMARY;
        enter.setText(primaryEntry
                ? UiText.choose("进入主界面", "Enter the home screen")
                : onboarding ? UiText.choose("进入受限主界面", "Enter the limited interface")
                : UiText.choose("返回主界面", "Back to the home screen"));
        style(enter, primaryEntry ? R.drawable.bg_btn_primary : R.drawable.bg_btn,
                primaryEntry ? R.color.shell_on_accent
                : model.entry == MaintenanceFooterPolicy.Entry.ACCENT_OUTLINE ? R.color.shell_accent
                : R.color.shell_text);
        emphasize(logs, model.emphasis == MaintenanceFooterPolicy.Emphasis.LOGS, R.color.shell_accent);
        emphasize(emergency, model.emphasis == MaintenanceFooterPolicy.Emphasis.EMERGENCY, R.color.shell_bad);
        root.findViewById(R.id.extract_rescue).setVisibility(model.rescue ? View.VISIBLE : View.GONE);
        Configuration config = activity.getResources().getConfiguration();
        LinearLayout actions = root.findViewById(R.id.extract_actions);
        boolean across = MaintenanceFooterPolicy.sideBySide(config.screenWidthDp, config.screenHeightDp);
        actions.setOrientation(across ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        for (View button : new View[] {retry, enter}) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
            params.width = across ? 0 : LinearLayout.LayoutParams.MATCH_PARENT;
            params.weight = across ? 1f : 0f;
            params.topMargin = !across && button == enter && retry.getVisibility() == View.VISIBLE ? kit.dp(8) : 0;
            params.setMarginStart(across && button == enter && retry.getVisibility() == View.VISIBLE ? kit.dp(8) : 0);
            button.setLayoutParams(params);
        }
        LinearLayout links = root.findViewById(R.id.extract_links);
        links.setOrientation(MaintenanceFooterPolicy.stackedLinks(config.fontScale, config.screenWidthDp)
                ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
    }

    private void style(Button button, int background, int text) {
        button.setBackgroundResource(background);
        button.setTextColor(kit.color(text));
        button.setMinHeight(kit.dp(48));
    }

    private void emphasize(TextView link, boolean on, int color) {
        link.setTextColor(kit.color(on ? color : R.color.shell_text_secondary));
        link.setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
    }
}
