package com.talverex.app.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talverex.app.DeviceBridgeService;
import com.talverex.app.R;
import com.talverex.app.RootShell;
import com.talverex.app.ShizukuManagerCompat;
import com.talverex.app.ShizukuShell;
import com.talverex.app.bridge.AdbBridge;
import com.talverex.app.core.ConfigStore;
import com.talverex.app.core.HarnessController;
import com.talverex.app.util.ShizukuChannelStatus;
import com.talverex.app.util.UiText;
import com.talverex.app.vscreen.VirtualScreenManager;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.function.Consumer;

final class PermissionChannelCard {

    static final String SHIZUKU = "shizuku";
    static final String ROOT = "root";
    static final String ADB = "adb";

    private PermissionChannelCard() {}

    static boolean shizukuReady() {
        return ShizukuShell.isAvailable()
                && ShizukuShell.hasPermission()
                && ShizukuShell.isReady();
    }

    static boolean rootReady(Context c) {
        if (!RootShell.enabled(c)) return false;
        String status = RootShell.status(c);
        // 匹配原文或当前语言下的译文（取换行后的第二行）
        String marker = UiText.format(
                "su：%s\nroot 通道已响应 · 设备命令仍受策略保护", "\u0000");
        int nl = marker.indexOf('\n');
        if (nl >= 0) marker = marker.substring(nl + 1);
        return status.contains("root 通道已响应 · 设备命令仍受策略保护")
                || (!marker.isEmpty() && status.contains(marker));
    }

    static PermissionCard.Model model(
            AppCompatActivity activity,
            OnboardingKit kit,
            String selectedTab,
            boolean pairingReady,
            boolean recommended,
            Consumer<String> selectTab,
            Runnable refresh) {
        boolean shizukuReady = shizukuReady();
        boolean rootReady = rootReady(activity);
        PermissionCard.Model model = new PermissionCard.Model();
        model.icon = R.drawable.ic_terminal;
        boolean stellar = ShizukuManagerCompat.isStellar(activity);
        boolean installed = ShizukuManagerCompat.manager(activity) != null;
        model.title = UiText.choose("设备执行通道", "Device command channel");
        model.why = UiText.choose(
                "通过 Stellar 的 Shizuku 兼容层执行设备命令。Root 与 ADB 在设置中配置。",
                "Runs device commands through Stellar's Shizuku compatibility layer. Root and ADB are in Settings.");
        model.ok = shizukuReady || rootReady;
        model.pill = shizukuReady
                ? stellar ? UiText.choose("Stellar 已授权", "Stellar authorized")
                : UiText.choose("Shizuku 已授权", "Shizuku authorized")
                : installed ? UiText.choose("未授权", "Not authorized")
                : UiText.choose("未安装 Stellar", "Stellar not installed");
        model.tone = model.ok ? OnboardingKit.Tone.GOOD : OnboardingKit.Tone.NEUTRAL;
        model.recommended = recommended;

        LinearLayout body = kit.column();
        shizukuPanel(activity, kit, body, refresh, model);
        model.extra = body;
        return model;
    }

    private static View tabs(
            OnboardingKit kit,
            String selectedTab,
            boolean shizukuReady,
            boolean rootReady,
            Consumer<String> selectTab) {
        LinearLayout tabs = kit.row();
        tabs.setBackgroundResource(R.drawable.bg_onb_tabs);
        tabs.setPadding(kit.dp(3), kit.dp(3), kit.dp(3), kit.dp(3));
        String[][] values = {
                {SHIZUKU, UiText.choose("Shizuku / Stellar", "Shizuku / Stellar"),
                        shizukuReady ? "1" : ""}
        };
        for (String[] value : values) {
            boolean selected = value[0].equals(selectedTab);
            String title = value[1] + (value[2].isEmpty() ? "" : " ●");
            TextView tab = kit.bold(title, 12.5f,
                    selected ? R.color.shell_text : R.color.shell_text_muted);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine(true);
            tab.setEllipsize(TextUtils.TruncateAt.END);
            tab.setMinHeight(kit.dp(36));
            tab.setPadding(kit.dp(8), 0, kit.dp(8), 0);
            tab.setBackgroundResource(R.drawable.bg_onb_tab);
            tab.setSelected(selected);
            tab.setClickable(true);
            tab.setFocusable(true);
            tab.setContentDescription(value[1]
                    + (value[2].isEmpty() ? "" : UiText.choose("，已就绪", ", ready"))
                    + (selected ? UiText.choose("，已选中", ", selected") : ""));
            tab.setOnClickListener(v -> selectTab.accept(value[0]));
            tabs.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        return tabs;
    }

    private static TextView statusBox(OnboardingKit kit, String status, boolean ok) {
        TextView view = kit.text(status, 12.5f,
                ok ? R.color.shell_good : R.color.shell_text_secondary);
        view.setBackgroundResource(R.drawable.bg_onb_status_box);
        view.setPadding(kit.dp(10), kit.dp(8), kit.dp(10), kit.dp(8));
        view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        return view;
    }

    private static String authorizeLabel(Context c) {
        return ShizukuManagerCompat.isStellar(c)
                ? UiText.choose("授权 Stellar", "Authorize Stellar")
                : UiText.text("授权 Shizuku");
    }

    private static String verifyLabel(Context c) {
        return ShizukuManagerCompat.isStellar(c)
                ? UiText.choose("验证 Stellar 连接", "Verify Stellar connection")
                : UiText.text("验证 Shizuku 连接");
    }

    static void shizukuPanel(
            AppCompatActivity activity,
            OnboardingKit kit,
            LinearLayout body,
            Runnable refresh,
            PermissionCard.Model model) {
        boolean ready = shizukuReady();
        ShizukuChannelStatus.Step step = ShizukuShell.step(activity);
        if (ShizukuChannelStatus.shouldEnsureBound(step)) {
            ShizukuShell.ensureBound(activity);
        }
        body.addView(statusBox(kit, ShizukuShell.userStatus(activity), ready));
        boolean stellar = ShizukuManagerCompat.isStellar(activity);
        boolean installed = ShizukuManagerCompat.manager(activity) != null;
        if (!ready) {
            kit.add(body, kit.hint(installed
                    ? stellar
                            ? UiText.choose(
                                    "在 Stellar 中启动服务并开启「Shizuku 兼容层」，再回来授权。",
                                    "In Stellar, start the service and enable the Shizuku compatibility layer, then authorize here.")
                            : UiText.choose(
                                    "已识别 Shizuku，可直接授权。",
                                    "Shizuku is installed; authorize it here.")
                    : UiText.choose(
                            "推荐安装 Stellar 并开启「Shizuku 兼容层」；已有 Shizuku 也可以。",
                            "Install Stellar and enable its Shizuku compatibility layer; Shizuku also works."),
                    OnboardingKit.Tone.ACCENT), 8);
        }
        Button action;
        if (!installed) {
            action = kit.small(UiText.choose("安装 Stellar", "Install Stellar"), true,
                    v -> PermissionActions.openStellarInstall(activity));
        } else if (!ShizukuShell.isAvailable()) {
            action = kit.small(authorizeLabel(activity), true, v -> {
                v.setEnabled(false);
                ShizukuManagerCompat.reconnect(activity, () -> {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    v.setEnabled(true);
                    if (ShizukuShell.isAvailable()) {
                        ShizukuShell.requestPermission(
                                (requestCode, grantResult) ->
                                        activity.runOnUiThread(refresh));
                    } else {
                        PermissionActions.toast(activity,
                                ShizukuShell.userStatus(activity));
                    }
                    refresh.run();
                });
            });
        } else if (step == ShizukuChannelStatus.Step.AUTHORIZE_IN_OWNER) {
            action = kit.small(UiText.choose("刷新状态", "Refresh"), true,
                    v -> refresh.run());
        } else if (!ShizukuShell.hasPermission()) {
            action = kit.small(authorizeLabel(activity), true,
                    v -> ShizukuShell.requestPermission(
                            (requestCode, grantResult) ->
                                    activity.runOnUiThread(refresh)));
        } else {
            action = kit.small(verifyLabel(activity), false,
                    v -> PermissionActions.verify(activity, v,
                            () -> ShizukuShell.exec("id"), refresh));
        }
        String managerTitle = !installed
                ? UiText.choose("我已有 Shizuku", "I already have Shizuku")
                : stellar ? UiText.choose("打开 Stellar", "Open Stellar")
                : UiText.choose("打开 Shizuku", "Open Shizuku");
        Button manager = kit.small(managerTitle, false, v -> {
            if (installed) {
                PermissionActions.openShizukuManager(activity);
            } else {
                PermissionActions.toast(activity, UiText.choose(
                        "本机还没识别到 Shizuku。装好并启动服务后回到这里刷新。",
                        "Shizuku is not on this device yet. Install it, start the service, then return here and refresh."));
            }
        });
        if (model.ok) {
            kit.add(body, kit.actionRow(action, manager), 10);
        } else {
            // 未就绪时主操作按钮以紧凑形式显示在卡片标题行
            model.inline = PermissionCard.compact(kit, action);
            kit.add(body, kit.actionRow(manager), 10);
        }
    }

    static void rootPanel(
            AppCompatActivity activity,
            OnboardingKit kit,
            LinearLayout body,
            Runnable refresh) {
        boolean enabled = RootShell.enabled(activity);
        LinearLayout row = kit.row();
        row.setMinimumHeight(kit.dp(48));
        TextView title = kit.bold(UiText.text("允许 Root Shell"), 14, R.color.shell_text);
        row.addView(title, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        MaterialSwitch toggle = new MaterialSwitch(activity);
        toggle.setChecked(enabled);
        toggle.setContentDescription(UiText.text("允许 Root Shell"));
        toggle.setOnCheckedChangeListener((button, checked) -> {
            new ConfigStore(activity).setRootShellAllowed(checked);
            if (!checked) VirtualScreenManager.from(activity).revokeFor("ROOT_DISABLED");
            Context appContext = activity.getApplicationContext();
            new Thread(() -> {
                try {
                    AdbBridge.applySettings(
                            appContext, HarnessController.get(appContext).proot());
                } catch (RuntimeException ignored) {
                    // 后台同步失败不影响界面
                }
            }, "onboarding-root-sync").start();
            refresh.run();
        });
        row.addView(toggle);
        body.addView(row);
        body.addView(statusBox(kit, RootShell.status(activity), rootReady(activity)), kit.topMargin(4));
        TextView hint = kit.text(UiText.choose(
                "手机已 root 时可直接使用 su，无需 ADB 配对。首次执行请在 root 管理器中授权 DSHA。开关打开且找到 su 后命令会先走 root，管理器拒绝时不会自动改用 Shizuku；引导中固定为严格档，放宽只在 设置 → 设备能力授权 中调整。",
                "On a rooted phone su works without ADB pairing; approve DSHA in your root manager on first use. Once enabled and su is found, commands go through root first and do not fall back to Shizuku if the manager denies. Onboarding keeps the strict level; relax it only in Settings → Device access."),
                12, R.color.shell_text_muted);
        InfoHint.attach(hint, title.getText());
        kit.add(body, hint, 8);
        if (enabled) {
            kit.add(body, kit.actionRow(
                    kit.small(UiText.choose("验证 root 授权", "Verify root access"), true,
                            v -> {
                                if (!RootShell.present()) {
                                    PermissionActions.toast(activity,
                                            UiText.text("未找到 su，请检查 root 授权"));
                                    return;
                                }
                                PermissionActions.verify(activity, v, () -> RootShell.exec(
                                        activity.getApplicationContext(),
                                        "id", -1), () -> {
                                    refresh.run();
                                    if (RootShell.enabled(activity) && !rootReady(activity)) {
                                        PermissionActions.toast(activity, UiText.choose(
                                                "root 未响应：可在 root 管理器中允许 DSHA，或关闭「允许 Root Shell」改用 Shizuku / Stellar。",
                                                "Root did not respond: allow DSHA in your root manager, or turn off Allow Root Shell and use Shizuku / Stellar instead."));
                                    }
                                });
                            })), 10);
        }
    }

    private static String adbStatus(Context c) {
        try {
            if (!DeviceBridgeService.isAdbEnabled(c)) return UiText.text("ADB 已关闭");
            String state = DeviceBridgeService.adbState;
            if ("need_pair".equals(state)) return UiText.text("配对已失效，请重新配对。");
            if ("reconnecting".equals(state)) {
                return UiText.format("正在重连无线调试…%s", "");
            }
            if ("connected".equals(state)) {
                return UiText.choose("连接已验证 · ADB 通道可用", "Connection verified · ADB channel available");
            }
            return UiText.text("尚未配对");
        } catch (RuntimeException exception) {
            return UiText.text("尚未配对");
        }
    }

    static void adbPanel(
            AppCompatActivity activity,
            OnboardingKit kit,
            LinearLayout body,
            boolean bridgeAvailable) {
        boolean ready = bridgeAvailable
                && "connected".equals(DeviceBridgeService.adbState);
        body.addView(statusBox(kit, bridgeAvailable ? adbStatus(activity.getApplicationContext()) :
                UiText.choose(
                        "运行环境就绪后可配对：配对和验证依赖内置环境。",
                        "Pairing becomes available when the runtime is ready: pairing and verification use the bundled environment."),
                ready));
        kit.add(body, kit.hint(UiText.choose(
                "连接验证通过后，DSHA 会给自己授予 WRITE_SECURE_SETTINGS，用于开机后自动打开无线调试；配对与 ADB 通道开关在 设置 → 设备能力授权 中管理。",
                "After the connection is verified, DSHA grants itself WRITE_SECURE_SETTINGS so wireless debugging can be re-enabled after boot. Pairing and the ADB channel switch live in Settings → Device access."),
                OnboardingKit.Tone.ACCENT), 8);
        Button pair = kit.small(UiText.choose("ADB 无线配对", "ADB wireless pairing"), true, v -> {
            try {
                activity.startActivity(new Intent(activity, AdbPairActivity.class));
            } catch (RuntimeException exception) {
                PermissionActions.toast(activity,
                        UiText.format("打开设置失败：%s", exception.getMessage()));
            }
        });
        pair.setEnabled(bridgeAvailable);
        kit.add(body, kit.actionRow(pair), 10);
    }
}
