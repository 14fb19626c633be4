package com.talverex.app.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.talverex.app.R;
import com.talverex.app.core.ConfigStore;
import com.talverex.app.util.EntryTarget;
import com.talverex.app.util.UiLanguagePreference;
import com.talverex.app.util.UiText;

import java.util.function.Supplier;

/** Settings tab: one row per settings screen, plus the Recents privacy switches. */
public final class SettingsFragment extends Fragment {
    private LinearLayout list;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle state) {
        View root = inflater.inflate(R.layout.fragment_settings, container, false);
        list = root.findViewById(R.id.settings_scroll);
        // settings rows
        row(R.id.settings_theme, UiText.choose("主题与外观", "Theme"), () -> ThemeActivity.open(requireContext()));
        row(R.id.settings_language, UiText.choose("界面语言", "Language"), () -> LanguagePicker.show(requireContext(), currentLanguage()));
        pane(UiText.choose("任务状态上岛", "Task island"), IslandFragment::new);
        pane(UiText.choose("GitHub 登录", "GitHub login"), GitHubLoginFragment::new);
        pane(UiText.choose("工作区与技能", "Workspace and skills"), WorkspaceFragment::new);
        pane(UiText.choose("跨应用文件访问", "Cross-app files"), SafAccessFragment::new);
        pane(UiText.choose("设备能力授权", "Device access"), DeviceGrantsFragment::new);
        recentsSwitches();
        entrySwitch();
        list.addView(LanAccessUi.settingsRows(requireActivity()));
        return root;
    }

    /** The applied app locale as a picker tag, or "system" when the app follows the system. */
    static String currentLanguage() {
        LocaleListCompat locales = AppCompatDelegate.getApplicationLocales();
        return locales.isEmpty() ? "system"
                : UiLanguagePreference.resolveLanguage(locales.get(0).toLanguageTag());
    }

    private void pane(String title, Supplier<Fragment> page) {
        row(View.NO_ID, title, () -> SettingsPanes.open(this, page.get(), title));
    }

    private void row(int id, String title, Runnable open) {
        LinearLayout row = line(id, title);
        ImageView chevron = new ImageView(requireContext());
        chevron.setImageResource(R.drawable.ic_ui2_chevron);
        chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(chevron, new LinearLayout.LayoutParams(dp(18), dp(18)));
        row.setOnClickListener(v -> open.run());
    }

    private LinearLayout line(int id, String title) {
        if (list.getChildCount() > 0) {
            View rule = new View(requireContext());
            rule.setBackgroundResource(R.color.shell_line);
            list.addView(rule, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        LinearLayout row = new LinearLayout(requireContext());
        row.setId(id);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(56));
        row.setPadding(dp(16), dp(8), dp(16), dp(8));
        row.setBackgroundResource(R.drawable.bg_action_plain);
        row.setContentDescription(title);
        TextView text = new TextView(requireContext(), null, 0, R.style.ShellRowTitle);
        text.setText(title);
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        list.addView(row);
        return row;
    }

    private void recentsSwitches() {
        ConfigStore config = new ConfigStore(requireContext());
        MaterialSwitch hide = toggle(R.id.settings_hidden_recents_switch,
                UiText.choose("在最近任务中隐藏画面", "Hide screen in Recents"), config.isHideFromRecents());
        MaterialSwitch strict = toggle(R.id.settings_hidden_recents_strict_switch,
                UiText.choose("离开后移出最近任务", "Remove from Recents when leaving"), config.isHideRecentsStrict());
        strict.setEnabled(hide.isChecked());
        hide.setOnCheckedChangeListener((b, on) -> {
            config.setHideFromRecents(on);
            strict.setEnabled(on);
            RecentsPrivacyGuard.refreshAll();
            BrowserTasks.applyRecentsPreference(requireContext());
        });
        strict.setOnCheckedChangeListener((b, on) -> config.setHideRecentsStrict(on));
    }

    /** The Web notification opens the live web page instead of the main screen. */
    private void entrySwitch() {
        ConfigStore config = new ConfigStore(requireContext());
        MaterialSwitch web = toggle(R.id.config_entry_web, UiText.choose("从通知打开网页",
                "Open the web page from the notification"), EntryTarget.WEB.equals(config.getEntryTarget()));
        web.setOnCheckedChangeListener((b, on) -> config.setEntryTarget(on ? EntryTarget.WEB : EntryTarget.MAIN));
        TextView hint = new TextView(requireContext());
        hint.setId(R.id.config_entry_web_hint);
        hint.setText(UiText.choose("点通知时直接回到运行中的对话页",
                "Tapping the Web notification returns to the running conversation page"));
        hint.setTextColor(requireContext().getColor(R.color.shell_text_muted));
        hint.setPadding(dp(16), 0, dp(16), dp(8));
        list.addView(hint);
    }

    private MaterialSwitch toggle(int id, String title, boolean checked) {
        LinearLayout row = line(View.NO_ID, title);
        MaterialSwitch toggle = new MaterialSwitch(requireContext());
        toggle.setId(id);
        toggle.setChecked(checked);
        toggle.setContentDescription(title);
        row.addView(toggle);
        row.setOnClickListener(v -> { if (toggle.isEnabled()) toggle.toggle(); });
        return toggle;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
