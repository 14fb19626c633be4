package com.talverex.app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.talverex.app.R;
import com.talverex.app.backup.BackupErrorCode;
import com.talverex.app.backup.HostMaintenancePending;
import com.talverex.app.core.BackupTask;
import com.talverex.app.core.TestPackageFeedbackExporter;
import com.talverex.app.util.BackupTaskKinds;
import com.talverex.app.util.BackupTaskState;
import com.talverex.app.util.MaintenanceErrorText;
import com.talverex.app.util.UiStateText;
import com.talverex.app.util.UiText;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** Maintenance records and the feedback archive, which the user saves to a document or shares. */
public final class DiagnosticActivity extends AppCompatActivity {
    static final String EXTRA_LOGS = "download_logs";
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private final ActivityResultLauncher<String> save = registerForActivityResult(
            new ActivityResultContracts.CreateDocument("application/gzip"), this::saveTo);
    private File staged;

    /** Opens the page on its feedback export. */
    public static Intent downloadLogs(Context context) {
        return new Intent(context, DiagnosticActivity.class).putExtra(EXTRA_LOGS, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics);
        ((TextView) findViewById(R.id.diagnostic_headline)).setText(UiText.choose("维护记录与诊断", "Maintenance records and diagnostics"));
        ((TextView) findViewById(R.id.diagnostic_feedback_title)).setText(UiText.choose("反馈日志", "Feedback log"));
        ((TextView) findViewById(R.id.diagnostic_feedback_sub)).setText(UiText.choose(
                "在本机生成脱敏的诊断包（tar.gz），由你决定保存或分享；不会自动上传。",
                "Builds a redacted diagnostic archive (tar.gz) on this device for you to save or share; nothing is uploaded."));
        Button export = findViewById(R.id.diagnostic_feedback_export);
        export.setText(UiText.choose("保存反馈日志", "Save feedback log"));
        export.setOnClickListener(view -> stage(archive -> save.launch(TestPackageFeedbackExporter.filename())));
        Button share = findViewById(R.id.diagnostic_export);
        share.setText(UiText.text("分享反馈日志"));
        share.setOnClickListener(view -> stage(archive ->
                startActivity(TestPackageFeedbackExporter.shareIntent(this, archive))));
        Button network = findViewById(R.id.diagnostic_tools_network);
        network.setText(UiText.choose("网络健康", "Network health"));
        network.setOnClickListener(view -> NetworkHealthSheet.show(this));
        if (getIntent().getBooleanExtra(EXTRA_LOGS, false)) export.requestFocus();
        renderRecords();
    }

    private void renderRecords() {
        Context app = getApplicationContext();
        IO.execute(() -> {
            List<HostMaintenancePending.Check> checks = HostMaintenancePending.inspectAll(app.getFilesDir());
            BackupTaskState.Snapshot task = BackupTask.get(app).snapshot();
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                ((TextView) findViewById(R.id.diagnostic_status)).setText(task.id == 0L
                        ? UiText.choose("还没有维护任务。", "No maintenance task yet.")
                        : taskLine(task));
                LinearLayout history = findViewById(R.id.diagnostic_history);
                history.removeAllViews();
                for (HostMaintenancePending.Check check : checks) {
                    TextView row = new TextView(this);
                    row.setText(check.domain + " · " + check.state + (check.blocked ? " · " + UiText.choose("未完成", "unfinished") : "")
                            + "\n" + check.operation + (check.code.isEmpty() ? "" : " · " + check.code));
                    row.setPadding(0, 0, 0, (int) (8 * getResources().getDisplayMetrics().density));
                    history.addView(row);
                }
                TextView empty = findViewById(R.id.diagnostic_empty);
                empty.setText(UiText.choose("没有维护记录。", "No maintenance records."));
                empty.setVisibility(checks.isEmpty() ? android.view.View.VISIBLE : android.view.View.GONE);
            });
        });
    }

    private static String taskLine(BackupTaskState.Snapshot task) {
        String kind = BackupTaskKinds.display(task.kind, true);
        String line = "#" + task.id + " " + UiText.text(kind) + " · " + task.status;
        if (!task.lastStage.isEmpty()) line += "\n" + UiStateText.render(task.lastStage);
        String detail = MaintenanceErrorText.render(task.detail);
        return detail.isEmpty() || task.detail.equals(task.lastStage) ? line : line + "\n" + detail;
    }

    /** Builds the archive off the main thread, then hands it on. */
    private void stage(Consumer<File> then) {
        Context app = getApplicationContext();
        status(UiText.choose("正在生成反馈日志…", "Building the feedback log…"), false);
        IO.execute(() -> {
            try {
                File archive = TestPackageFeedbackExporter.stage(app);
                runOnUiThread(() -> {
                    staged = archive;
                    status(UiText.choose("反馈日志已生成。", "Feedback log built."), true);
                    then.accept(archive);
                });
            } catch (Exception e) {
                runOnUiThread(() -> status(UiText.choose("生成失败：", "Build failed: ") + BackupErrorCode.from(e), true));
            }
        });
    }

    private void saveTo(Uri destination) {
        File archive = staged;
        if (destination == null || archive == null) {
            status(UiText.choose("未保存。", "Not saved."), true);
            return;
        }
        Context app = getApplicationContext();
        status(UiText.choose("正在保存…", "Saving…"), false);
        IO.execute(() -> {
            String result;
            try {
                TestPackageFeedbackExporter.writeTo(app, destination, archive);
                result = UiText.choose("反馈日志已保存并校验。", "Feedback log saved and verified.");
            } catch (Exception e) {
                result = UiText.choose("保存失败：", "Save failed: ") + e.getMessage();
            }
            String shown = result;
            runOnUiThread(() -> status(shown, true));
        });
    }

    private void status(String text, boolean idle) {
        if (isFinishing() || isDestroyed()) return;
        ((TextView) findViewById(R.id.diagnostic_feedback_status)).setText(text);
        findViewById(R.id.diagnostic_feedback_export).setEnabled(idle);
        findViewById(R.id.diagnostic_export).setEnabled(idle);
    }
}
