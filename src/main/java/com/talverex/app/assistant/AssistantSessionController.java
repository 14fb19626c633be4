package com.talverex.app.assistant;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talverex.app.control.ControlTaskAuthority;
import com.talverex.app.control.PhoneControlCoordinator;
import com.talverex.app.util.SensitiveData;
import com.talverex.app.util.UiText;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AssistantSessionController implements AutoCloseable {
    public record Snapshot(AssistantBinding binding, AssistantSessionState.Phase phase, String turnId, String taskId,
                           String text, String detail, String draft, long draftRevision, boolean expanded,
                           boolean terminalKnown, boolean paused) {}

    private record PollObservation(long revision, String turnId, String taskId, JSONObject args) {}

    private static volatile AssistantSessionController active;

    private final AssistantBinding binding;
    private final AssistantBackend backend;
    private final PhoneControlCoordinator fence;
    private final AssistantSessionState state = new AssistantSessionState();
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();
    private final AtomicBoolean cancelling = new AtomicBoolean();
    private volatile boolean closed;
    private volatile boolean expanded;
    private volatile boolean suppressCancellation;
    private volatile String text = "";
    private volatile String draft = "";
    private volatile long draftRevision;
    private long pollRevision;
    private Runnable deferredFinish;
    private volatile String cancelAttempt;
    private final Consumer<ControlTaskAuthority.Binding> cancelled = this::cancelTurn;

    public static AssistantSessionController active() {
        return active;
    }

    public AssistantSessionController(Context context, AssistantBinding binding, AssistantBackend backend) {
        this(context, binding, backend, null);
    }

    AssistantSessionController(Context context, AssistantBinding binding, AssistantBackend backend,
                               String verifiedTurnId) {
        this.binding = binding;
        this.backend = backend;
        if (verifiedTurnId != null) state.observed(true, verifiedTurnId, binding.sessionId());
        fence = PhoneControlCoordinator.get(context);
        if (active != null) active.close();
        active = this;
        fence.setTurnCancellation(cancelled);
        worker.scheduleWithFixedDelay(this::poll, 0, 900, TimeUnit.MILLISECONDS);
    }

    boolean followVerifiedTask(String verifiedTurnId) {
        synchronized (this) {
            if (closed || expanded || state.paused()) return false;
            if (!verifiedTurnId.equals(state.turnId()) || !binding.sessionId().equals(state.taskId())) {
                pollRevision++;
            }
            state.observed(true, verifiedTurnId, binding.sessionId());
            changed();
            return true;
        }
    }

    public synchronized Snapshot snapshot() {
        return new Snapshot(binding, state.phase(), state.turnId(), state.taskId(), text, state.detail(),
                draft, draftRevision, expanded, state.terminalKnown(), state.paused());
    }

    public void addListener(Runnable listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    public synchronized void setDraft(String value) {
        if (value == null) value = "";
        if (value.equals(draft)) return;
        draft = value;
        draftRevision++;
        changed();
    }

    private synchronized void admittedDraft(String admittedText) {
        if (draft.equals(admittedText)) setDraft("");
    }

    public void expand() {
        if (!expanded) {
            expanded = true;
            panelGeometryChanged();
        }
        changed();
    }

    public void collapse() {
        Runnable finish;
        synchronized (this) {
            boolean wasExpanded = expanded;
            expanded = false;
            finish = deferredFinish;
            deferredFinish = null;
            if (wasExpanded) panelGeometryChanged();
        }
        changed();
        if (finish != null) main.post(finish);
    }

    synchronized void deferFinishUntilCollapsed(Runnable finish) {
        deferredFinish = finish;
    }

    void panelMoved() {
        panelGeometryChanged();
    }

    // Any change of the panel forces the owned task to observe the screen again before acting.
    private void panelGeometryChanged() {
        ControlTaskAuthority.Snapshot snapshot = fence.snapshot();
        ControlTaskAuthority.Binding observed = snapshot.binding();
        if (observed == null || snapshot.paused() || !owns(observed)) return;
        suppressCancellation = true;
        try {
            fence.requireObservation(observed);
        } catch (IllegalStateException ignored) {
        } finally {
            suppressCancellation = false;
        }
    }

    public void beginComposing(String surface) {
        if (closed) return;
        fence.compose().begin(surface);
        changed();
    }

    public void endComposing(String surface) {
        if (closed) return;
        if (fence.compose().release(surface)) panelGeometryChanged();
        changed();
    }

    public boolean composing() {
        return fence.compose().composing();
    }

    public void pause(String reason) {
        state.pause(reason);
        suppressCancellation = true;
        try {
            fence.pause(reason);
        } finally {
            suppressCancellation = false;
        }
        requestCancellation(state.turnId());
        changed();
    }

    public void stop() {
        state.stop();
        suppressCancellation = true;
        try {
            fence.stop("ASSISTANT_STOPPED");
        } finally {
            suppressCancellation = false;
        }
        requestCancellation(state.turnId());
        changed();
    }

    private boolean owns(ControlTaskAuthority.Binding observed) {
        return backend.ownsControlBinding(observed) && binding.sessionId().equals(observed.taskSessionId());
    }

    synchronized boolean ownsTask(ControlTaskAuthority.Binding observed) {
        return !closed && owns(observed) && observed.turnId().equals(state.turnId());
    }

    private void cancelTurn(ControlTaskAuthority.Binding observed) {
        if (closed || suppressCancellation || !owns(observed)) return;
        ControlTaskAuthority.Snapshot snapshot = fence.snapshot();
        if (snapshot.paused() && state.phase() != AssistantSessionState.Phase.UNKNOWN
                && state.phase() != AssistantSessionState.Phase.DISCONNECTED) {
            state.pause(snapshot.reason());
        }
        changed();
        requestCancellation(observed.turnId());
    }

    // Sends at most one cancel request per turn and session.
    private void requestCancellation(String turnId) {
        if (closed || !cancelling.compareAndSet(false, true)) return;
        String attemptKey = turnId + '\u0000' + binding.sessionId();
        if (attemptKey.equals(cancelAttempt)) {
            cancelling.set(false);
            return;
        }
        cancelAttempt = attemptKey;
        worker.execute(() -> {
            try {
                backend.call("sessions.cancel", args().put("turnId", turnId));
            } catch (Exception exception) {
                state.unknown(UiText.choose("取消结果未知；正在核对会话状态",
                        "Cancellation result unknown; checking conversation state"));
            } finally {
                cancelling.set(false);
                changed();
            }
        });
    }

    public boolean resume() {
        return sendInternal(UiText.choose("继续当前任务。操作手机前必须重新观察当前屏幕，再决定下一步；不要重放结果未知的操作。",
                "Continue the current task. Observe the current phone screen again before deciding the next action. Do not replay operations with unknown results."), true);
    }

    public boolean send(String value) {
        if (steerable()) return steer(value);
        return sendInternal(value, false);
    }

    private synchronized boolean steerable() {
        AssistantSessionState.Phase phase = state.phase();
        return !closed && !state.paused() && !state.terminalKnown() &&
                (phase == AssistantSessionState.Phase.RUNNING || phase == AssistantSessionState.Phase.SENDING);
    }

    private boolean steer(String value) {
        synchronized (this) {
            if (value == null || value.isBlank() || value.length() > 32768 || closed) return false;
            String requestId = UUID.randomUUID().toString();
            worker.execute(() -> {
                try {
                    if (!backend.current() || closed) throw new IOException("CONNECTION_CHANGED");
                    JSONObject args = args().put("text", value).put("requestId", requestId).put("mode", "steer");
                    if (!backend.call("sessions.send", args).optBoolean("accepted"))
                        throw new IOException("NO_ADMISSION_RECEIPT");
                    fence.compose().sent();
                    panelGeometryChanged();
                    admittedDraft(value);
                } catch (AssistantBackend.Rejected rejected) {
                    fence.compose().release(fence.compose().surface());
                    state.failed(UiText.choose("消息未被接收。请打开完整会话检查模型或会话设置；草稿已保留。",
                            "Message was not admitted. Open the full conversation to check its model or settings. Your draft is retained."));
                } catch (Exception exception) {
                    fence.compose().sent();
                    state.unknown(UiText.choose("发送结果未知；请先核对会话，勿重复发送",
                            "Send result unknown; check the conversation before sending again"));
                }
                changed();
            });
        }
        return true;
    }

    private boolean sendInternal(String value, boolean continuation) {
        synchronized (this) {
            if (value == null || value.isBlank() || value.length() > 32768 || closed) return false;
            if (state.terminalKnown() && !cancelling.get()) {
                ControlTaskAuthority.Binding latest = fence.snapshot().binding();
                if (latest != null && (!owns(latest) || !latest.turnId().equals(state.turnId()))) {
                    state.failed(UiText.choose("另一项手机任务仍占用控制权。请先结束该任务，再发送或继续。",
                            "Another phone task still owns control. End that task before sending or continuing."));
                    changed();
                    return false;
                }
                try {
                    if (continuation) state.resume();
                    else state.newTask();
                    pollRevision++;
                    suppressCancellation = true;
                    try {
                        if (latest != null && owns(latest)) fence.stop("CONTINUATION");
                        fence.resume();
                    } finally {
                        suppressCancellation = false;
                    }
                    expanded = false;
                    deferredFinish = null;
                    cancelAttempt = null;
                    state.sending();
                } catch (IllegalStateException stateError) {
                    changed();
                    return false;
                }
            } else {
                changed();
                return false;
            }
            String requestId = UUID.randomUUID().toString();
            changed();
            worker.execute(() -> {
                try {
                    if (!backend.current() || closed) throw new IOException("CONNECTION_CHANGED");
                    JSONObject args = args().put("text", value).put("requestId", requestId);
                    if (!backend.call("sessions.send", args).optBoolean("accepted")) throw new IOException("NO_ADMISSION_RECEIPT");
                    state.accepted();
                    fence.compose().sent();
                    if (!continuation) admittedDraft(value);
                } catch (AssistantBackend.Rejected rejected) {
                    fence.compose().release(fence.compose().surface());
                    suppressCancellation = true;
                    try {
                        fence.pause("ASSISTANT_PROMPT_REJECTED");
                    } finally {
                        suppressCancellation = false;
                    }
                    state.rejected("session/model-unavailable".equals(rejected.getMessage())
                            ? UiText.choose("消息尚未发送：请打开完整 DSH 会话设置可用模型和 API Key，然后重新发送。草稿已保留。",
                            "Message not sent. Open the full DSH conversation to configure an available model and API key, then send again. Your draft is retained.")
                            : UiText.choose("消息未被接收。请打开完整会话检查模型或会话设置；草稿已保留。",
                            "Message was not admitted. Open the full conversation to check its model or settings. Your draft is retained."));
                } catch (Exception exception) {
                    fence.compose().sent();
                    state.unknown(UiText.choose("发送结果未知；请先核对会话，勿重复发送",
                            "Send result unknown; check the conversation before sending again"));
                }
                changed();
            });
            return true;
        }
    }

    private JSONObject args() throws JSONException {
        return new JSONObject().put("sessionId", binding.sessionId())
                .put("hostInstanceId", binding.hostInstanceId())
                .put("turnId", state.turnId()).put("taskId", state.taskId());
    }

    private void poll() {
        final PollObservation planned;
        synchronized (this) {
            if (closed || active != this || state.phase() == AssistantSessionState.Phase.DISCONNECTED) return;
            try {
                planned = new PollObservation(pollRevision, state.turnId(), state.taskId(), args());
            } catch (JSONException exception) {
                return;
            }
        }
        try {
            if (!backend.current()) {
                pollFailed(planned, true);
                return;
            }
            JSONObject response = backend.call("sessions.status", planned.args());
            if (!binding.sessionId().equals(response.optString("sessionId"))
                    || !response.has("running")) {
                throw new IOException("STATUS_IDENTITY_OR_STATE_MISSING");
            }
            String statusHost = response.optString("hostInstanceId", binding.hostInstanceId());
            if (!binding.hostInstanceId().equals(statusHost)) throw new IOException("HOST_INSTANCE_CHANGED");
            JSONArray messages = response.optJSONArray("messages");
            String value;
            if (messages == null) {
                value = SensitiveData.redact(response.optString("text"));
            } else {
                // Shows only the last eight messages plus any text still being generated.
                StringBuilder assembled = new StringBuilder();
                for (int i = Math.max(0, messages.length() - 8); i < messages.length(); i++) {
                    JSONObject item = messages.optJSONObject(i);
                    if (item == null) continue;
                    String content = item.optString("text");
                    if (content.isBlank()) continue;
                    if (assembled.length() > 0) assembled.append("\n\n");
                    String role = "user".equals(item.optString("role"))
                            ? UiText.choose("你：\n", "You:\n") : UiText.choose("DSH：\n", "DSH:\n");
                    assembled.append(role).append(content);
                }
                String stream = response.optString("streamText");
                if (!stream.isBlank()) assembled.append(UiText.choose("\n\nDSH（生成中）：\n", "\n\nDSH (generating):\n")).append(stream);
                value = SensitiveData.redact(assembled.toString());
            }
            boolean running = response.getBoolean("running");
            String polledTurn = response.optString("turnId");
            String polledTask = response.optString("taskId");
            synchronized (this) {
                if (!pollCurrent(planned)) return;
                text = value;
                if (!polledTurn.equals(state.turnId()) || !polledTask.equals(state.taskId())) pollRevision++;
                state.observed(running, polledTurn, polledTask);
                if (response.optBoolean("failed")) {
                    state.failed(UiText.choose("本轮执行失败。请打开完整 DSH 会话查看错误，并检查模型、密钥或网络设置。",
                            "This turn failed. Open the full DSH conversation to review the error and check your model, key, or network settings."));
                }
                changed();
            }
        } catch (Exception exception) {
            pollFailed(planned, false);
        }
    }

    private boolean pollCurrent(PollObservation planned) {
        return !closed && active == this && pollRevision == planned.revision()
                && state.turnId().equals(planned.turnId()) && state.taskId().equals(planned.taskId());
    }

    private void pollFailed(PollObservation planned, boolean disconnected) {
        ControlTaskAuthority.Lease fence = null;
        try {
            ControlTaskAuthority.Snapshot snapshot = this.fence.snapshot();
            ControlTaskAuthority.Binding observed = snapshot.binding();
            if (observed != null && observed.turnId().equals(planned.turnId()) && owns(observed)) {
                fence = new ControlTaskAuthority.Lease(observed, snapshot.revision());
            }
        } catch (RuntimeException ignored) {
        }
        synchronized (this) {
            if (!pollCurrent(planned)) return;
            if (disconnected) state.disconnected();
            else state.unknown(UiText.choose("状态暂不可确认；手机操作已暂停", "Status unavailable; phone actions paused"));
            if (fence != null) this.fence.pauseCurrent(fence, disconnected ? "ASSISTANT_DISCONNECTED" : "ASSISTANT_STATUS_UNKNOWN");
            changed();
        }
    }

    public void returnConversation() {
        collapse();
        worker.execute(() -> {
            try {
                backend.returnConversation(binding);
            } catch (Exception exception) {
                state.unknown(UiText.choose("无法打开绑定会话；连接可能已改变", "Unable to open the bound conversation; the connection may have changed"));
                changed();
            }
        });
    }

    private void changed() {
        if (closed) return;
        main.post(() -> {
            if (!closed) for (Runnable runnable : listeners) runnable.run();
        });
    }

    @Override
    public void close() {
        close(true);
    }

    void detachFinishedTask() {
        close(false);
    }

    private synchronized void close(boolean cancelIfUnknown) {
        if (closed) return;
        pollRevision++;
        fence.compose().reset();
        ControlTaskAuthority.Binding authorized = fence.snapshot().binding();
        boolean cleanExit = state.terminalKnown();
        state.stop();
        suppressCancellation = true;
        try {
            if (authorized != null && owns(authorized)) fence.stop("ASSISTANT_CLOSED");
        } finally {
            suppressCancellation = false;
        }
        if (cancelIfUnknown && !cleanExit) requestCancellation(state.turnId());
        closed = true;
        worker.shutdown();
        listeners.clear();
        if (active == this) {
            active = null;
            fence.setTurnCancellation(null);
        }
    }
}
