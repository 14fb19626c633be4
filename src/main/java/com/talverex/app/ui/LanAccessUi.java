package com.talverex.app.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.materialswitch.MaterialSwitch;

import com.talverex.app.LanProxyService;
import com.talverex.app.R;
import com.talverex.app.bridge.LocalNetworkAccess;
import com.talverex.app.core.ConfigStore;
import com.talverex.app.core.HarnessController;
import com.talverex.app.util.LanAccessPresentation;
import com.talverex.app.util.LanAddressPolicy;
import com.talverex.app.util.LanPassword;
import com.talverex.app.util.UiText;

/** The access-address dialog and the LAN and port-draft rows of the settings list. */
public final class LanAccessUi {
    private LanAccessUi() {}

    /** Opened from the quick actions' Address row. */
    public static void showAddresses(Activity activity) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_access_address, null);
        AlertDialog dialog = new DshaDialogBuilder(activity)
                .setTitle(UiText.choose("访问地址", "Access addresses"))
                .setView(view)
                .create();
        CompoundButton toggle = view.findViewById(R.id.access_lan_toggle);
        toggle.setText(UiText.choose("局域网访问", "LAN access"));
        Runnable render = () -> {
            toggle.setChecked(new ConfigStore(activity).isLanMode());
            renderAddresses(activity, view);
        };
        render.run();
        toggle.setOnClickListener(v -> setLanMode(activity, toggle.isChecked(), render));
        Button close = view.findViewById(R.id.access_close);
        close.setText(UiText.choose("关闭", "Close"));
        close.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private static void renderAddresses(Activity activity, View view) {
        HarnessController harness = HarnessController.get(activity);
        int webPort = harness.getWebPort();
        ConfigStore config = new ConfigStore(activity);
        ((TextView) view.findViewById(R.id.access_body)).setText(
                (webPort > 0 ? UiText.choose("本机：", "This device: ") + "http://127.0.0.1:" + webPort + "/"
                        : UiText.choose("DSH 未运行。", "DSH is not running."))
                        + (config.isLanMode() ? "\n" + UiText.choose(
                                "局域网连接不加密，只在可信网络中开启。",
                                "LAN traffic is not encrypted; use it only on trusted networks.") : ""));
        long authGeneration = LanProxyService.authGeneration();
        LanAccessPresentation presentation = LanAccessPresentation.capture(
                config.isLanMode(), LocalNetworkAccess.granted(activity), authGeneration,
                authGeneration == harness.getWebGeneration(), LanProxyService.port(),
                LanAddressPolicy.currentDiscovery());
        ((TextView) view.findViewById(R.id.lan_addr)).setText(describe(presentation));
        Button copy = view.findViewById(R.id.access_copy);
        copy.setText(UiText.choose("复制", "Copy"));
        copy.setEnabled(presentation.state == LanAccessPresentation.State.READY);
        copy.setOnClickListener(v -> {
            String service = presentation.services.get(0);
            // The snapshot is copied only while its run still holds the cookie it was shown for.
            if (!presentation.stillOffers(LanProxyService.authGeneration(), service)) {
                renderAddresses(activity, view);
                return;
            }
            activity.getSystemService(ClipboardManager.class)
                    .setPrimaryClip(ClipData.newPlainText("DSHA", service));
        });
    }

    static String describe(LanAccessPresentation presentation) {
        return switch (presentation.state) {
            case DISABLED -> UiText.choose("局域网访问未开启。", "LAN access is off.");
            case PERMISSION_REQUIRED -> UiText.choose("需要本地网络权限。", "Local network permission is needed.");
            case WAITING_AUTH -> UiText.choose("等待 DSH 就绪。", "Waiting for DSH to be ready.");
            case LISTENER_UNAVAILABLE -> UiText.choose("局域网端口未在监听。", "The LAN port is not listening.");
            case DISCOVERY_DENIED -> UiText.choose("无权读取网络地址。", "Reading network addresses was denied.");
            case DISCOVERY_FAILED -> UiText.choose("无法读取网络地址。", "Network addresses could not be read.");
            case IPV6_ONLY -> UiText.choose("当前网络只有 IPv6 地址。", "This network has IPv6 addresses only.");
            case NO_ADDRESS -> UiText.choose("未连接局域网。", "Not connected to a LAN.");
            case READY -> String.join("\n", presentation.services);
        };
    }

    /** The LAN rows and the port-draft row, for the settings list. */
    public static View settingsRows(Activity activity) {
        LinearLayout rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        rows.setPadding(pad, pad / 2, pad, pad / 2);
        MaterialSwitch mode = new MaterialSwitch(activity);
        mode.setId(R.id.config_lan_mode);
        mode.setText(UiText.choose("局域网访问", "LAN access"));
        TextView hint = row(rows, mode, R.id.config_lan_hint, UiText.choose(
                "同一网络的设备凭密码打开对话页", "Devices on the same network open the page with a password"));
        hint.setTextColor(activity.getColor(R.color.shell_text_muted));
        TextView status = row(rows, null, R.id.config_lan_password_status, "");
        Button password = new Button(activity);
        password.setId(R.id.config_lan_password);
        password.setText(UiText.choose("设置密码", "Set password"));
        rows.addView(password);
        TextView restore = row(rows, null, R.id.config_restore_port_drafts,
                UiText.choose("恢复旧端口草稿", "Restore previous-port drafts"));
        restore.setPadding(0, pad, 0, pad / 2);
        Runnable render = () -> {
            mode.setChecked(new ConfigStore(activity).isLanMode());
            status.setText(verifier(activity) == null
                    ? UiText.choose("未设置访问密码", "No access password set")
                    : UiText.choose("已设置访问密码", "Access password set"));
        };
        password.setOnClickListener(v -> passwordDialog(activity, render));
        mode.setOnClickListener(v -> setLanMode(activity, mode.isChecked(), render));
        restore.setOnClickListener(v -> BrowserOriginRestore.show(activity));
        render.run();
        return rows;
    }

    private static TextView row(LinearLayout rows, View before, int id, String text) {
        if (before != null) rows.addView(before);
        TextView view = new TextView(rows.getContext());
        view.setId(id);
        view.setText(text);
        rows.addView(view);
        return view;
    }

    private static String verifier(Context context) {
        return context.getSharedPreferences(ConfigStore.PREFS, Context.MODE_PRIVATE)
                .getString(LanPassword.PREF_KEY, null);
    }

    /** LAN access needs a password first; turning it off stops the proxy. */
    static void setLanMode(Activity activity, boolean on, Runnable render) {
        if (on && verifier(activity) == null) {
            passwordDialog(activity, () -> {
                if (verifier(activity) != null) setLanMode(activity, true, render);
            });
            render.run();
            return;
        }
        new ConfigStore(activity).setLanMode(on);
        if (on) {
            LocalNetworkAccess.applyConfiguredFeatures(activity);
        } else {
            LanProxyService.stop(activity);
        }
        render.run();
    }

    static void passwordDialog(Activity activity, Runnable saved) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad / 2, pad, 0);
        EditText first = passwordField(activity, UiText.choose("新密码（8-128 位）", "New password (8-128 characters)"));
        EditText second = passwordField(activity, UiText.choose("再次输入", "Repeat it"));
        box.addView(first);
        box.addView(second);
        new DshaDialogBuilder(activity)
                .setTitle(UiText.choose("局域网访问密码", "LAN access password"))
                .setView(box)
                .setPositiveButton(UiText.choose("保存", "Save"), (dialog, which) -> {
                    String value = first.getText().toString();
                    if (!LanPassword.validPassword(value) || !value.equals(second.getText().toString())) {
                        Toast.makeText(activity, UiText.choose("两次输入需一致，且为 8-128 位。",
                                "Both entries must match and have 8 to 128 characters."),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    activity.getSharedPreferences(ConfigStore.PREFS, Context.MODE_PRIVATE).edit()
                            .putString(LanPassword.PREF_KEY, LanPassword.create(value)).apply();
                    LanProxyService.passwordChanged();
                    saved.run();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static EditText passwordField(Context context, String hint) {
        EditText field = new EditText(context);
        field.setHint(hint);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return field;
    }
}
