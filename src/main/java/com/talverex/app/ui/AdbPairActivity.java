package com.talverex.app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talverex.app.DeviceBridgeService;
import com.talverex.app.R;
import com.talverex.app.bridge.AdbBridge;
import com.talverex.app.util.DeviceCommandResult;
import com.talverex.app.util.SensitiveData;
import com.talverex.app.util.UiText;

/**
 * Pairs the ADB channel with this device's wireless debugging: the debugging address
 * (host:port), the pairing port and the six-digit code, then a verified connection.
 */
public final class AdbPairActivity extends AppCompatActivity {
    private TextView status;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adb_pair);
        status = findViewById(R.id.adb_pair_status);
        EditText address = findViewById(R.id.adb_pair_host);
        EditText port = findViewById(R.id.adb_pair_port);
        EditText code = findViewById(R.id.adb_pair_code);
        address.setHint(UiText.choose("IP 地址和端口", "IP address & port"));
        port.setHint(UiText.choose("配对端口", "Pairing port"));
        code.setHint(UiText.choose("配对码", "Pairing code"));
        ((TextView) findViewById(R.id.adb_pair_back)).setText(UiText.choose("返回", "Back"));
        ((TextView) findViewById(R.id.adb_pair_start)).setText(UiText.choose("配对并连接", "Pair and connect"));
        ((TextView) findViewById(R.id.adb_pair_settings)).setText(UiText.choose("开发者选项", "Developer options"));
        ((TextView) findViewById(R.id.adb_pair_disconnect)).setText(UiText.choose("断开并关闭 ADB 通道", "Disconnect and turn off ADB"));
        findViewById(R.id.adb_pair_back).setOnClickListener(v -> finish());
        findViewById(R.id.adb_pair_settings).setOnClickListener(v -> {
            try {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
            } catch (ActivityNotFoundException e) {
                PermissionActions.toast(this, UiText.format("打开设置失败：%s", e.getMessage()));
            }
        });
        findViewById(R.id.adb_pair_start).setOnClickListener(v -> pair(address.getText().toString().trim(),
                port.getText().toString().trim(), code.getText().toString().trim()));
        findViewById(R.id.adb_pair_disconnect).setOnClickListener(v -> {
            DeviceBridgeService.setAdb(this, false, "");
            render();
        });
        render();
    }

    private void render() {
        status.setText(DeviceBridgeService.isAdbEnabled(this)
                ? DeviceBridgeService.endpoint(this) + " · " + DeviceBridgeService.adbState
                : UiText.text("尚未配对"));
    }

    private void pair(String address, String pairingPort, String code) {
        int colon = address.lastIndexOf(':');
        int connectPort;
        int port;
        try {
            connectPort = Integer.parseInt(address.substring(colon + 1));
            port = Integer.parseInt(pairingPort);
        } catch (RuntimeException invalid) {
            status.setText(UiText.choose("地址或端口无效", "Invalid address or port"));
            return;
        }
        String host = address.substring(0, Math.max(colon, 0));
        status.setText(UiText.choose("正在配对…", "Pairing…"));
        new Thread(() -> {
            String paired = AdbBridge.pair(this, host, port, code);
            String result = DeviceCommandResult.exitCode(paired) == 0
                    ? AdbBridge.connect(this, host, connectPort) : paired;
            boolean ok = DeviceCommandResult.exitCode(result) == 0;
            if (ok) DeviceBridgeService.setAdb(this, true, host + ":" + connectPort);
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                // The connect proved a shell answers: connected, before the service reconnects.
                if (ok) status.setText(host + ":" + connectPort + " · connected");
                else status.setText(SensitiveData.redact(result));
            });
        }, "adb-pair").start();
    }
}
