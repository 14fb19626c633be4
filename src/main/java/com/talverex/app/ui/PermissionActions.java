/*
 * Static helpers for the onboarding screen that read the current state of each device grant and
 * open the matching system settings. The boolean probes ask platform services directly and turn a
 * RuntimeException into "not granted". The open methods start a settings screen, fall back to a
 * broader screen where one exists, and show a long toast when nothing can be opened. verify runs a
 * caller-supplied probe on a background thread and shows its result in a dialog back on the UI
 * thread. No state is held between calls; every method acts only on the Context or activity passed
 * in.
 */
package com.talverex.app.ui;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import com.talverex.app.DshaAccessibilityService;
import com.talverex.app.ShizukuManagerCompat;
import com.talverex.app.assistant.AssistantService;
import com.talverex.app.util.BatteryBackgroundState;
import com.talverex.app.util.SensitiveData;
import com.talverex.app.util.UiText;

import java.util.function.Supplier;

/** Side-effecting onboarding actions and live probes. */
final class PermissionActions {
    /**
     * Holds only static helpers; the private constructor blocks instances.
     */
    private PermissionActions() {
    }

    /**
     * A RuntimeException from the platform call yields false, so callers read a failed probe the
     * same as a denied grant.
     */
    static boolean storage() {
        try {
            return Environment.isExternalStorageManager();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    static boolean overlay(Context context) {
        try {
            return Settings.canDrawOverlays(context);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * From API 33 the runtime POST_NOTIFICATIONS permission must be held first; below 33 there is
     * no such runtime permission, so only the app-level notification switch decides.
     */
    static boolean notifications(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 33
                    && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * The granted verdict is left to BatteryBackgroundState, using the two flags that batteryState
     * gathers.
     */
    static boolean batteryUnrestricted(Context context) {
        return BatteryBackgroundState.granted(batteryState(context));
    }

    /**
     * The two probes sit in separate try blocks, so a failure in one does not discard the other's
     * answer. Each flag stays false when its service is missing or throws. For example, an app
     * exempt from optimizations but background-restricted passes of(true, true).
     */
    static BatteryBackgroundState.State batteryState(Context context) {
        boolean ignoring = false;
        boolean restricted = false;
        try {
            PowerManager powerManager = context.getSystemService(PowerManager.class);
            ignoring = powerManager != null
                    && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
        } catch (RuntimeException ignored) {
            // Treated as not exempt from battery optimizations.
        }
        try {
            ActivityManager activityManager = context.getSystemService(ActivityManager.class);
            restricted = activityManager != null && activityManager.isBackgroundRestricted();
        } catch (RuntimeException ignored) {
            // Treated as not background restricted.
        }
        return BatteryBackgroundState.of(ignoring, restricted);
    }

    /**
     * Opens the same battery screen as openBattery, with the same failure toast.
     */
    static void openAppDetails(AppCompatActivity activity) {
        DeviceGrantsFragment.openBatterySettings(
            activity, activity::startActivity,
            () -> toast(activity, UiText.text("\u65e0\u6cd5\u6253\u5f00\u7535\u6c60\u4f18\u5316\u8bbe\u7f6e")));
    }

    static String accessibilityState(Context context) {
        return DshaAccessibilityService.enabledState(context);
    }

    static boolean accessibilityConnected(Context context) {
        // True only when the enabled-state string is exactly "YES" and the service also reports a
        // live connection; enabled but not yet bound gives false.
        return "YES".equals(accessibilityState(context)) && DshaAccessibilityService.connected();
    }

    /**
     * Tries the per-package all-files screen first. Catching Throwable lets any failure fall
     * through to the general list, which has no package URI. Only when that fails too does a toast
     * show the second failure's message.
     */
    static void openAllFilesAccess(AppCompatActivity activity) {
        try {
            activity.startActivity(new Intent(
                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())));
        } catch (Throwable ignored) {
            try {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            } catch (Throwable fallbackFailure) {
                toast(activity, UiText.format("\u6253\u5f00\u8bbe\u7f6e\u5931\u8d25\uff1a%s", fallbackFailure.getMessage()));
            }
        }
    }

    static void openBattery(AppCompatActivity activity) {
        DeviceGrantsFragment.openBatterySettings(
            activity, activity::startActivity,
            () -> toast(activity, UiText.text("\u65e0\u6cd5\u6253\u5f00\u7535\u6c60\u4f18\u5316\u8bbe\u7f6e")));
    }

    /**
     * Tries the per-package overlay screen, then the app details screen, and shows a toast only if
     * both throw. Unlike openAllFilesAccess, only RuntimeException is caught here.
     */
    static void openOverlay(AppCompatActivity activity) {
        try {
            activity.startActivity(new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())));
        } catch (RuntimeException ignored) {
            try {
                activity.startActivity(new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())));
            } catch (RuntimeException detailsFailure) {
                toast(activity, UiText.choose("请在系统设置中允许 DSHA 显示在其他应用上层。",
                    "Allow DSHA to display over other apps in system settings."));
            }
        }
    }

    static void openNotificationSettings(AppCompatActivity activity) {
        try {
            // The intent is built by AssistantService, so the exact screen it opens is decided
            // there.
            activity.startActivity(AssistantService.notificationSettingsIntent(activity));
        } catch (RuntimeException ignored) {
            toast(activity, UiText.choose("无法打开系统通知设置",
                "Could not open notification settings"));
        }
    }

    static void openAccessibility(AppCompatActivity activity) {
        AccessibilitySetupActivity.openSettings(activity);
    }

    /**
     * A null launch intent means no manager app was found, so the toast explains this and returns
     * before startActivity is called.
     */
    static void openShizukuManager(AppCompatActivity activity) {
        Intent intent = ShizukuManagerCompat.launchIntent(activity);
        if (intent == null) {
            toast(activity, UiText.choose("尚未安装 Stellar 或 Shizuku。可先安装 Stellar。",
                "Neither Stellar nor Shizuku is installed. Install Stellar first."));
            return;
        }
        try {
            activity.startActivity(intent);
        } catch (RuntimeException e) {
            toast(activity, UiText.format("无法打开管理器：%s", e.getMessage()));
        }
    }

    static void openStellarInstall(AppCompatActivity activity) {
        try {
            // ACTION_VIEW hands the release page to whatever app handles web links; if none can,
            // the toast tells the user where to install it by hand.
            activity.startActivity(new Intent(
                Intent.ACTION_VIEW, Uri.parse("https://github.com/roro2239/Stellar/releases"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException e) {
            toast(activity, UiText.choose("尚未安装 Stellar。请到 GitHub roro2239/Stellar 安装，并在设置中开启「Shizuku 兼容层」。",
                "Stellar is not installed. Install it from GitHub roro2239/Stellar and enable the Shizuku compatibility layer."));
        }
    }

    /** Shows a long toast, ignoring failures. */
    static void toast(Context context, CharSequence message) {
        try {
            Toast.makeText(
                    context, message, Toast.LENGTH_LONG)
                .show();
        } catch (RuntimeException ignored) {
            // Feedback is best-effort.
        }
    }

    /** Runs a blocking channel probe off the main thread and shows the verdict in a dialog. */
    static void verify(AppCompatActivity activity, View button,
                       Supplier<String> probe, Runnable then) {
        // The button stays disabled while the probe runs, so a second tap cannot start an
        // overlapping probe.
        button.setEnabled(false);
        // The probe may block, so it runs on its own named thread instead of the main thread.
        new Thread(() -> {
            String result;
            try {
                result = probe.get();
            } catch (Throwable e) {
                // A thrown error is turned into its string form and redacted before it can be
                // shown in the dialog.
                result = SensitiveData.redact(String.valueOf(e));
            }
            final String verdict = result;
            activity.runOnUiThread(() -> {
                // If the activity closed during the probe, nothing is shown and `then` is not run;
                // the button is not re-enabled either.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                button.setEnabled(true);
                new DshaDialogBuilder(activity)
                    .setTitle(UiText.text("设备通道验证"))
                    .setMessage(UiText.raw(verdict))
                    .setPositiveButton(UiText.text("知道了"), null)
                    .show();
                // `then` runs on the UI thread after the dialog is shown, for example so a caller
                // can refresh row state.
                if (then != null) then.run();
            });
        }, "onboarding-channel-probe").start();
    }
}
