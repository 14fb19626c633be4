/*
 * Shows the user's local conversations, binds one to the floating assistant service, and then
 * becomes a text editor for the bound session. onCreate and onNewIntent pick one of three screens
 * from the intent: the permission guidance screen, the editor for an already active controller, or
 * the local conversation list. The list screen waits for HarnessController to restore its web
 * session. It then calls "sessions.list" on a single worker thread and posts the result back to
 * the main thread. Choosing a conversation hands an AssistantBinding to AssistantService; once the
 * active controller holds that binding, showBound builds the editor and re-renders it on every
 * controller change. The counters loadRevision and editorRevision make stale background results
 * and stale keyboard requests do nothing, and the lifecycle methods switch the controller's
 * composing state and the keyboard on and off.
 */
package com.talverex.app.assistant;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talverex.app.core.HarnessController;
import com.talverex.app.ui.MainActivity;
import com.talverex.app.util.UiText;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Launcher for the native floating assistant. Conversation IO remains on a background
 * thread and all UI access returns to the main thread.
 */
public final class AssistantActivity extends AppCompatActivity {
    /**
     * Conversation calls run one at a time on this thread, never on the main thread; it is shut
     * down in onDestroy.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private TextView status;
    private LinearLayout content;
    private EditText input;
    private TextView messages;
    private LinearLayout buttonContainer;
    private ScrollView pageScroll;
    private Button sendButton;
    private Button resumeButton;

    /**
     * These two fields are set only after a "sessions.list" whose backend was still current, and
     * selectLocal clears them at the start of every reload.
     */
    private AssistantBackend backend;
    private String hostInstanceId;
    /**
     * The controller this activity listens to; showBound replaces it, and the permission screen
     * and selectLocal detach it.
     */
    private AssistantSessionController bound;
    /**
     * Blocks a second "New conversation" request while one may be in flight; only selectLocal and
     * showBound reset it.
     */
    private boolean creating;
    /**
     * Each reload or screen switch increments this value. Async callbacks capture it and return
     * without effect if it has moved, so a late list or create result can't overwrite a newer
     * screen.
     */
    private long loadRevision;
    private boolean loading;
    /**
     * Incremented on pause, on the permission screen and in showBound, so keyboard requests
     * already posted for an older editor give up.
     */
    private long editorRevision;
    private boolean resumed;
    private boolean pendingInput;
    private boolean controlPermissionMode;
    /**
     * Registered in onStart and called when HarnessController reports a ready web page. It reloads
     * the list only while resumed, unbound, outside permission mode and with no load in flight.
     */
    private final Runnable localReady = () -> {
        if (resumed && bound == null && !controlPermissionMode && !loading) {
            selectLocal();
        }
    };

    /**
     * showBound resets this to -1 so the first renderBound compares it with the snapshot's draft
     * revision and can copy the saved draft into the new editor.
     */
    private long draftRevision = -1L;
    /**
     * Controller listener; each change redraws the editor screen.
     */
    private final Runnable changed = this::renderBound;
    private boolean notificationPermissionMode;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        pageScroll = new ScrollView(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setFocusableInTouchMode(true);
        content.setDescendantFocusability(android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // Converts 16 dp to pixels; with density 2.0 this gives 32 px of padding.
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad, pad, pad);
        pageScroll.addView(content);
        setContentView(pageScroll);
        status = new TextView(this);
        status.setTextSize(20f);
        status.setText(UiText.choose("DSHA 悬浮助手", "DSHA floating assistant"));
        content.addView(status);
        // The action string alone selects the permission screen; any other intent goes to the
        // editor or the list.
        if ("com.talverex.app.assistant.CONTROL_PERMISSION".equals(getIntent().getAction())) {
            showControlPermission();
        } else if (getIntent().getBooleanExtra("bound", false)
                && AssistantSessionController.active() != null) {
            showBound();
        } else {
            selectLocal();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent reads of "sessionId", "focus_input" and "notification_permission" must
        // see the new extras.
        setIntent(intent);
        if ("com.talverex.app.assistant.CONTROL_PERMISSION".equals(intent.getAction())) {
            showControlPermission();
            return;
        }
        // Any non-permission intent leaves permission mode, so localReady and onResume act
        // normally again.
        controlPermissionMode = false;
        if (intent.getBooleanExtra("bound", false)) {
            showBound();
        } else {
            selectLocal();
        }
    }

    private void showControlPermission() {
        controlPermissionMode = true;
        notificationPermissionMode = getIntent().getBooleanExtra(
                "notification_permission", false);
        // Invalidates any list load in flight, and clearing loading keeps onResume from waiting on
        // it.
        loadRevision++;
        loading = false;
        // Detaches the controller so its changes no longer redraw the editor, which is about to be
        // removed.
        if (bound != null) bound.removeListener(changed);
        bound = null;
        // Dropping input and bumping editorRevision makes pending focusComposer posts return
        // early.
        input = null;
        pendingInput = false;
        editorRevision++;
        content.removeAllViews();
        content.addView(status);
        status.setText(notificationPermissionMode
                ? UiText.choose("手机任务状态", "Phone task status")
                : UiText.choose("手机任务状态与悬浮窗权限", "Phone task status and overlay permission"));
        TextView description = new TextView(this);
        description.setText(AssistantService.taskGuidance(
                notificationPermissionMode
                        ? "ASSISTANT_STOP_NOTIFICATION_REQUIRED"
                        : "ASSISTANT_OVERLAY_PERMISSION_REQUIRED"));
        content.addView(description);
        // With no horizontal bar, button() stacks the buttons vertically in content.
        buttonContainer = null;
        if (notificationPermissionMode) {
            button(UiText.choose("打开系统通知设置", "Open Android notification settings"),
                    () -> startActivity(AssistantService.notificationSettingsIntent(this)));
        } else {
            button(UiText.choose("打开系统悬浮窗权限", "Open Android overlay permission"), () ->
                    startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()))));
        }
        button(UiText.choose("返回原对话继续", "Return to the original conversation"), this::finish);
    }

    private void selectLocal() {
        // Stops rendering the previously bound session; the service itself keeps running.
        if (bound != null) {
            bound.removeListener(changed);
            bound = null;
        }
        // A non-null buttonContainer marks the editor layout. That layout has no outer ScrollView,
        // so a scrolling page is rebuilt. status must first leave its old parent because a view
        // can belong to only one parent.
        if (buttonContainer != null) {
            ((android.view.ViewGroup) status.getParent()).removeView(status);
            content = new LinearLayout(this);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setFocusableInTouchMode(true);
            int pad = Math.round(16 * getResources().getDisplayMetrics().density);
            content.setPadding(pad, pad, pad, pad);
            // Undoes the two-line ellipsized status used by the editor screen.
            status.setMaxLines(Integer.MAX_VALUE);
            content.addView(status);
            pageScroll = new ScrollView(this);
            pageScroll.addView(content);
            setContentView(pageScroll);
            buttonContainer = null;
        }
        // The new revision is captured so the delayed callback can tell whether another reload
        // superseded it.
        final long revision = ++loadRevision;
        backend = null;
        hostInstanceId = null;
        loading = true;
        creating = false;
        while (content.getChildCount() > 1) content.removeViewAt(1);
        status.setText(UiText.choose("正在读取真实会话…", "Reading conversations…"));
        // The restore callback is moved onto the main thread before loadLocal checks the revision.
        HarnessController.get(this).restoreRunningWebSession(() -> runOnUiThread(() ->
                loadLocal(revision)));
    }

    private void loadLocal(long revision) {
        // Returns early if a newer load, the permission screen or an editor was shown after this
        // load was requested.
        if (revision != loadRevision || isDestroyed()) return;
        worker.execute(() -> {
            try {
                AssistantBackend local = new LocalAssistantBackend(this);
                // Missing "hostInstanceId" makes getString throw, which leads to the unavailable
                // screen instead of a list.
                JSONObject result = local.call("sessions.list", new JSONObject());
                String host = result.getString("hostInstanceId");
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed() || revision != loadRevision)
                        return;
                    // The backend may have lost its connection between the call and this callback;
                    // that case is reported like a failure with the message CONNECTION_CHANGED.
                    if (!local.current()) {
                        loading = false;
                        showUnavailable(new IOException("CONNECTION_CHANGED"));
                        return;
                    }
                    loading = false;
                    backend = local;
                    hostInstanceId = host;
                    showSessions(result.optJSONArray("items"));
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    if (revision != loadRevision || isDestroyed()) return;
                    loading = false;
                    showUnavailable(exception);
                });
            }
        });
    }

    private void localWorkspace() {
        startActivity(MainActivity.homeIntent(this));
    }

    private void overlayPermission() {
        // Offers the overlay button only while the permission is missing; it is checked again each
        // time the list or error screen is built.
        if (!Settings.canDrawOverlays(this))
            button(UiText.choose("允许悬浮窗（离开应用后仍可聊天和停止）", "Allow overlay to chat and stop from other apps"), () ->
                    startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()))));
    }

    private void showUnavailable(Exception exception) {
        while (content.getChildCount() > 1) content.removeViewAt(1);
        HarnessController controller = HarnessController.get(this);
        String error = exception.getMessage();
        // The status is chosen in this order: runtime starting or restoring, then unresolved
        // state, then no ready page, and only then the error message.
        if (controller.isRestoringWebSession() || controller.isStarting()) {
            status.setText(UiText.choose(
                    "本机 DSH 正在启动，准备好后会自动显示会话。",
                    "Local DSH is starting. Conversations will appear when it is ready."));
        } else if (controller.hasUnresolvedWebSession()) {
            status.setText(UiText.choose(
                    "本机运行状态待核对。请在本机工作台查看诊断后继续。",
                    "Local runtime status needs checking. Open the local workspace to review diagnostics."));
        } else if (controller.getReadyWebPageIdentity() == null) {
            status.setText(UiText.choose(
                    "本机 DSH 尚未运行。先在本机工作台启动，再返回这里选择会话。",
                    "Local DSH is stopped. Start it in the local workspace, then return to choose a conversation."));
        } else {
            // The runtime is ready, but the assistant interface may be missing.
            status.setText("LOCAL_ASSISTANT_API_UNAVAILABLE".equals(error)
                    ? UiText.choose(
                    "DSH 已运行，但悬浮助手接口尚未加载。请正常停止并重新启动本机 DSH，再刷新。",
                    "DSH is running, but its assistant interface is unavailable. Stop and restart local DSH normally, then refresh.")
                    : UiText.choose(
                    "暂时无法连接本机 DSH 会话。请刷新，或打开本机工作台检查运行状态。",
                    "Unable to reach local conversations. Refresh or open the local workspace to check its status."));
        }
        button(UiText.choose("打开本机工作台", "Open local workspace"), this::localWorkspace);
        button(UiText.choose("刷新会话", "Refresh conversations"), this::selectLocal);
        overlayPermission();
    }

    private void showSessions(JSONArray items) {
        while (content.getChildCount() > 1) content.removeViewAt(1);
        status.setText(UiText.choose("本机 DSH 会话", "Local DSH conversations"));
        overlayPermission();
        button(UiText.choose("新建会话", "New conversation"), () -> {
            // The backend, host and revision are captured at click time, so a result that arrives
            // after a reload or target change is dropped.
            final AssistantBackend currentBackend = backend;
            final String currentHost = hostInstanceId;
            final long revision = loadRevision;
            // Ignores the click while a create is outstanding or the backend is gone or no longer
            // current.
            if (creating || currentBackend == null || !currentBackend.current()) return;
            creating = true;
            status.setText(UiText.choose("正在新建会话…", "Creating conversation…"));
            worker.execute(() -> {
                try {
                    JSONObject result = currentBackend.call("sessions.create",
                            new JSONObject().put("hostInstanceId", currentHost));
                    runOnUiThread(() -> {
                        // Binds only when the list that started the create is still shown and its
                        // backend is still current.
                        if (revision != loadRevision || backend != currentBackend
                                || !currentBackend.current() || isDestroyed()) return;
                        bind(result.optString("sessionId"));
                    });
                } catch (Exception exception) {
                    runOnUiThread(() -> {
                        if (revision != loadRevision || backend != currentBackend || isDestroyed())
                            return;
                        // The request may still have created a session, so the user is told to
                        // refresh instead of retrying blindly.
                        status.setText(UiText.choose("新建结果待核对，请刷新会话列表", "Creation result unknown; refresh conversations before retrying"));
                    });
                }
            });
        });
        // A missing "items" array replaces the header with an error but keeps the New conversation
        // button added above.
        if (items == null) {
            status.setText(UiText.choose("目标未提供有效会话列表，请刷新或打开完整 DSH。", "The target did not provide a valid conversation list. Refresh or open the full DSH interface."));
            button(UiText.choose("刷新会话", "Refresh conversations"), this::selectLocal);
            return;
        }
        if (items.length() == 0) {
            TextView empty = new TextView(this);
            empty.setText(UiText.choose("还没有会话。新建后即可在这里输入文字、语音，并从悬浮条查看回复、暂停或停止任务。模型与密钥在 DSH 网页中设置。", "No conversations yet. Create one to type or dictate a message, read replies, pause, or stop from the floating strip. Configure your model and key in DSH."));
            content.addView(empty);
        }
        // A "sessionId" extra requests an automatic bind once the matching row is listed.
        String selectedSessionId = getIntent().getStringExtra("sessionId");
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            // Entries that are not objects, or that have a missing or blank sessionId, are skipped
            // silently.
            if (item == null) continue;
            String sessionId = item.optString("sessionId");
            if (sessionId.isBlank()) continue;
            // A missing title falls back to the id; for example, a running item titled "Notes"
            // shows "Notes · Running".
            String title = String.format(UiText.choose("%s · %s", "%s · %s"),
                    item.optString("title", sessionId),
                    item.optBoolean("running") ? UiText.choose("执行中", "Running")
                            : UiText.choose("就绪", "Ready"));
            button(title, () -> bind(sessionId));
            if (sessionId.equals(selectedSessionId)) {
                // Consume the request so it binds only once.
                getIntent().removeExtra("sessionId");
                // The loop keeps going after this bind, so the remaining rows are still added.
                bind(sessionId);
            }
        }
        button(UiText.choose("刷新会话", "Refresh conversations"), this::selectLocal);
    }

    private void bind(String sessionId) {
        try {
            AssistantBackend currentBackend = backend;
            // The ASSISTANT_TARGET_CHANGED message is shown in status by the catch below.
            if (currentBackend == null || !currentBackend.current())
                throw new IllegalStateException("ASSISTANT_TARGET_CHANGED");
            LocalAssistantBackend local = (LocalAssistantBackend) backend;
            // The binding key combines generation and host; generation 3 with host "h1" gives
            // "local-3-h1".
            AssistantBinding binding = new AssistantBinding(hostInstanceId, sessionId,
                    "local-" + local.generation + "-" + hostInstanceId,
                    local.generation);
            status.setText(String.format(
                    UiText.choose("已选择会话：%s。悬浮条或通知可展开聊天。", "Selected conversation: %s. Open chat from the floating strip or notification."),
                    sessionId));
            long revision = loadRevision;
            AssistantService.bind(this, binding, backend, () -> {
                AssistantSessionController active = AssistantSessionController.active();
                // The callback shows the editor only if no reload happened meanwhile and the
                // active controller holds exactly this binding.
                if (revision == loadRevision && !isFinishing() && !isDestroyed()
                        && active != null && active.snapshot().binding().equals(binding))
                    showBound();
            });
        } catch (RuntimeException exception) {
            status.setText(String.format(UiText.choose("无法启动悬浮助手：%s", "Unable to start assistant: %s"), exception.getMessage()));
        }
    }

    private void showBound() {
        // Bumping both revisions cancels list loads and keyboard posts that belong to the previous
        // screen.
        loadRevision++;
        loading = false;
        creating = false;
        editorRevision++;
        if (bound != null) bound.removeListener(changed);
        bound = AssistantSessionController.active();
        // With no active controller the current views stay on screen, but the old listener is
        // already detached and loadRevision has moved.
        if (bound == null) return;
        ((android.view.ViewGroup) status.getParent()).removeView(status);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setFocusableInTouchMode(true);
        content.setDescendantFocusability(android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad, pad, pad);
        // Two lines hold the phase label and the session id written by renderBound.
        status.setMaxLines(2);
        status.setEllipsize(TextUtils.TruncateAt.END);
        content.addView(status);
        messages = new TextView(this);
        messages.setTextIsSelectable(false);
        messages.setFocusable(false);
        messages.setTextSize(15f);
        pageScroll = new ScrollView(this);
        pageScroll.addView(messages);
        // The transcript scroll area takes the height left over by the other rows (weight 1,
        // height 0). content is set directly, not inside a ScrollView, so this weight takes
        // effect.
        content.addView(pageScroll, new LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setFocusableInTouchMode(true);
        input.setShowSoftInputOnFocus(true);
        input.setHint(UiText.choose("向当前绑定会话发送消息", "Message the bound conversation"));
        input.setMinLines(2);
        input.setMaxLines(4);
        content.addView(input);
        HorizontalScrollView actions = new HorizontalScrollView(this);
        buttonContainer = new LinearLayout(this);
        buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
        actions.addView(buttonContainer);
        content.addView(actions, new LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(content);
        draftRevision = -1L;
            input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Every edit is sent to the controller as its draft, including edits that renderBound
            // makes when it copies the stored draft back in.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { bound.setDraft(s.toString()); }
            @Override public void afterTextChanged(android.text.Editable s) {}
        });
        // The floating strip collapses while the full editor is open, and the service is told a
        // native editor is showing.
        bound.collapse();
        bound.beginComposing("editor");
        AssistantService.nativeEditorVisible(true);
        // A "focus_input" extra asks for the keyboard; focusComposer removes the extra once the
        // keyboard request is made.
        pendingInput = getIntent().getBooleanExtra("focus_input", false);
        // Re-enter the composing state whenever the editor regains focus.
        input.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) bound.beginComposing("editor");
        });
        sendButton = button(UiText.choose("发送", "Send"), () -> {
            // The activity closes only when the controller accepts the message; otherwise the text
            // stays in the editor.
            if (bound.send(input.getText().toString())) finish();
        });
        button(UiText.choose("语音输入", "Voice input"), () -> {
            bound.beginComposing("voice");
            startActivity(new Intent(this, AssistantVoiceActivity.class));
        });
        button(UiText.choose("暂停", "Pause"), () -> bound.pause("USER_PAUSED"));
        resumeButton = button(UiText.choose("继续", "Continue"), () -> { if (bound.resume()) finish(); });
        button(UiText.choose("停止当前任务", "Stop current task"), bound::stop);
        button(UiText.choose("打开完整 DSH 会话 / 模型设置", "Open full DSH conversation / model settings"),
                bound::returnConversation);
        button(UiText.choose("选择其他会话", "Choose another conversation"), this::selectLocal);
        button(UiText.choose("收起并返回其他应用", "Collapse and return to other apps"), () -> {
            bound.collapse();
            finish();
        });
        button(UiText.choose("结束悬浮助手", "Close assistant"), () -> {
            // Stopping the service ends the assistant itself, not just this screen.
            stopService(new Intent(this, AssistantService.class));
            finish();
        });
        // The listener is added after sendButton and resumeButton exist, because renderBound
        // enables and disables them.
        bound.addListener(changed);
        renderBound();
        if (pendingInput) input.post(this::focusComposer);
    }

    private void focusComposer() {
        // Focus needs a resumed activity with window focus; when it is missing,
        // onWindowFocusChanged or onResume retries while pendingInput is still set.
        if (!pendingInput || !resumed || input == null || !hasWindowFocus()
                || isFinishing()) return;
        if (input.requestFocus()) {
            // Scroll the editor into view before showing the keyboard.
            input.requestRectangleOnScreen(new android.graphics.Rect(
                    0, 0, input.getWidth(), input.getHeight()), true);
            EditText target = input;
            long revision = editorRevision;
            // The keyboard is requested one post later, after the scroll, and only if this exact
            // editor still has focus.
            target.post(() -> {
                // Skip if the editor changed or lost focus since this was posted.
                if (!resumed || revision != editorRevision || input != target
                        || !hasWindowFocus() || !target.hasFocus()
                        || !target.isAttachedToWindow()) return;
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                        .showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                // Cleared only after the keyboard was requested, so an earlier return leaves the
                // request pending for the next retry.
                pendingInput = false;
                getIntent().removeExtra("focus_input");
            });
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // focusComposer needs window focus, so the keyboard request is retried when focus arrives.
        if (hasFocus && pendingInput && input != null) input.post(this::focusComposer);
    }

    private void renderBound() {
        if (bound == null || messages == null || isDestroyed()) return;
        AssistantSessionController.Snapshot snapshot = bound.snapshot();
        // The result reads like "Local · <phase label>" followed by the session id on a second
        // line.
        status.setText(UiText.format("%s · %s", UiText.choose("本机", "Local"),
                AssistantWindow.label(snapshot.phase()))
                + "\n" + snapshot.binding().sessionId());
        String transcript = snapshot.text().isEmpty()
                ? UiText.choose("在下方输入消息开始对话。模型和 API Key 请先在完整 DSH 会话中设置。", "Type below to begin. Configure your model and API key in the full DSH conversation first.")
                : snapshot.text();
        transcript += "\n\n" + AssistantWindow.detail(snapshot);
        // Skip repainting an unchanged transcript.
        if (!transcript.contentEquals(messages.getText())) messages.setText(transcript);
        // Send requires a known terminal state; Continue also requires a paused phase that is not
        // STOPPED.
        sendButton.setEnabled(snapshot.terminalKnown());
        resumeButton.setEnabled(snapshot.terminalKnown() && snapshot.paused()
                && snapshot.phase() != AssistantSessionState.Phase.STOPPED);
        // The draft is copied only when its revision changes, so ordinary redraws don't reset the
        // cursor while the user types.
        if (draftRevision != snapshot.draftRevision()) {
            draftRevision = snapshot.draftRevision();
            if (!snapshot.draft().contentEquals(input.getText()))
                input.setText(snapshot.draft());
        }
    }

    private Button button(String label, Runnable action) {
        Button result = new Button(this);
        result.setText(label);
        (buttonContainer == null ? content : buttonContainer).addView(result);
        result.setOnClickListener(v -> action.run());
        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The ready listener is not registered on the permission screen; onStop removes it in
        // every case.
        if (!controlPermissionMode) {
            HarnessController.get(this).addReadyWebPageListener(localReady);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Re-allow the editor focus that onPause blocked.
        content.setDescendantFocusability(android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS);
        if (controlPermissionMode) {
            // Re-checking here updates the text after the user comes back from the system settings
            // screen.
            status.setText(notificationPermissionMode
                    ? (AssistantService.stopNotificationAvailable(this)
                            ? UiText.choose("返回原对话继续", "Return to the original conversation")
                            : UiText.choose("手机任务状态", "Phone task status"))
                    : (Settings.canDrawOverlays(this)
                            ? UiText.choose(
                                    "已允许悬浮窗。请返回原对话明确继续；不会自动执行。",
                                    "Overlay permission allowed. Return to the original conversation and explicitly continue; execution is not automatic.")
                            : UiText.choose(
                                    "手机任务需要悬浮窗权限",
                                    "Phone tasks require overlay permission")));
            return;
        }
        if (input != null) {
            // Undoes onPause's focus lock so the editor can be tapped again.
            input.setFocusableInTouchMode(true);
            input.setShowSoftInputOnFocus(true);
        }
        if (bound != null) {
            bound.beginComposing("editor");
            AssistantService.nativeEditorVisible(true);
            if (pendingInput && input != null) input.post(this::focusComposer);
        }
        // Coming back with nothing bound reloads the list, but not while the load started in
        // onCreate or selectLocal is still running.
        if (bound == null && !loading) selectLocal();
    }

    @Override
    protected void onPause() {
        resumed = false;
        // After a pause the keyboard opens again only on a new "focus_input" request or a tap.
        pendingInput = false;
        editorRevision++;
        content.setDescendantFocusability(android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        if (input != null) {
            // Keep the keyboard from reopening after this activity leaves the
            // foreground; reopening is always opt-in.
            input.setShowSoftInputOnFocus(false);
            input.setFocusable(false);
            input.clearFocus();
            content.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
        if (bound != null) {
            // The controller is told the editor is gone and composing from it has ended, so the
            // floating strip can take over.
            bound.collapse();
            AssistantService.nativeEditorVisible(false);
            bound.endComposing("editor");
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        HarnessController.get(this).removeReadyWebPageListener(localReady);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (bound != null) bound.removeListener(changed);
        // Tasks already queued still finish; their main-thread callbacks check isDestroyed or the
        // revision before touching views.
        worker.shutdown();
        super.onDestroy();
    }
}
