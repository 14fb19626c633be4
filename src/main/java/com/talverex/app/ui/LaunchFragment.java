package com.talverex.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talverex.app.R;
import com.talverex.app.core.ConfigStore;
import com.talverex.app.core.HarnessController;
import com.talverex.app.util.PreviewPageSession;
import com.talverex.app.util.StartupLogDigest;
import com.talverex.app.util.StartupRecoveryState;
import com.talverex.app.util.StartupTrace;
import com.talverex.app.util.UiText;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Launch tab page: starts and stops the guest Web, shows its state and the launch log. */
public final class LaunchFragment extends Fragment {
    private static final long TICK_MS = 500L;
    private static final ExecutorService STOPS = Executors.newSingleThreadExecutor();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable changed = () -> main.post(this::render);
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            render();
            if (controller != null && controller.requiresRuntimeProtection()) main.postDelayed(this, TICK_MS);
        }
    };
    private HarnessController controller;
    private LaunchLogPanel log;
    private TextView state, status;
    private Button start, stop, open;
    private String message = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_launch, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        controller = HarnessController.get(requireContext());
        log = new LaunchLogPanel(view);
        state = view.findViewById(R.id.launch_run_state);
        status = view.findViewById(R.id.launch_status);
        start = view.findViewById(R.id.launch_start);
        stop = view.findViewById(R.id.launch_stop);
        open = view.findViewById(R.id.launch_open);
        start.setText(UiText.choose("启动", "Start"));
        stop.setText(UiText.choose("停止", "Stop"));
        open.setText(UiText.choose("打开网页", "Open web page"));
        start.setOnClickListener(v -> start());
        stop.setOnClickListener(v -> {
            stop.setEnabled(false);
            STOPS.execute(controller::stopWeb);
            main.post(tick);
        });
        open.setOnClickListener(v -> {
            String url = controller.getWebAuthUrl();
            if (url != null) startActivity(WebPreviewActivity.intent(requireContext(), url, null));
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        controller.addReadyWebPageListener(changed);
        controller.restoreRunningWebSession(changed);
        main.post(tick);
    }

    @Override
    public void onPause() {
        controller.removeReadyWebPageListener(changed);
        main.removeCallbacks(tick);
        super.onPause();
    }

    private void start() {
        ConfigStore config = controller.config();
        message = "";
        start.setEnabled(false);
        boolean queued = FirstRunWebStart.enqueueVisible(requireActivity(), !config.isEcoMode(),
                config.isLanMode() && !config.isEcoMode(), error -> main.post(() -> {
                    message = error;
                    render();
                }));
        if (queued) main.postDelayed(tick, TICK_MS);
        render();
    }

    void render() {
        if (getView() == null) return;
        PreviewPageSession.Identity ready = controller.getReadyWebPageIdentity();
        StartupTrace.Snapshot snapshot = controller.startupDiagnostics().snapshot();
        String failure = controller.startFailure();
        StartupLogDigest.Outcome outcome = ready != null ? StartupLogDigest.Outcome.READY
                : controller.isStarting() || controller.isStopping() ? StartupLogDigest.Outcome.RUNNING
                : snapshot.generation < 0 ? StartupLogDigest.Outcome.IDLE
                : !failure.isEmpty() ? StartupLogDigest.Outcome.FAILED : StartupLogDigest.Outcome.STOPPED;
        StringBuilder plain = new StringBuilder();
        for (StartupTrace.Entry entry : snapshot.entries) plain.append(entry.line).append('\n');
        String subtitle = "";
        if (outcome == StartupLogDigest.Outcome.FAILED) {
            StartupRecoveryState.Failure cause = StartupRecoveryState.classify(failure, plain.toString(), false);
            subtitle = StartupRecoveryState.title(cause.kind, cause.subject, cause.code);
        }
        log.render(snapshot, outcome, plain.toString(), subtitle);
        state.setText(ready != null ? UiText.format(UiText.choose("已就绪 · 端口 %s", "Ready · port %s"), controller.getWebPort())
                : controller.isStopping() ? UiText.choose("正在停止…", "Stopping…")
                : controller.isStarting() ? UiText.choose("正在启动…", "Starting…")
                : UiText.choose("未运行", "Not running"));
        boolean busy = controller.requiresRuntimeProtection(), environment = controller.isEnvironmentReady();
        status.setText(!message.isEmpty() ? message : !subtitle.isEmpty() ? subtitle
                : !environment ? UiText.choose("运行环境未就绪，请先完成部署。",
                        "The runtime environment is not ready; finish the deployment first.")
                : controller.recoveryNotice());
        start.setEnabled(!busy && environment);
        stop.setEnabled(controller.isWebRunning() && !controller.isStopping());
        open.setEnabled(ready != null);
    }
}
