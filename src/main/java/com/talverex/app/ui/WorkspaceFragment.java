package com.talverex.app.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.talverex.app.R;
import com.talverex.app.backup.BackupErrorCode;
import com.talverex.app.backup.OneClickBackup;
import com.talverex.app.core.ConfigStore;
import com.talverex.app.core.HostConfigService;
import com.talverex.app.core.MaintenanceCoordinator;
import com.talverex.app.util.MaintenanceGate;
import com.talverex.app.util.UiText;

import java.io.IOException;

/** Workspace page: one-click backup to Download, the skills page and the DSH configuration reset. */
public final class WorkspaceFragment extends Fragment {
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle state) {
        View v = inflater.inflate(R.layout.fragment_workspace, container, false);
        ((TextView) v.findViewById(R.id.workspace_section_backup)).setText(UiText.choose("数据与备份", "Data and backup"));
        OneClickBackup backup = new ViewModelProvider(requireActivity()).get(OneClickBackup.class);
        Button start = v.findViewById(R.id.workspace_backup);
        TextView status = v.findViewById(R.id.workspace_backup_status);
        backup.status.observe(getViewLifecycleOwner(), status::setText);
        backup.busy.observe(getViewLifecycleOwner(), busy -> start.setText(busy
                ? UiText.choose("取消备份", "Cancel backup")
                : UiText.choose("一键备份到下载目录", "One-click backup to Download")));
        start.setOnClickListener(b -> {
            if (Boolean.TRUE.equals(backup.busy.getValue())) backup.cancel();
            else backup.start();
        });
        ((TextView) v.findViewById(R.id.workspace_entry)).setText(UiText.choose("技能", "Skills"));
        v.findViewById(R.id.workspace_skills).setOnClickListener(r -> SettingsPanes.open(this, new SkillsFragment(), "skills"));
        Button reset = v.findViewById(R.id.workspace_reset);
        reset.setText(UiText.choose("重置 DSH 配置", "Reset DSH configuration"));
        reset.setOnClickListener(b -> new DshaDialogBuilder(requireContext())
                .setTitle(UiText.choose("重置 DSH 配置？", "Reset DSH configuration?"))
                .setMessage(UiText.choose("DSH 的配置文件换成默认配置；对话、插件、技能和已保存的 API 密钥保留，原配置另存一份。",
                        "DSH's configuration file is replaced with the defaults; conversations, plugins, skills and the saved API key stay, and the original is kept aside."))
                .setPositiveButton(UiText.choose("重置", "Reset"), (d, w) -> reset())
                .setNegativeButton(UiText.choose("取消", "Cancel"), null)
                .show());
        return v;
    }

    /** Runs the reset holding maintenance, so it never overlaps a maintenance task or a backup. */
    private void reset() {
        Context app = requireContext().getApplicationContext();
        TextView status = requireView().findViewById(R.id.workspace_status);
        status.setText(UiText.choose("正在重置…", "Resetting…"));
        new Thread(() -> {
            String text;
            if (!MaintenanceGate.shared().enter()) {
                text = UiText.choose("维护任务正在运行，请稍后再试。", "A maintenance task is running; try again later.");
            } else {
                try {
                    synchronized (MaintenanceCoordinator.archiveLock()) {
                        text = new HostConfigService(app, new ConfigStore(app)).reset();
                    }
                } catch (IOException e) {
                    text = UiText.format(UiText.choose("重置未完成：%s", "Reset did not finish: %s"), BackupErrorCode.from(e));
                } finally {
                    MaintenanceGate.shared().exit();
                }
            }
            String shown = text;
            main.post(() -> {
                if (getView() != null) ((TextView) getView().findViewById(R.id.workspace_status)).setText(shown);
            });
        }, "config-reset").start();
    }
}
