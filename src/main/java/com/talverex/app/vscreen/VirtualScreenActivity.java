package com.talverex.app.vscreen;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.talverex.app.R;
import com.talverex.app.assistant.AssistantActivity;
import com.talverex.app.screen.NativeScreenControlLease;
import com.talverex.app.screen.ScreenMode;
import com.talverex.app.util.ScreenModePolicy;
import com.talverex.app.util.UiText;
import com.talverex.app.util.VirtualScreenBootstrap;
import com.talverex.app.util.VirtualScreenDisplayPreset;
import com.talverex.app.util.VirtualScreenLifecycleState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Control screen of the virtual screen: create it, launch an app, watch and touch it, type, close. */
public final class VirtualScreenActivity extends AppCompatActivity {
    private static final long PREVIEW_MS = 500L;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "vscreen-activity");
        thread.setDaemon(true);
        return thread;
    });
    private final VirtualScreenPreviewInputGate gate = new VirtualScreenPreviewInputGate();
    private VirtualScreenManager manager;
    private ImageView preview;
    private long frameSeq = -1;
    private String generation = "", failure = "";
    private boolean busy, resumed;

    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (!resumed) return;
            fetchPreview();
            main.postDelayed(this, PREVIEW_MS);
        }
    };

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_virtual_screen);
        manager = VirtualScreenManager.from(this);
        preview = findViewById(R.id.vscreen_preview_panel);
        this.<TextView>findViewById(R.id.vscreen_title).setText(UiText.choose("虚拟屏", "Virtual screen"));
        this.<TextView>findViewById(R.id.vscreen_stage_title).setText(UiText.choose("独立屏幕", "Separate screen"));
        label(R.id.vscreen_create_portrait, UiText.choose("创建竖屏", "Create portrait"));
        label(R.id.vscreen_create_landscape, UiText.choose("创建横屏", "Create landscape"));
        label(R.id.vscreen_display_spec_title, UiText.choose("显示规格", "Display size"));
        label(R.id.vscreen_package_choose, UiText.choose("选择", "Choose"));
        label(R.id.vscreen_package_launch, UiText.choose("打开", "Open"));
        label(R.id.vscreen_tool_app, UiText.choose("应用", "App"));
        label(R.id.vscreen_tool_keyboard, UiText.choose("键盘", "Keyboard"));
        label(R.id.vscreen_tool_nodes, UiText.choose("节点", "Nodes"));
        label(R.id.vscreen_tool_rotate, UiText.choose("旋转", "Rotate"));
        label(R.id.vscreen_tool_close, UiText.choose("关闭", "Close"));
        label(R.id.vscreen_text_enter, UiText.choose("回车", "Enter"));
        label(R.id.vscreen_text_send, UiText.choose("发送", "Send"));
        label(R.id.vscreen_verify_close, UiText.choose("再次关闭并确认", "Close again and verify"));
        label(R.id.vscreen_assistant, UiText.choose("让助手在虚拟屏上操作", "Let the assistant operate the virtual screen"));
        label(R.id.vscreen_assistant_open, UiText.choose("打开助手", "Open assistant"));
        findViewById(R.id.vscreen_back).setOnClickListener(v -> finish());
        findViewById(R.id.vscreen_help).setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle(UiText.choose("虚拟屏", "Virtual screen"))
                .setMessage(UiText.choose("虚拟屏是一块独立的屏幕，应用在其中运行而不占用你的屏幕。需要 Root、Shizuku 或 ADB 通道。",
                        "A virtual screen is a separate screen where apps run without taking over yours. It needs a Root, Shizuku or ADB channel."))
                .setPositiveButton(android.R.string.ok, null).show());
        findViewById(R.id.vscreen_float).setOnClickListener(v -> finish());
        findViewById(R.id.vscreen_create_portrait).setOnClickListener(v -> create("portrait"));
        findViewById(R.id.vscreen_create_landscape).setOnClickListener(v -> create("landscape"));
        findViewById(R.id.vscreen_display_spec_row).setOnClickListener(v -> choosePreset());
        findViewById(R.id.vscreen_package_choose).setOnClickListener(v -> chooseApp());
        findViewById(R.id.vscreen_package_launch).setOnClickListener(v -> {
            String name = this.<EditText>findViewById(R.id.vscreen_package).getText().toString().trim();
            act(() -> manager.launch(name));
        });
        findViewById(R.id.vscreen_tool_app).setOnClickListener(v -> toggle(R.id.vscreen_app_panel));
        findViewById(R.id.vscreen_tool_keyboard).setOnClickListener(v -> toggle(R.id.vscreen_text_panel));
        findViewById(R.id.vscreen_tool_nodes).setOnClickListener(v -> act(() -> manager.adapter.nativeControl(
                manager.adapter.session, new NativeScreenControlLease(), manager.status().optInt("displayId", -1),
                "nodes", new JSONObject())));
        findViewById(R.id.vscreen_tool_rotate).setOnClickListener(v -> act(() -> manager.request("/vscreen/rotate", "")));
        findViewById(R.id.vscreen_tool_close).setOnClickListener(v -> close());
        findViewById(R.id.vscreen_verify_close).setOnClickListener(v -> close());
        findViewById(R.id.vscreen_text_enter).setOnClickListener(v -> act(() -> manager.request("/vscreen/key", "code=66")));
        findViewById(R.id.vscreen_text_send).setOnClickListener(v -> {
            EditText text = findViewById(R.id.vscreen_text);
            String value = text.getText().toString();
            if (value.isEmpty()) return;
            text.setText("");
            act(() -> manager.type(value));
        });
        findViewById(R.id.vscreen_assistant_open).setOnClickListener(v ->
                startActivity(new Intent(this, AssistantActivity.class)));
        preview.setOnTouchListener(this::touch);
        render();
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        render();
        main.post(poll);
    }

    @Override protected void onPause() {
        resumed = false;
        main.removeCallbacks(poll);
        super.onPause();
    }

    @Override protected void onDestroy() {
        worker.shutdownNow();
        super.onDestroy();
    }

    private void label(int id, String text) {
        this.<TextView>findViewById(id).setText(text);
    }

    private void toggle(int id) {
        View view = findViewById(id);
        view.setVisibility(view.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    // The screen mode turns VIRTUAL, which starts the screen; when it already is, the screen starts.
    private void create(String orientation) {
        run(() -> {
            ScreenMode.Result result = ScreenMode.request(this, ScreenModePolicy.Mode.VIRTUAL, orientation);
            if (result.outcome == ScreenModePolicy.Switch.UNCHANGED) return manager.start(orientation);
            if (result.outcome == ScreenModePolicy.Switch.NOT_ADMITTED) return "DEVICE_CHANNEL_UNAVAILABLE";
            return result.outcome == ScreenModePolicy.Switch.ALLOWED ? result.code : "VSCREEN_CLOSE_UNKNOWN";
        });
    }

    private void close() {
        run(() -> manager.stop());
    }

    private interface Step {
        String run() throws Exception;
    }

    private void run(Step step) {
        if (busy) return;
        busy = true;
        render();
        worker.execute(() -> {
            String code;
            try {
                code = step.run();
            } catch (Exception failure) {
                code = "VSCREEN_FAILURE_UNCLASSIFIED";
            }
            String result = code;
            main.post(() -> {
                busy = false;
                frameSeq = -1;
                failure = result;
                result(result.isEmpty() ? "" : VirtualScreenBootstrap.diagnosticCode(result));
                render();
            });
        });
    }

    private interface Action {
        JSONObject run() throws Exception;
    }

    // A request to the running screen; its failure shows as the result line.
    private void act(Action action) {
        worker.execute(() -> {
            JSONObject reply;
            try {
                reply = action.run();
            } catch (Exception failure) {
                reply = VirtualScreenTransport.failure("VSCREEN_FAILURE_UNCLASSIFIED", false);
            }
            JSONObject done = reply;
            main.post(() -> {
                if (done.has("nodes")) showNodes(done.optJSONArray("nodes"));
                result(done.optBoolean("ok") ? "" : done.optString("error"));
            });
        });
    }

    private void result(String code) {
        TextView result = findViewById(R.id.vscreen_result);
        result.setText(code);
        result.setVisibility(code.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void render() {
        VirtualScreenLifecycleState state = manager.state();
        boolean ready = state == VirtualScreenLifecycleState.READY;
        String code = failure.isEmpty() ? manager.lastCode() : failure;
        String message;
        if (busy) message = UiText.choose("处理中…", "Working…");
        else if (ready) message = UiText.choose("虚拟屏运行中，点按预览即可操作。", "The virtual screen is running; tap the preview to operate it.");
        else if (state.cleanupPending()) message = UiText.choose("未能确认虚拟屏已关闭。", "Could not verify that the virtual screen closed.");
        else if ("DEVICE_CHANNEL_UNAVAILABLE".equals(code)) message = UiText.choose("没有可用的设备通道：请开启 Root、Shizuku 或 ADB。", "No device channel available: turn on Root, Shizuku or ADB.");
        else message = UiText.choose("创建一块虚拟屏开始。", "Create a virtual screen to begin.");
        label(R.id.vscreen_stage_message, message);
        label(R.id.vscreen_state, state.name() + (code.isEmpty() ? "" : " · " + VirtualScreenBootstrap.diagnosticCode(code)));
        JSONObject status = manager.status();
        label(R.id.vscreen_detail, ready ? UiText.format(UiText.choose("显示器 %s · %s×%s %s", "Display %s · %s×%s %s"),
                status.optInt("displayId"), status.optInt("width"), status.optInt("height"), status.optString("package")) : "");
        findViewById(R.id.vscreen_stage_progress).setVisibility(busy ? View.VISIBLE : View.GONE);
        findViewById(R.id.vscreen_create_group).setVisibility(ready ? View.GONE : View.VISIBLE);
        findViewById(R.id.vscreen_tool_group).setVisibility(ready ? View.VISIBLE : View.GONE);
        findViewById(R.id.vscreen_float).setVisibility(ready ? View.VISIBLE : View.GONE);
        findViewById(R.id.vscreen_verify_close).setVisibility(state.cleanupPending() && !busy ? View.VISIBLE : View.GONE);
        if (!ready) {
            preview.setVisibility(View.GONE);
            findViewById(R.id.vscreen_app_panel).setVisibility(View.GONE);
            findViewById(R.id.vscreen_text_panel).setVisibility(View.GONE);
        }
        label(R.id.vscreen_display_spec_sub, VirtualScreenDisplayPreset.resolve(getSharedPreferences("talverex", MODE_PRIVATE)
                .getString(VirtualScreenDisplayPreset.KEY_PRESET, null)).toString());
    }

    private void fetchPreview() {
        if (busy) return;
        // A screen stopped elsewhere (the guest's /vscreen/stop) shows here at the next poll.
        if (manager.state() != VirtualScreenLifecycleState.READY) {
            render();
            return;
        }
        VirtualScreenPreviewInputGate.Fetch fetch = gate.beginPreview();
        if (fetch == null) return;
        long seq = frameSeq;
        String known = generation;
        worker.execute(() -> {
            try {
                JSONObject frame = manager.request("/vscreen/preview", "seq=" + seq + "&generation=" + known);
                Bitmap shown = VirtualScreenManager.decode(frame);
                main.post(() -> {
                    if (frame.optBoolean("ok")) {
                        frameSeq = frame.optLong("frameSeq", -1);
                        generation = frame.optString("generation");
                    }
                    if (shown != null) {
                        preview.setImageBitmap(shown);
                        preview.setVisibility(View.VISIBLE);
                    }
                    render();
                });
            } finally {
                fetch.offered();
            }
        });
    }

    // A touch on the preview is a tap at the same place of the display.
    @SuppressLint("ClickableViewAccessibility")
    private boolean touch(View view, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP || view.getWidth() <= 0 || view.getHeight() <= 0) return true;
        JSONObject status = manager.status();
        int x = Math.round(event.getX() * status.optInt("width") / view.getWidth());
        int y = Math.round(event.getY() * status.optInt("height") / view.getHeight());
        VirtualScreenPreviewInputGate.Gesture gesture = gate.beginGesture();
        if (gesture == null) return true;
        act(() -> {
            try (VirtualScreenPreviewInputGate.Gesture held = gesture) {
                return manager.tap(x, y);
            }
        });
        return true;
    }

    private void choosePreset() {
        List<VirtualScreenDisplayPreset.Preset> presets = VirtualScreenDisplayPreset.whitelist();
        CharSequence[] names = new CharSequence[presets.size()];
        for (int i = 0; i < names.length; i++) names[i] = presets.get(i).toString();
        new AlertDialog.Builder(this).setTitle(UiText.choose("显示规格", "Display size")).setItems(names, (dialog, which) -> {
            getSharedPreferences("talverex", MODE_PRIVATE).edit()
                    .putString(VirtualScreenDisplayPreset.KEY_PRESET, presets.get(which).id).apply();
            render();
        }).show();
    }

    private void chooseApp() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> found = getPackageManager().queryIntentActivities(launcher, 0);
        List<String> packages = new ArrayList<>();
        List<CharSequence> names = new ArrayList<>();
        for (ResolveInfo info : found) {
            String name = info.activityInfo.packageName;
            if (name.equals(getPackageName()) || packages.contains(name)) continue;
            packages.add(name);
            names.add(info.loadLabel(getPackageManager()) + " · " + name);
        }
        new AlertDialog.Builder(this).setTitle(UiText.choose("选择应用", "Choose an app"))
                .setItems(names.toArray(new CharSequence[0]), (dialog, which) ->
                        this.<EditText>findViewById(R.id.vscreen_package).setText(packages.get(which))).show();
    }

    private void showNodes(JSONArray nodes) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; nodes != null && i < nodes.length(); i++) {
            JSONObject node = nodes.optJSONObject(i);
            String label = node.optString("text").isEmpty() ? node.optString("description") : node.optString("text");
            text.append(node.optBoolean("clickable") ? "▸ " : "· ").append(label).append('\n');
        }
        new AlertDialog.Builder(this).setTitle(UiText.choose("屏幕节点", "Screen nodes"))
                .setMessage(text.length() == 0 ? UiText.choose("没有可读节点", "No readable nodes") : text)
                .setPositiveButton(android.R.string.ok, null).show();
    }

}
