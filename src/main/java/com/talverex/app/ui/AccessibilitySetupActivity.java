package com.talverex.app.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talverex.app.DshaAccessibilityService;
import com.talverex.app.R;
import com.talverex.app.core.DiagnosticLog;
import com.talverex.app.util.AccessibilityEnableList;
import com.talverex.app.util.AccessibilityRepairState;
import com.talverex.app.util.SensitiveData;
import com.talverex.app.util.UiText;

/**
 * Guide to turning on the screen-control accessibility service. With WRITE_SECURE_SETTINGS
 * (granted over ADB) it can enable the service directly, or turn it off and on again when the
 * system has not connected it.
 */
public final class AccessibilitySetupActivity extends AppCompatActivity {
    private TextView status;
    private LinearLayout actions;

    /** Opens the system accessibility list, with this app's service highlighted where supported. */
    public static void openSettings(AppCompatActivity activity) {
        String component = DshaAccessibilityService.component(activity);
        Bundle args = new Bundle();
        args.putString(":settings:fragment_args_key", component);
        try {
            activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                    .putExtra(":settings:fragment_args_key", component)
                    .putExtra(":settings:show_fragment_args", args));
        } catch (ActivityNotFoundException e) {
            PermissionActions.toast(activity, UiText.choose("无法打开无障碍设置", "Could not open accessibility settings"));
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CardPage page = new CardPage(this, getString(R.string.computer_use_title), UiText.format(UiText.choose(
                "在无障碍设置中开启「%s」。提示“受限设置”时，先在应用详情右上角菜单中允许。",
                "Turn on “%s” in accessibility settings. If restricted settings are reported, allow them from the app-info menu first."),
                getString(R.string.accessibility_service_label)));
        LinearLayout card = page.card();
        status = page.text("", 15, R.color.shell_text);
        card.addView(status);
        actions = page.column();
        card.addView(actions);
        setContentView(page.root);
    }

    @Override protected void onResume() {
        super.onResume();
        render();
    }

    private void render() {
        String enabled = DshaAccessibilityService.enabledState(this);
        boolean connected = DshaAccessibilityService.connected();
        status.setText("YES".equals(enabled)
                ? connected ? UiText.choose("已连接", "Connected") : UiText.choose("已开启，等待系统连接", "On, waiting for the system")
                : "NO".equals(enabled) ? UiText.choose("未开启", "Off") : UiText.choose("暂时无法确认状态", "Status unavailable"));
        actions.removeAllViews();
        boolean writable = checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS)
                == PackageManager.PERMISSION_GRANTED;
        if (writable && "NO".equals(enabled)) {
            CardPage.button(this, actions, UiText.choose("直接开启", "Turn on directly"), true, this::enableDirectly);
        }
        if (writable && "YES".equals(enabled) && !connected) {
            CardPage.button(this, actions, UiText.choose("重新连接服务", "Reconnect the service"), true, this::repair);
        }
        CardPage.button(this, actions, UiText.choose("无障碍设置", "Accessibility settings"), !writable,
                () -> openSettings(this));
        CardPage.button(this, actions, UiText.choose("打开应用详情", "Open app info"), false, () -> {
            try {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())));
            } catch (ActivityNotFoundException ignored) {
                PermissionActions.toast(this, UiText.choose("无法打开应用详情", "Could not open app info"));
            }
        });
    }

    private void enableDirectly() {
        ContentResolver resolver = getContentResolver();
        try {
            String list = AccessibilityEnableList.addOwn(Settings.Secure.getString(resolver,
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES), DshaAccessibilityService.component(this));
            Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, list);
            Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        } catch (RuntimeException failed) {
            PermissionActions.toast(this, UiText.choose("无法写入系统设置，请手动开启", "Could not change system settings; turn it on manually"));
        }
        render();
    }

    /** Turns the service off and on again through the repair state machine, off the main thread. */
    private void repair() {
        Context app = getApplicationContext();
        AccessibilityRepairState.Attempt attempt = DshaAccessibilityService.REPAIR.begin("a11y-setup", ports(app));
        if (attempt == null) {
            PermissionActions.toast(this, UiText.choose("刚刚尝试过，请稍后再试", "Tried just now; try again shortly"));
            return;
        }
        new Thread(() -> {
            if (DshaAccessibilityService.REPAIR.disable(attempt)) {
                SystemClock.sleep(800);
                DshaAccessibilityService.REPAIR.restore(attempt);
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!isFinishing() && !isDestroyed()) render();
            });
        }, "a11y-repair").start();
    }

    private static AccessibilityRepairState.Ports ports(Context app) {
        ContentResolver resolver = app.getContentResolver();
        String own = DshaAccessibilityService.component(app);
        return new AccessibilityRepairState.Ports() {
            @Override public long now() { return SystemClock.elapsedRealtime(); }
            @Override public boolean current() { return true; }
            @Override public boolean permitted() {
                return app.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS)
                        == PackageManager.PERMISSION_GRANTED;
            }
            @Override public boolean connected() { return DshaAccessibilityService.connected(); }
            @Override public String readEnabled() {
                String list = Settings.Secure.getString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                return list == null ? "" : list;
            }
            @Override public boolean writeEnabled(String enabled) {
                return Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, enabled);
            }
            @Override public void revokeScreenRequests() { DshaAccessibilityService.revokeRequests(); }
            @Override public boolean ownComponent(String component) {
                return AccessibilityEnableList.containsOwn(component, own);
            }
            @Override public void diagnostic(long epoch, String operation, Throwable error) {
                DiagnosticLog.record(app, "a11y-repair", operation + " " + SensitiveData.redact(String.valueOf(error)));
            }
        };
    }
}
