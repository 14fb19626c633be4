package com.talverex.app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.talverex.app.R;
import com.talverex.app.core.BackupTask;
import com.talverex.app.core.HarnessController;
import com.talverex.app.core.StartupRepairs;
import com.talverex.app.recovery.RecoveryController;
import com.talverex.app.util.DeployStages;
import com.talverex.app.util.MaintenanceErrorText;
import com.talverex.app.util.StartupRecoveryState;
import com.talverex.app.util.UiText;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The recovery page: why DSH is not running, the maintenance state, and the emergency DSH. */
public final class RecoveryActivity extends AppCompatActivity {
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private final Runnable emergencyChanged = () -> runOnUiThread(this::renderEmergency);
    private DeployMonitor monitor;
    private RecoveryController emergency;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extract);
        emergency = RecoveryController.get(this);
        monitor = new DeployMonitor(this, this, view -> runOnUiThread(() -> {
            renderDeploy(view);
            refreshState();
        }));
        Button retry = findViewById(R.id.extract_retry);
        retry.setOnClickListener(view -> RuntimeMaintenanceStarter.confirmRetry(this, monitor::refreshNow));
        ((Button) findViewById(R.id.extract_logs)).setText(UiText.choose("查看本次维护记录", "View maintenance record"));
        findViewById(R.id.extract_logs).setOnClickListener(view -> startActivity(DiagnosticActivity.downloadLogs(this)));
        ((Button) findViewById(R.id.extract_copy_support)).setText(UiText.choose("复制给支持", "Copy for support"));
        findViewById(R.id.extract_copy_support).setOnClickListener(view -> {
            DeviceSupportProbe.copy(this, DeviceSupportProbe.sample(this));
            Toast.makeText(this, UiText.choose("已复制本机环境摘要。", "Copied the device summary."), Toast.LENGTH_SHORT).show();
        });
        findViewById(R.id.extract_emergency).setOnClickListener(view -> {
            if (running()) emergency.stop();
            else if (!emergency.start()) renderEmergency();
        });
        ((Button) findViewById(R.id.extract_rescue)).setText(UiText.choose("打开应急 DSH", "Open emergency DSH"));
        findViewById(R.id.extract_rescue).setOnClickListener(view -> {
            String url = emergency.snapshot().url;
            if (!url.isEmpty()) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        });
        emergency.addListener(emergencyChanged);
        renderDeploy(monitor.current());
        renderEmergency();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshState();
    }

    @Override
    protected void onDestroy() {
        emergency.removeListener(emergencyChanged);
        super.onDestroy();
    }

    /** The page kind from live state: repair pending, task busy, environment, Web. */
    private void refreshState() {
        android.content.Context app = getApplicationContext();
        IO.execute(() -> {
            StartupRecoveryState.Input input = new StartupRecoveryState.Input();
            String failure = "";
            try {
                HarnessController controller = HarnessController.get(app);
                BackupTask task = BackupTask.get(app);
                input.busy = task.busy();
                input.pending = StartupRepairs.pending(app) || task.pendingMaintenance();
                input.environmentReady = controller.isEnvironmentReady();
                input.starting = controller.isStarting();
                input.running = controller.isWebRunning();
                failure = controller.startFailure();
            } catch (RuntimeException e) {
                input.environmentReady = false;
            }
            if (failure != null && !failure.isEmpty()) {
                input.storedFailure = StartupRecoveryState.classify(failure, "", false);
            }
            StartupRecoveryState.Kind kind = StartupRecoveryState.page(input);
            StartupRecoveryState.Failure shown = input.storedFailure;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                ((TextView) findViewById(R.id.extract_pill)).setText(pill(kind));
                ((TextView) findViewById(R.id.extract_lead)).setText(StartupRecoveryState.title(kind,
                        shown == null ? "" : shown.subject, shown == null ? "" : shown.code));
                ((TextView) findViewById(R.id.extract_error)).setText(StartupRecoveryState.detail(kind));
            });
        });
    }

    /** A fault is named by its cause, any other state by itself. */
    private static String pill(StartupRecoveryState.Kind kind) {
        switch (kind) {
            case IDLE: return UiText.choose("未运行", "Not running");
            case RUNNING: return UiText.text("运行中");
            case STARTING: return UiText.choose("正在启动…", "Starting…");
            case STOPPED: return UiText.choose("已停止", "Stopped");
            case ENVIRONMENT: return UiText.text("运行环境未就绪");
            case INTERRUPTED: return StartupRecoveryState.outcomeLabel(StartupRecoveryState.Outcome.INTERRUPTED, kind);
            case PENDING: return UiText.choose("待恢复", "Needs recovery");
            case BUSY: return UiText.text("环境任务进行中");
            default: return StartupRecoveryState.shortKind(kind);
        }
    }

    private void renderDeploy(DeployStages.View view) {
        if (isFinishing() || isDestroyed()) return;
        TextView progress = findViewById(R.id.extract_progress);
        progress.setText(view.visible() ? view.title() + " · " + DeployCard.pillText(view) + "\n" + DeployCard.line(view)
                // Still pending after a task ended: the reason that task gave.
                + (view.phase == DeployStages.Phase.PENDING && !view.detail.isEmpty()
                        ? "\n" + MaintenanceErrorText.render(view.detail) : "")
                : UiText.choose("没有进行中的维护。", "No maintenance in progress."));
        boolean retry = view.phase == DeployStages.Phase.FAILED || view.phase == DeployStages.Phase.PENDING;
        Button button = findViewById(R.id.extract_retry);
        button.setVisibility(retry ? android.view.View.VISIBLE : android.view.View.GONE);
        if (retry) {
            button.setText(RuntimeMaintenanceStarter.retryLabel(RuntimeMaintenanceStarter.retryKind(this,
                    view.mode == DeployStages.Mode.REBUILD), true));
        }
    }

    private boolean running() {
        String state = emergency.snapshot().state;
        return state.equals("STARTING") || state.equals("RUNNING");
    }

    private void renderEmergency() {
        if (isFinishing() || isDestroyed()) return;
        RecoveryController.Snapshot now = emergency.snapshot();
        String state;
        switch (now.state) {
            case "STARTING": state = UiText.choose("应急 DSH 正在启动…", "Emergency DSH is starting…"); break;
            case "RUNNING": state = UiText.choose("应急 DSH 正在运行", "Emergency DSH is running"); break;
            case "FAILED": state = UiText.choose("应急 DSH 未能运行：", "Emergency DSH could not run: ") + now.errorCode; break;
            default: state = UiText.choose("应急 DSH 使用独立配置启动，不经过常规启动检查。",
                    "Emergency DSH starts with its own profile, outside the normal start checks.");
        }
        ((TextView) findViewById(R.id.extract_focus)).setText(state);
        ((Button) findViewById(R.id.extract_emergency)).setText(running()
                ? UiText.choose("停止应急 DSH", "Stop emergency DSH")
                : UiText.choose("启动应急 DSH", "Start emergency DSH"));
        findViewById(R.id.extract_rescue).setVisibility(now.state.equals("RUNNING")
                ? android.view.View.VISIBLE : android.view.View.GONE);
    }
}
