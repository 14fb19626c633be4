package com.talverex.app.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talverex.app.R;
import com.talverex.app.core.PluginRepository;
import com.talverex.app.plugins.PluginManagementEngine;
import com.talverex.app.plugins.PluginOperationQueue;
import com.talverex.app.util.PluginInstallLink;
import com.talverex.app.util.UiText;

import java.util.Locale;

/** Opened by a plugin link: shows what the link would install and installs only after confirmation. */
public final class PluginInstallActivity extends AppCompatActivity {
    private PluginManagementEngine engine;
    private TextView status, details;
    private Button confirm;
    private String inspection = "", installation = "";
    private String invalid = "";

    private static String t(String zh, String en, Object... args) {
        return String.format(Locale.ROOT, UiText.choose(zh, en), args);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        String link = getIntent().getDataString();
        if (PluginInstallLink.management(link)) {
            PluginNavigation.open(this, link);
            finish();
            return;
        }
        setContentView(R.layout.activity_plugin_install);
        status = findViewById(R.id.link_install_status);
        details = findViewById(R.id.link_install_details);
        confirm = findViewById(R.id.link_install_confirm);
        confirm.setText(t("安装", "Install"));
        ((Button) findViewById(R.id.link_install_manage)).setText(t("管理插件", "Manage plugins"));
        ((Button) findViewById(R.id.link_install_close)).setText(t("关闭", "Close"));
        engine = PluginManagementEngine.get(this);
        try {
            PluginInstallLink parsed = PluginInstallLink.parse(link);
            inspection = engine.inspect(parsed.source, parsed.title, parsed.expectedId, parsed.expectedVersion);
        } catch (IllegalArgumentException e) {
            invalid = e.getMessage();
        }
        confirm.setOnClickListener(v -> {
            installation = engine.confirmPreview();
            render();
        });
        findViewById(R.id.link_install_close).setOnClickListener(v -> {
            if (installation.isEmpty()) engine.discardPreview();
            finish();
        });
        findViewById(R.id.link_install_manage).setOnClickListener(v -> {
            startActivity(MainActivity.navigationIntent(this).putExtra("open_plugins", true));
            finish();
        });
        engine.state().observe(this, s -> render());
        render();
    }

    private void render() {
        PluginOperationQueue.Operation inspected = engine.operation(inspection);
        PluginOperationQueue.Operation installing = engine.operation(installation);
        PluginRepository.Preview preview = engine.operationPreview(inspection);
        boolean ready = preview != null && installation.isEmpty();
        confirm.setEnabled(ready);
        confirm.setVisibility(installing == null ? View.VISIBLE : View.GONE);
        if (!invalid.isEmpty()) {
            status.setText(t("插件链接无效", "Invalid plugin link"));
            details.setText(invalid);
        } else if (installing != null) {
            boolean done = installing.phase == PluginOperationQueue.Phase.SUCCEEDED && engine.installationSucceeded();
            status.setText(installing.pending() ? t("正在安装…", "Installing…")
                    : done ? t("已安装", "Installed") : t("安装失败", "Install failed"));
            details.setText(done ? engine.installedDescription() : installing.message);
        } else if (preview != null) {
            status.setText(t("安装 %s？", "Install %s?", preview.title));
            details.setText(t("%s %s\n%s\n来源：%s", "%s %s\n%s\nSource: %s",
                    preview.name, preview.version, preview.description, preview.source));
        } else if (inspected == null || inspected.pending()) {
            status.setText(t("正在读取插件信息…", "Reading plugin details…"));
        } else {
            status.setText(t("无法读取此插件", "Cannot read this plugin"));
            details.setText(inspected.message);
        }
    }
}
