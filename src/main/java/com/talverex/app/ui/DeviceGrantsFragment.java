package com.talverex.app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.talverex.app.DeviceBridgeService;
import com.talverex.app.DshaAccessibilityService;
import com.talverex.app.HttpShellService;
import com.talverex.app.R;
import com.talverex.app.RootShell;
import com.talverex.app.ShizukuShell;
import com.talverex.app.core.DeviceGrants;
import com.talverex.app.core.HarnessController;
import com.talverex.app.util.DeviceShellPolicy;
import com.talverex.app.util.GrantSummary;
import com.talverex.app.util.UiText;

import java.util.function.Consumer;

/**
 * Settings → Device access: the global consent switch, and entries to screen operation and to
 * the device command channels, each with its current state.
 */
public final class DeviceGrantsFragment extends Fragment {
    private DisclosureCard.Memory disclosure = new DisclosureCard.Memory();
    @Nullable private FullPermissionControls controls;
    @Nullable private TextView screenStatus;
    @Nullable private TextView channelsStatus;

    @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                       @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_device_grants, container, false);
        if (savedInstanceState != null) disclosure = DisclosureCard.Memory.restore(savedInstanceState, "disclosure");
        ((TextView) root.findViewById(R.id.grants_global_label))
                .setText(UiText.choose("全局权限", "Global permission"));
        controls = new FullPermissionControls(this, root.findViewById(R.id.grants_global_slot),
                disclosure, this::refresh);
        screenStatus = entry(root, R.id.screen_entry, R.id.screen_entry_status,
                UiText.choose("屏幕操作", "Screen operation"), () -> SettingsPanes.open(this,
                        new ScreenOperationFragment(), "screen-operation"));
        channelsStatus = entry(root, R.id.channels_entry, R.id.channels_entry_status,
                UiText.choose("设备执行通道", "Device command channels"), () -> SettingsPanes.open(this,
                        new Channels(), "device-channels"));
        refresh();
        return root;
    }

    private static TextView entry(View root, int rowId, int statusId, String title, Runnable open) {
        LinearLayout row = root.findViewById(rowId);
        TextView label = new TextView(row.getContext(), null, 0, R.style.ShellRowTitle);
        label.setText(title);
        row.addView(label, 0, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.setOnClickListener(v -> open.run());
        return root.findViewById(statusId);
    }

    @Override public void onResume() {
        super.onResume();
        if (controls != null) controls.resume();
        refresh();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        disclosure.save(outState, "disclosure");
    }

    @Override public void onDestroyView() {
        if (controls != null) controls.close();
        controls = null;
        screenStatus = null;
        channelsStatus = null;
        super.onDestroyView();
    }

    private void refresh() {
        Context context = getContext();
        if (context == null || screenStatus == null || channelsStatus == null) return;
        GrantSummary.Item screen = GrantSummary.screen(
                "YES".equals(DshaAccessibilityService.enabledState(context)),
                DshaAccessibilityService.connected(), HttpShellService.screenPaused(),
                new DeviceGrants(context).screenPolicy().mode);
        show(screenStatus, label(screen.label), screen.tone);
        GrantSummary.Item shizuku = GrantSummary.shizuku(ShizukuShell.step(context));
        GrantSummary.Item root = GrantSummary.root(RootShell.enabled(context), RootShell.present(),
                DeviceShellPolicy.Mode.STRICT);
        boolean adb = "connected".equals(DeviceBridgeService.adbState);
        GrantSummary.Tone tone = shizuku.tone == GrantSummary.Tone.GOOD || root.tone == GrantSummary.Tone.GOOD || adb
                ? GrantSummary.Tone.GOOD : GrantSummary.Tone.NEUTRAL;
        show(channelsStatus, "Shizuku " + label(shizuku.label) + " · Root " + label(root.label)
                + " · ADB " + (adb ? UiText.choose("已连接", "connected")
                : DeviceBridgeService.isAdbEnabled(context) ? UiText.choose("未连接", "not connected")
                : UiText.choose("已关闭", "off")), tone);
    }

    private static void show(TextView view, String text, GrantSummary.Tone tone) {
        view.setText(text);
        view.setTextColor(view.getContext().getColor(tone == GrantSummary.Tone.GOOD ? R.color.shell_good
                : tone == GrantSummary.Tone.WARN ? R.color.shell_warn
                : tone == GrantSummary.Tone.BAD ? R.color.shell_bad : R.color.shell_text_muted));
    }

    static String label(GrantSummary.Label label) {
        switch (label) {
            case GLOBAL_ON: return UiText.choose("已开启", "On");
            case GLOBAL_OFF: return UiText.choose("已关闭", "Off");
            case GLOBAL_UPDATING: return UiText.choose("更新中", "Updating");
            case GLOBAL_ATTENTION: return UiText.choose("需处理", "Needs attention");
            case ROOT_OFF: return UiText.choose("未开启", "off");
            case ROOT_NO_SU: return UiText.choose("未找到 su", "no su");
            case ROOT_STRICT: return UiText.choose("严格", "strict");
            case ROOT_RELAXED: return UiText.choose("放宽", "relaxed");
            case ROOT_FULL: return UiText.choose("完全", "full");
            case SHIZUKU_READY: return UiText.choose("已就绪", "ready");
            case SHIZUKU_NOT_AUTHORIZED: return UiText.choose("未授权", "not authorized");
            case SHIZUKU_BINDING: return UiText.choose("连接中", "connecting");
            case SHIZUKU_FAILED: return UiText.choose("连接失败", "failed");
            case SHIZUKU_NOT_RUNNING: return UiText.choose("未运行", "not running");
            case SCREEN_NOT_SET: return UiText.choose("未设置", "Not set up");
            case SCREEN_CONNECTING: return UiText.choose("等待连接", "Waiting for connection");
            case SCREEN_PAUSED: return UiText.choose("已暂停", "Paused");
            case SCREEN_CUSTOM: return UiText.choose("按应用", "By app");
            case SCREEN_ALLOW_ALL: return UiText.choose("全部允许", "Allow all");
            case SCREEN_MANUAL:
            default: return UiText.choose("全部手动", "Ask always");
        }
    }

    /** Opens this app's details, where battery use is set; then the optimization list. */
    static void openBatterySettings(AppCompatActivity activity, Consumer<Intent> start, Runnable onFail) {
        Intent[] intents = {
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName())),
                new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)};
        for (Intent intent : intents) {
            try {
                start.accept(intent);
                return;
            } catch (RuntimeException unavailable) {
                // Try the next screen.
            }
        }
        onFail.run();
    }

    /** The device command channels: Shizuku / Stellar, Root and ADB, each with its controls. */
    public static final class Channels extends Fragment {
        @Nullable private LinearLayout content;

        @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                           @Nullable Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.fragment_device_channels, container, false);
            content = root.findViewById(R.id.channels_content);
            render();
            return root;
        }

        @Override public void onResume() {
            super.onResume();
            render();
        }

        @Override public void onDestroyView() {
            content = null;
            super.onDestroyView();
        }

        private void render() {
            if (content == null || !(getActivity() instanceof AppCompatActivity)) return;
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            OnboardingKit kit = new OnboardingKit(activity);
            content.removeAllViews();
            PermissionCard.Model shizuku = new PermissionCard.Model();
            shizuku.ok = true;
            PermissionChannelCard.shizukuPanel(activity, kit, card(kit, "Shizuku / Stellar"), this::render, shizuku);
            PermissionChannelCard.rootPanel(activity, kit, card(kit, "Root"), this::render);
            boolean environment;
            try {
                environment = HarnessController.get(activity).proot().isEnvironmentReady();
            } catch (RuntimeException unavailable) {
                environment = false;
            }
            PermissionChannelCard.adbPanel(activity, kit, card(kit, "ADB"), environment);
        }

        private LinearLayout card(OnboardingKit kit, String title) {
            LinearLayout card = kit.card();
            card.addView(kit.bold(title, 15, R.color.shell_text));
            LinearLayout body = kit.column();
            card.addView(body, kit.topMargin(8));
            content.addView(card, kit.topMargin(content.getChildCount() == 0 ? 0 : 12));
            return body;
        }
    }
}
