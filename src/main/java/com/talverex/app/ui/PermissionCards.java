/*
 * Turns a permission key plus a boolean status array into a PermissionCard.Model for the
 * onboarding permission panel. model() picks one builder per permission. Each builder starts from
 * base(), sets ok, pill and tone (mostly through state()), then fills the outside hint and the
 * action buttons. When the permission is not granted, it also adds an inline shortcut and
 * sometimes an alert. Buttons come from the panel's OnboardingKit; their handlers either open a
 * system screen through PermissionActions or call back into the panel to request or refresh.
 */
package com.talverex.app.ui;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.talverex.app.R;
import com.talverex.app.util.BatteryBackgroundState;
import com.talverex.app.util.UiText;

import java.util.Locale;

/** Builds the five permission cards. All text goes through {@link UiText}. */
final class PermissionCards {

    /**
     * Holds only static builders, so it is never instantiated.
     */
    private PermissionCards() {}

    /**
     * Each case reads one fixed slot of s: 0 storage, 4 notifications, 5 overlay, 6 battery. The
     * array must be long enough for that slot, e.g. length 7 for battery. Accessibility ignores s
     * and reads live state instead. Any unmatched key, not just an overlay key, falls through to
     * the overlay card, so a misspelled key yields an overlay card rather than an error.
     */
    static PermissionCard.Model model(PermissionPanel panel, String key, boolean[] s) {
        switch (key) {
            case "storage": return storage(panel, s[0]);
            case "notify": return notify(panel, s[4]);
            case "battery": return battery(panel, s[6]);
            case "a11y": return accessibility(panel);
            default: return overlay(panel, s[5]);
        }
    }

    /**
     * unlocks is varargs, so callers list one or more feature labels and the resulting array is
     * stored as passed.
     */
    private static PermissionCard.Model base(int icon, String title, String why, String... unlocks) {
        PermissionCard.Model m = new PermissionCard.Model();
        m.icon = icon;
        m.title = title;
        m.why = why;
        m.unlocks = unlocks;
        return m;
    }

    /**
     * Tone is GOOD when granted and NEUTRAL otherwise. Builders that need WARN overwrite m.tone
     * after this call, so it must run first. Only one pill string is used, which is why callers
     * can pass "" for the unused side.
     */
    private static void state(PermissionCard.Model m, boolean ok, String okPill, String offPill) {
        m.ok = ok;
        m.pill = ok ? okPill : offPill;
        m.tone = ok ? OnboardingKit.Tone.GOOD : OnboardingKit.Tone.NEUTRAL;
    }

    // ---- 无障碍 --------------------------------------------------------
    private static PermissionCard.Model accessibility(PermissionPanel panel) {
        OnboardingKit kit = panel.kit();
        AppCompatActivity a = panel.activity();
        // raw is compared only with "YES" and "NO". Any other value, including null, counts as
        // unknown, since the equals calls are made on the literals.
        String raw = PermissionActions.accessibilityState(a);
        // connected is checked before raw, so a bound service shows Connected whatever the
        // settings state reads.
        boolean connected = panel.accessibilityConnectedForDisplay();
        PermissionCard.Model m = base(R.drawable.ic_onb_hand,
                UiText.choose("无障碍", "Accessibility"),
                UiText.choose("让助手读屏、点按和输入，用于手机任务。",
                        "Lets the assistant read the screen, tap and type for phone tasks."),
                UiText.choose("读屏与点按", "Read and tap"));
        // 系统无障碍设置里显示的服务名。
        String label = a.getString(R.string.accessibility_service_label);

        // Three outcomes: bound and good; enabled in settings but not yet bound; or off/unknown.
        if (connected) {
            state(m, true, UiText.choose("已连接", "Connected"), "");
            m.actions = new View[]{kit.ghost(UiText.choose("无障碍设置", "Accessibility settings"),
                    v -> PermissionActions.openAccessibility(a))};
        } else if ("YES".equals(raw)) {
            // 设置里已打开但系统未连接：给一个重连入口。
            state(m, false, "", UiText.choose("等待连接", "Waiting"));
            // Replaces the NEUTRAL tone from state(), because enabled-but-unbound needs the user's
            // attention.
            m.tone = OnboardingKit.Tone.WARN;
            // The inline shortcut and the primary button both call panel.refresh() to re-read the
            // state. Only the ghost button leaves the app.
            m.inline = PermissionCard.inlineAction(kit,
                    UiText.choose("检查", "Check"),
                    UiText.text("检查连接"), v -> panel.refresh());
            m.alert = UiText.choose("已开启，等待系统连接", "On, waiting for the system");
            m.actions = new View[]{
                    kit.small(UiText.text("检查连接"), true, v -> panel.refresh()),
                    kit.ghost(UiText.choose("重新打开无障碍设置", "Reopen accessibility settings"),
                            v -> PermissionActions.openAccessibility(a)),
            };
        } else {
            // denied is true only for exactly "NO". Example: raw null gives pill "Unknown", inline
            // label "Check" and a status alert. "NO" gives "Off" and "Enable" with no alert.
            boolean denied = "NO".equals(raw);
            state(m, false, "", denied ? UiText.choose("未开启", "Off") : UiText.choose("无法确认", "Unknown"));
            m.actions = new View[]{kit.small(UiText.choose("去开启屏幕操作", "Enable screen control"),
                    true, v -> PermissionActions.openAccessibility(a))};
            m.inline = PermissionCard.inlineAction(kit,
                    denied ? UiText.choose("去开启", "Enable") : UiText.choose("查看", "Check"),
                    UiText.choose("去开启屏幕操作", "Enable screen control"),
                    v -> PermissionActions.openAccessibility(a));
            if (!denied) m.alert = UiText.choose("暂时无法确认状态", "Status unavailable");
        }
        // Locale.ROOT keeps formatting independent of device locale. %s becomes the service label
        // resource, so the hint matches the name shown in system settings.
        m.outside = String.format(Locale.ROOT, UiText.choose(
                "在无障碍设置中开启「%s」。提示“受限设置”时，先在应用详情右上角菜单中允许。",
                "Turn on “%s” in accessibility settings. If restricted settings are reported, allow them from the app-info menu first."), label);
        return m;
    }

    // ---- 通知 ----------------------------------------------------------
    private static PermissionCard.Model notify(PermissionPanel panel, boolean on) {
        OnboardingKit kit = panel.kit();
        AppCompatActivity a = panel.activity();
        PermissionCard.Model m = base(R.drawable.ic_onb_bell,
                UiText.choose("通知", "Notifications"),
                UiText.choose("在通知栏显示部署进度、更新下载和手机任务的停止按钮。",
                        "Shows deployment progress, update downloads and the phone-task stop button."),
                UiText.choose("部署进度", "Progress"),
                UiText.choose("任务停止按钮", "Stop button"));
        // denied means the panel reports the runtime prompt as used up. promptAvailable is a
        // static check with no panel state.
        boolean denied = panel.notificationRequestExhausted();
        boolean promptAvailable = PermissionPanel.notificationPromptAvailable();
        // "Denied" appears only when the permission is off and the prompt is exhausted. Other off
        // cases show "Off".
        state(m, on, UiText.choose("已开启", "On"),
                denied && !on ? UiText.choose("已拒绝", "Denied") : UiText.choose("未开启", "Off"));
        // Off but still promptable keeps the NEUTRAL tone from state(). Only the exhausted case is
        // raised to WARN.
        if (!on && denied) m.tone = OnboardingKit.Tone.WARN;
        // The hint matches the path the buttons take. A system prompt is promised only when it is
        // available and not exhausted.
        m.outside = promptAvailable && !denied
                ? UiText.choose("会弹出系统权限框。", "Android will show a permission prompt.")
                : UiText.choose("在系统通知设置中允许 DSH-A-Su。", "Allow DSH-A-Su in system notification settings.");
        // On: ghost to settings. Off and promptable: request through the panel. Otherwise: primary
        // button to settings.
        m.actions = new View[]{on
                ? kit.ghost(UiText.choose("系统通知设置", "Notification settings"),
                v -> PermissionActions.openNotificationSettings(a))
                : !denied && promptAvailable
                ? kit.small(UiText.choose("允许通知", "Allow notifications"), true,
                v -> panel.requestNotifications())
                : kit.small(UiText.choose("去系统通知设置", "Open notification settings"), true,
                v -> PermissionActions.openNotificationSettings(a))};
        if (!on) {
            // Negates the request case above, so the inline shortcut always takes the same route
            // as the main button.
            boolean useSettings = denied || !promptAvailable;
            m.inline = PermissionCard.inlineAction(kit,
                    useSettings ? UiText.choose("去设置", "Settings") : UiText.choose("允许", "Allow"),
                    useSettings ? UiText.choose("去系统通知设置", "Open notification settings")
                            : UiText.choose("允许通知", "Allow notifications"),
                    useSettings
                            ? v -> PermissionActions.openNotificationSettings(a)
                            : v -> panel.requestNotifications());
            // The denied alert takes priority; the prompt-unavailable alert is used only when not
            // denied.
            if (denied) m.alert = UiText.choose("系统不再弹框，需在系统设置中开启",
                    "Android won't ask again; enable in settings");
            else if (!promptAvailable) m.alert = UiText.choose("通知已关闭，需在系统设置中开启",
                    "Notifications are off; enable in settings");
        }
        return m;
    }

    // ---- 电池 ----------------------------------------------------------
    private static PermissionCard.Model battery(PermissionPanel panel, boolean ok) {
        OnboardingKit kit = panel.kit();
        AppCompatActivity a = panel.activity();
        PermissionCard.Model m = base(R.drawable.ic_onb_battery,
                UiText.choose("电池优化", "Battery optimization"),
                UiText.choose("减少系统在后台结束 Web 和终端。",
                        "Android stops Web and the terminal less often in the background."),
                UiText.choose("后台更稳", "Steadier in background"));
        BatteryBackgroundState.State batteryState = PermissionActions.batteryState(a);
        // Only the UNRESTRICTED state counts here. Other BatteryBackgroundState values fall back
        // to the ok flag for the pill.
        boolean unrestricted = batteryState == BatteryBackgroundState.State.UNRESTRICTED;
        m.ok = ok;
        // Pill precedence is unrestricted first, then ok. So "Unrestricted" is shown whenever the
        // state says so, whatever ok holds.
        m.pill = unrestricted ? UiText.choose("不受限制", "Unrestricted") : ok
                ? UiText.choose("已允许后台", "Background allowed")
                : UiText.choose("后台受限", "Restricted");
        // state() is not used here because an off battery card is WARN rather than NEUTRAL, and
        // tone depends on ok alone.
        m.tone = ok ? OnboardingKit.Tone.GOOD : OnboardingKit.Tone.WARN;
        // The extra hint appears only when background use is allowed but not unrestricted. Null
        // leaves no status line.
        m.status = ok && !unrestricted
                ? UiText.choose("长时间运行建议在电池页改为“不受限制”。",
                        "For long runs, set it to Unrestricted on the battery page.") : null;
        m.outside = UiText.choose("会打开应用详情。ColorOS 点「耗电管理」→「完全允许后台行为」。",
                "Opens App info. On ColorOS: Battery usage → Allow all background activity.");
        // Both variants open the app details screen. Only the style differs: ghost once
        // unrestricted, primary small button otherwise.
        m.actions = new View[]{unrestricted
                ? kit.ghost(UiText.choose("打开应用详情", "Open app info"),
                v -> PermissionActions.openAppDetails(a))
                : kit.small(UiText.choose("打开耗电管理", "Open battery usage"), true,
                v -> PermissionActions.openAppDetails(a))};
        // The inline shortcut and alert are added only when ok is false.
        if (!ok) {
            m.inline = PermissionCard.inlineAction(kit,
                    UiText.choose("去设置", "Settings"),
                    UiText.choose("打开耗电管理", "Open battery usage"),
                    v -> PermissionActions.openAppDetails(a));
            m.alert = UiText.choose("后台受限，可能被系统结束", "Restricted; may be stopped");
        }
        return m;
    }

    // ---- 存储 ----------------------------------------------------------
    private static PermissionCard.Model storage(PermissionPanel panel, boolean ok) {
        OnboardingKit kit = panel.kit();
        AppCompatActivity a = panel.activity();
        PermissionCard.Model m = base(R.drawable.ic_onb_folder,
                UiText.choose("存储读写", "Storage access"),
                UiText.choose("读写 /sdcard 下的项目和文件。不开也能用，仅限私有目录。",
                        "Read and write projects under /sdcard. Without it, only private folders work."),
                UiText.choose("读写 /sdcard", "Use /sdcard"));
        // Uses the plain On/Off pill pair with the default GOOD/NEUTRAL tones.
        state(m, ok, UiText.choose("已开启", "On"), UiText.choose("未开启", "Off"));
        m.outside = UiText.choose("在「所有文件访问」中允许 DSH-A-Su。",
                "Allow DSH-A-Su under All files access.");
        // The restart note is shown only once access is granted, since running sessions keep their
        // earlier access.
        if (ok) m.note = UiText.choose("已在运行的 Web 与终端重启后生效。",
                "Restart a running Web session or terminal to apply.");
        m.actions = new View[]{ok
                ? kit.ghost(UiText.choose("系统设置", "System settings"),
                v -> PermissionActions.openAllFilesAccess(a))
                : kit.small(UiText.choose("去开启所有文件访问", "Allow all files access"), true,
                v -> PermissionActions.openAllFilesAccess(a))};
        // The inline shortcut exists only when not granted and targets the same screen as the main
        // button.
        if (!ok) m.inline = PermissionCard.inlineAction(kit,
                UiText.choose("去开启", "Enable"),
                UiText.choose("去开启所有文件访问", "Allow all files access"),
                v -> PermissionActions.openAllFilesAccess(a));
        return m;
    }

    // ---- 悬浮窗 --------------------------------------------------------
    private static PermissionCard.Model overlay(PermissionPanel panel, boolean ok) {
        OnboardingKit kit = panel.kit();
        AppCompatActivity a = panel.activity();
        PermissionCard.Model m = base(R.drawable.ic_onb_layers,
                UiText.choose("悬浮窗", "Overlay"),
                UiText.choose("显示悬浮条、命令批准和手机任务状态窗。",
                        "Shows the floating bar, command approvals and the phone-task window."),
                UiText.choose("悬浮条与状态窗", "Floating bar"));
        // Same pattern as storage: state() sets pill and tone, with no alert on either side.
        state(m, ok, UiText.choose("已允许", "Allowed"), UiText.choose("未允许", "Not allowed"));
        m.outside = UiText.choose("在“显示在其他应用上层”中允许 DSH-A-Su。",
                "Allow DSH-A-Su under Display over other apps.");
        // Set whether or not the permission is granted, because the floating bar has its own
        // switch elsewhere in settings.
        m.note = UiText.choose("悬浮条开关在 设置 → 悬浮条。",
                "Turn on the floating bar in Settings → Floating status.");
        m.actions = new View[]{ok
                ? kit.ghost(UiText.choose("系统设置", "System settings"),
                v -> PermissionActions.openOverlay(a))
                : kit.small(UiText.choose("去允许悬浮窗", "Allow overlay"), true,
                v -> PermissionActions.openOverlay(a))};
        // Added only when not allowed, mirroring the main button's target.
        if (!ok) m.inline = PermissionCard.inlineAction(kit,
                UiText.choose("去允许", "Allow"),
                UiText.choose("去允许悬浮窗", "Allow overlay"),
                v -> PermissionActions.openOverlay(a));
        return m;
    }
}
