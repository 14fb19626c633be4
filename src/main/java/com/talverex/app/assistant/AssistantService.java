/*
 * Runs a foreground service that hosts the floating assistant window, a confirmation window and an
 * ongoing notification with Reply, Show floating window and Stop task actions. Callers hand work
 * to the service by putting a Pending request into a static map under a random id and starting the
 * service with only that id. Worker-thread callers then block on a latch until onStartCommand, on
 * the main thread, consumes the request, builds or reuses the session controller and window, and
 * runs the request's ready callback. The static live reference lets the static helpers reach the
 * running instance. Before phone actions go ahead, the stop notification must be deliverable and,
 * once armed, actually posted; otherwise the phone control authority is paused and the window's
 * stop controls are restored.
 */
package com.talverex.app.assistant;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationManagerCompat;

import com.talverex.app.IslandSupport;
import com.talverex.app.OverlayController;
import com.talverex.app.control.ControlTaskAuthority;
import com.talverex.app.control.PhoneControlCoordinator;
import com.talverex.app.core.ConfigStore;
import com.talverex.app.screen.ScreenReply;
import com.talverex.app.util.UiText;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/** Foreground host for the floating assistant window and its task notification. */
public final class AssistantService extends Service {
    /**
     * Action set on permissionIntent, which routes the user to AssistantActivity.
     */
    public static final String CONTROL_PERMISSION = "com.talverex.app.assistant.CONTROL_PERMISSION";
    /**
     * RemoteInput key for the notification's Reply action; onStartCommand reads the typed text
     * back under the same key.
     */
    static final String REPLY_KEY = "dsha_assistant_reply";
    /**
     * Channel id shared by the foreground notification and the overlay-permission notification.
     * postedStopNotification matches on it, and failureReply reports it as settingsChannel.
     */
    static final String STOP_CHANNEL = "floating-assistant";
    /**
     * The foreground notification and the overlay-permission notification share this id, so the
     * service's notification replaces the permission prompt once the service starts.
     */
    private static final int NOTIFICATION_ID = 9064;
    /**
     * Intents carry only a request id, so the binding, backend and callback wait here. An entry is
     * removed by onStartCommand when consumed, by ensureTask's finally block, or by startBinding
     * when the start fails.
     */
    private static final ConcurrentHashMap<String, Pending> pending = new ConcurrentHashMap<>();
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at that instance, so an
     * older instance's destroy cannot clear a newer one. It is volatile because worker threads
     * read it.
     */
    private static volatile AssistantService live;
    /**
     * Replaced in onStartCommand for each new binding; the previous controller is closed first.
     */
    private AssistantSessionController controller;
    /**
     * Volatile because it is reached through live from code that may run off the main thread.
     */
    private volatile AssistantWindow window;
    private AssistantConfirmationWindow confirmations;
    private PendingIntent stopAction;
    private Notification taskNotification;
    /**
     * Set once ensureTask has seen the task UI ready. After that, stopChannelCurrent also requires
     * the stop notification to be actually posted, not merely allowed.
     */
    private volatile boolean stopAccessArmed;
    /**
     * Listener added to each new controller. On any change it rechecks the stop channel, but only
     * while that controller owns the coordinator's current task; a failing check pauses the
     * authority.
     */
    private final Runnable stopAccessChanged = () -> {
        ControlTaskAuthority.Binding nativeTask = PhoneControlCoordinator.get(this)
                .snapshot().binding();
        AssistantSessionController active = controller;
        if (active == null || nativeTask == null || !active.ownsTask(nativeTask)) return;
        stopChannelCurrent(this, nativeTask);
    };

    /**
     * Plain bind requests leave verifiedTurn, expiresAt and nativeTask empty. ensureTask fills
     * them, and onStartCommand uses a non-null verifiedTurn to decide whether to validate expiry,
     * authority and the stop channel.
     */
    private record Pending(AssistantBinding binding, AssistantBackend backend, Runnable ready,
                           String verifiedTurn, long expiresAt,
                           ControlTaskAuthority.Binding nativeTask) {
    }

    /**
     * Forwards editor visibility to the live window. It does nothing when the service is not
     * running or has no window.
     */
    static void nativeEditorVisible(boolean visible) {
        AssistantService current = live;
        if (current != null && current.window != null) current.window.setEditorVisible(visible);
    }

    /** Starts or reuses the task UI for a local-DSH phone task. */
    public static TaskUiResult ensureLocalTask(Context context, ControlTaskAuthority.Binding nativeTask) {
        // Only bindings owned by LOCAL_DSH are accepted here; a null binding is refused the same
        // way.
        if (nativeTask == null || nativeTask.owner() != ControlTaskAuthority.Owner.LOCAL_DSH) {
            return refused("ASSISTANT_TASK_CHANGED");
        }
        if (!stopPrerequisites(context, nativeTask)) {
            return refused("ASSISTANT_STOP_NOTIFICATION_REQUIRED");
        }
        // checkBegin signals refusal by throwing IllegalStateException, and its message becomes
        // the refusal code.
        try { PhoneControlCoordinator.get(context).checkBegin(nativeTask); }
        catch (IllegalStateException exception) {
            return refused(exception.getMessage());
        }
        try {
            LocalAssistantBackend backend = new LocalAssistantBackend(context);
            if (!backend.ownsControlBinding(nativeTask)) return refused("ASSISTANT_TASK_CHANGED");
            // The host id comes from the sessions.list reply. For example, generation 3 and host
            // "h1" make the third binding field "local-3-h1".
            String host = backend.call("sessions.list", new JSONObject())
                    .getString("hostInstanceId");
            return ensureTask(context, new AssistantBinding(host, nativeTask.taskSessionId(),
                            "local-" + backend.generation + '-' + host, backend.generation),
                    nativeTask.turnId(), backend, nativeTask);
        } catch (Exception exception) {
            // Any failure, including a reply without hostInstanceId, collapses to
            // ASSISTANT_TASK_UNAVAILABLE.
            return refused("ASSISTANT_TASK_UNAVAILABLE");
        }
    }

    /** Starts or reuses the visible task UI before tool execution starts. */
    static TaskUiResult ensureTask(Context context, AssistantBinding binding,
                                   String turnId, AssistantBackend backend) {
        // Without a native task, stopPrerequisites checks only whether notifications can be
        // delivered and has no side effects.
        return ensureTask(context, binding, turnId, backend, null);
    }

    private static TaskUiResult ensureTask(Context context, AssistantBinding binding, String turnId,
                                          AssistantBackend backend,
                                          ControlTaskAuthority.Binding nativeTask) {
        // The caller blocks for up to 3 s while onStartCommand, which runs on the main thread,
        // completes the request. Waiting on the main thread would stall the request until it times
        // out, so main-thread callers are refused.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return refused("ASSISTANT_UI_WORKER_REQUIRED");
        }
        try {
            // currentness is checked before and after the remote status call, so a backend change
            // during the call is caught.
            if (!backend.current()) return refused("ASSISTANT_TASK_CHANGED");
            AssistantTaskAttachment.verify(binding, turnId, backend.call("sessions.status",
                    new JSONObject().put("hostInstanceId", binding.hostInstanceId())
                            .put("sessionId", binding.sessionId())));
            if (!backend.current()) return refused("ASSISTANT_TASK_CHANGED");
        } catch (Exception exception) {
            return refused("ASSISTANT_TASK_CHANGED");
        }
        // Rechecked after the backend calls, since notification settings may have changed
        // meanwhile.
        if (!stopPrerequisites(context, nativeTask)) {
            return refused("ASSISTANT_STOP_NOTIFICATION_REQUIRED");
        }
        if (!Settings.canDrawOverlays(context)) {
            // The permission notification is posted only when the service is not running; see
            // offerOverlayPermission.
            offerOverlayPermission(context);
            return refused("ASSISTANT_OVERLAY_PERMISSION_REQUIRED");
        }
        ControlTaskAuthority.Snapshot authority = PhoneControlCoordinator.get(context).snapshot();
        if (authority.paused()) return refused("ASSISTANT_LOCAL_RESUME_REQUIRED");
        // An existing authority binding must belong to this backend and match this session and
        // turn; otherwise another conversation holds the screen.
        if (authority.binding() != null && (!backend.ownsControlBinding(authority.binding())
                || !binding.sessionId().equals(authority.binding().taskSessionId())
                || !turnId.equals(authority.binding().turnId()))) {
            return refused("PHYSICAL_SCREEN_BUSY");
        }
        AssistantSessionController active = AssistantSessionController.active();
        // The active controller's snapshot, or null when none is active, decides whether this
        // binding may take over.
        if (!AssistantTaskAttachment.mayReplace(active == null ? null : active.snapshot(),
                binding)) return refused("ASSISTANT_CONVERSATION_BUSY");

        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<TaskUiResult> result = new AtomicReference<>(refused("ASSISTANT_UI_UNAVAILABLE"));
        // Expiry uses the same 3 s as the latch wait. A request that onStartCommand reaches after
        // this time only runs ready, which leaves the result refused.
        long expiresAt = SystemClock.elapsedRealtime() + 3000;
        String requestId = UUID.randomUUID().toString();
        // Runs on the main thread from onStartCommand. It records READY only if the active
        // controller is running this binding and turn, the window exists, notifications are
        // available and the task UI is usable. It counts down in every case so the waiter wakes
        // even on refusal.
        pending.put(requestId, new Pending(binding, backend, () -> {
            if (matchesTask(AssistantSessionController.active(), binding, turnId)
                    && live != null && live.window != null
                    && stopNotificationAvailable(context)
                    && live.window.taskUiAvailable()) {
                result.set(new TaskUiResult(true, "READY"));
            }
            latch.countDown();
        }, turnId, expiresAt, nativeTask));
        try {
            startBinding(context, requestId);
            if (!latch.await(3, TimeUnit.SECONDS)) return refused("ASSISTANT_UI_UNAVAILABLE");
            TaskUiResult ready = result.get();
            if (ready.ready()) {
                // The posted notification may not show in the active list at once, so this polls
                // every 10 ms for up to 500 ms. It stops early if notifications become
                // unavailable.
                long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(500);
                while (stopNotificationAvailable(context)
                        && !postedStopNotification(context)
                        && System.nanoTime() < deadline) Thread.sleep(10);
                // Arming happens even when the notification was not found; the check below then
                // fails and the request is refused.
                AssistantService current = live;
                if (current != null) current.stopAccessArmed = true;
            }
            // Final gate: the stop channel must be current, which may pause the authority, and a
            // ready UI must have its stop notification posted.
            if (!stopChannelCurrent(context, nativeTask)
                    || (ready.ready() && !postedStopNotification(context))) {
                return refused("ASSISTANT_STOP_NOTIFICATION_REQUIRED");
            }
            return result.get();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return refused("ASSISTANT_UI_UNAVAILABLE");
        } catch (RuntimeException exception) {
            return refused("ASSISTANT_UI_UNAVAILABLE");
        } finally {
            // Removing the request here means a late onStartCommand finds nothing; with no
            // controller, it then stops the service.
            pending.remove(requestId);
        }
    }

    private static TaskUiResult refused(String code) {
        return new TaskUiResult(false, code);
    }

    /**
     * Any failure reports false. Notifications must be permitted and enabled for the app, the
     * channel must not be set to no importance, and its group, if any, must not be blocked.
     */
    public static boolean stopNotificationAvailable(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) return false;
            if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false;
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager == null) return false;
            NotificationChannel channel = manager.getNotificationChannel(STOP_CHANNEL);
            if (channel == null) {
                // The channel is recreated if it is missing, then read back, because the system
                // may keep a user-changed importance.
                manager.createNotificationChannel(new NotificationChannel(STOP_CHANNEL,
                        UiText.choose("手机任务状态", "Phone task status"),
                        NotificationManager.IMPORTANCE_LOW));
                channel = manager.getNotificationChannel(STOP_CHANNEL);
            }
            if (channel == null || channel.getImportance()
                    == NotificationManager.IMPORTANCE_NONE) return false;
            // Without a group, the channel's own importance decides.
            if (channel.getGroup() == null) return true;
            NotificationChannelGroup group = manager.getNotificationChannelGroup(channel.getGroup());
            return group != null && !group.isBlocked();
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * Looks in the system's active list for this package's notification with this id and channel
     * that carries an action whose intent equals the service's stopAction. It is false when no
     * service is live.
     */
    private static boolean postedStopNotification(Context context) {
        AssistantService current = live;
        if (current == null || current.stopAction == null) return false;
        try {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager == null) return false;
            for (StatusBarNotification active : manager.getActiveNotifications()) {
                Notification notification = active.getNotification();
                if (active.getId() != NOTIFICATION_ID
                        || !context.getPackageName().equals(active.getPackageName())
                        || !STOP_CHANNEL.equals(notification.getChannelId())
                        || notification.actions == null) continue;
                for (Notification.Action action : notification.actions) {
                    if (current.stopAction.equals(action.actionIntent)) return true;
                }
            }
        } catch (RuntimeException exception) {
            return false;
        }
        return false;
    }

    /**
     * When nativeTask is the coordinator's current binding, the stricter stopChannelCurrent is
     * used, which may pause it. Otherwise only availability is checked.
     */
    private static boolean stopPrerequisites(Context context,
                                             ControlTaskAuthority.Binding nativeTask) {
        if (nativeTask != null && nativeTask.equals(PhoneControlCoordinator.get(context)
                .snapshot().binding())) return stopChannelCurrent(context, nativeTask);
        return stopNotificationAvailable(context);
    }

    /**
     * True when notifications are available and either not armed or the stop notification is
     * posted. Arming requires the live service to be armed and its controller to own this task. On
     * false with a non-null task it pauses the authority and restores stop controls; with a null
     * task it just returns false.
     */
    public static boolean stopChannelCurrent(Context context,
                                             ControlTaskAuthority.Binding nativeTask) {
        AssistantService current = live;
        boolean armed = current != null && current.stopAccessArmed
                && nativeTask != null && current.controller != null
                && current.controller.ownsTask(nativeTask);
        if (stopNotificationAvailable(context) && (!armed || postedStopNotification(context))) {
            return true;
        }
        if (nativeTask != null) {
            PhoneControlCoordinator authority = PhoneControlCoordinator.get(context);
            ControlTaskAuthority.Snapshot snapshot = authority.snapshot();
            // pause is called unless the authority is already paused for exactly this reason. A
            // pause for any other reason gets this reason applied.
            if (nativeTask.equals(snapshot.binding())
                    && (!snapshot.paused() || !"ASSISTANT_STOP_NOTIFICATION_REQUIRED"
                    .equals(snapshot.reason()))) {
                authority.pause("ASSISTANT_STOP_NOTIFICATION_REQUIRED");
            }
            Runnable stopUi = () -> {
                AssistantService active = live;
                if (active != null && active.controller != null && active.window != null
                        && active.controller.ownsTask(nativeTask)) {
                    active.window.restoreStopControls();
                }
            };
            // Window calls must run on the main thread, so the stop UI runs directly there and is
            // posted otherwise.
            if (Looper.myLooper() == Looper.getMainLooper()) stopUi.run();
            else new Handler(Looper.getMainLooper()).post(stopUi);
        }
        return false;
    }

    public static Intent notificationSettingsIntent(Context context) {
        // The new-task flag allows starting this from a non-activity context.
        return new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Called before a screen action. It does the window work on the main thread and waits up to 2
     * s for the outcome.
     */
    public static TaskUiResult prepareScreenOperation(Context context,
                                                      ControlTaskAuthority.Binding nativeTask,
                                                      boolean actionMayExpose) {
        // Refused on the main thread because the posted work below could not run while this thread
        // waits on the latch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return refused("ASSISTANT_UI_WORKER_REQUIRED");
        }
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<TaskUiResult> result = new AtomicReference<>(refused("ASSISTANT_UI_UNAVAILABLE"));
        // If the main thread reaches the posted work after 2 s, the waiter has already given up,
        // so that work does nothing.
        long deadline = SystemClock.elapsedRealtime() + 2000;
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                if (SystemClock.elapsedRealtime() >= deadline) return;
                AssistantService current = live;
                // Each early return leaves the default ASSISTANT_UI_UNAVAILABLE.
                if (current == null || current.window == null) return;
                AssistantSessionController active = current.controller;
                if (active == null || !active.ownsTask(nativeTask)) return;
                if (!stopChannelCurrent(context, nativeTask)) {
                    result.set(refused("ASSISTANT_STOP_NOTIFICATION_REQUIRED"));
                    return;
                }
                PhoneControlCoordinator coordinator = PhoneControlCoordinator.get(context);
                if (coordinator.snapshot().paused()) {
                    result.set(refused("ASSISTANT_LOCAL_RESUME_REQUIRED"));
                    return;
                }
                // A window the user chose to keep visible is left in place and the action
                // proceeds.
                if (current.window.keptVisibleForUser()) {
                    result.set(new TaskUiResult(true, "READY"));
                    return;
                }
                // A visible window may have covered the screen when it was last observed, so a new
                // observation is required. Visible with actionMayExpose false gives
                // FRESH_SCREEN_OBSERVATION_REQUIRED; visible with it true, or already hidden,
                // gives READY.
                boolean previousWindowMayHideInput = current.window.visible();
                if (previousWindowMayHideInput) coordinator.requireObservation(nativeTask);
                current.window.hideForScreen();
                result.set(previousWindowMayHideInput && !actionMayExpose
                        ? refused("FRESH_SCREEN_OBSERVATION_REQUIRED")
                        : new TaskUiResult(true, "READY"));
            } catch (RuntimeException exception) {
                result.set(refused("ASSISTANT_UI_UNAVAILABLE"));
            } finally {
                latch.countDown();
            }
        });
        try {
            // A timeout reports ASSISTANT_UI_UNAVAILABLE even if the posted work later completes.
            return latch.await(2, TimeUnit.SECONDS) ? result.get()
                    : refused("ASSISTANT_UI_UNAVAILABLE");
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return refused("ASSISTANT_UI_UNAVAILABLE");
        }
    }

    /** True while the owned local task is paused but neither stopping nor stopped. */
    private static boolean retainLocalTaskAfterTurnEnd(ControlTaskAuthority.Binding nativeTask) {
        // False when no service is live or its controller does not own the task.
        AssistantService current = live;
        if (current == null || current.controller == null
                || !current.controller.ownsTask(nativeTask)) return false;
        AssistantSessionController.Snapshot snapshot = current.controller.snapshot();
        return snapshot.paused() && snapshot.phase() != AssistantSessionState.Phase.STOPPING
                && snapshot.phase() != AssistantSessionState.Phase.STOPPED;
    }

    public static void finishLocalTask(Context context, ControlTaskAuthority.Binding binding) {
        // Posted to the main thread because it touches the window and stops the service.
        new Handler(Looper.getMainLooper()).post(() -> {
            AssistantService current = live;
            // Skipped when another task owns the controller or the paused task must stay.
            if (current == null || current.controller == null
                    || !current.controller.ownsTask(binding)
                    || retainLocalTaskAfterTurnEnd(binding)) return;
            // While expanded, finishing is deferred until collapse, and then the whole check runs
            // again.
            if (current.controller.snapshot().expanded()) {
                current.controller.deferFinishUntilCollapsed(() -> finishLocalTask(context, binding));
                return;
            }
            if (current.window != null) current.window.close();
            current.controller.detachFinishedTask();
            // Detaching before stopSelf means onDestroy's controller close happens after the task
            // is released.
            current.stopSelf();
        });
    }

    public record TaskUiResult(boolean ready, String code) {

        /**
         * Builds the refusal JSON with guidance and automaticRetry set to false. The
         * stop-notification code also gets the settings action and channel to open.
         */
        public String failureReply() {
            try {
                JSONObject result = ScreenReply.refused(code)
                        .put("guidance", taskGuidance(code)).put("automaticRetry", false);
                if ("ASSISTANT_STOP_NOTIFICATION_REQUIRED".equals(code)) {
                    result.put("nextAction", "OPEN_NOTIFICATION_SETTINGS")
                            .put("settingsAction",
                                    Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .put("settingsChannel", STOP_CHANNEL);
                }
                return result.toString();
            } catch (JSONException exception) {
                // If the JSON cannot be built, a plain text line with the code is returned
                // instead.
                return "[ERR] " + code;
            }
        }
    }

    /**
     * Codes not listed here, such as ASSISTANT_TASK_CHANGED or ASSISTANT_UI_UNAVAILABLE, fall to
     * the default text.
     */
    public static String taskGuidance(String code) {
        return switch (code) {
            case "PHYSICAL_SCREEN_BUSY", "ASSISTANT_CONVERSATION_BUSY" -> UiText.choose(
                    "另一会话仍在执行手机任务。请先在手机上结束或检查该任务，再回到原对话继续。",
                    "Another conversation still owns the phone task. End or inspect it on the phone before continuing this conversation.");
            case "ASSISTANT_LOCAL_RESUME_REQUIRED", "SCREEN_CONTROL_PAUSED" -> UiText.choose(
                    "手机控制已在本机暂停。请在当前任务悬浮界面或通知中继续；不要重复操作工具。",
                    "Phone control is paused locally. Continue from the current task overlay or notification; do not repeat the phone action.");
            case "SCREEN_TURN_ENDED" -> UiText.choose(
                    "本轮手机任务已结束，不能重新获取控制。请在原对话中明确发起下一轮；不会重放已完成或未知的操作。",
                    "This phone task has ended and cannot reacquire control. Explicitly start a new turn in the original conversation; completed or unknown actions are not replayed.");
            case "FRESH_SCREEN_OBSERVATION_REQUIRED" -> UiText.choose(
                    "状态窗已隐藏，旧屏幕观察已失效，本次输入未执行。请先重新读取屏幕，再决定下一步；不要自动重复原动作。",
                    "The status window is hidden and the previous screen observation is invalid. This input was not executed. Observe the screen again before deciding the next action; do not automatically repeat it.");
            case "ASSISTANT_STOP_NOTIFICATION_REQUIRED" -> UiText.choose(
                    "手机操作尚未执行或已暂停。请在系统设置 → 应用 → DSHA → 通知中允许通知，并开启「手机任务状态」通知类别；该通知提供停止入口。允许后回原对话明确继续，不会自动重放。",
                    "Phone actions have not started or are paused. In Android Settings → Apps → DSHA → Notifications, allow notifications and enable the Phone task status category, which provides Stop. Then explicitly continue in the original conversation; nothing is replayed automatically.");
            case "USER_COMPOSING" -> UiText.choose(
                    "用户正在给你输入消息，这次手机动作没有执行。不要继续操作手机，等待用户的消息；本轮对话没有被取消。",
                    "The user is typing a message to you, so this phone action was not executed. Do not operate the phone; wait for the user's message. This turn has not been cancelled.");
            case "USER_MESSAGE_ARRIVED" -> UiText.choose(
                    "用户刚给你发来新消息，这次手机动作没有执行。先阅读这条消息，再重新观察屏幕，按用户的新要求决定下一步；不要重放刚才的动作。",
                    "The user just sent you a new message, so this phone action was not executed. Read the message first, observe the screen again, then decide the next step from the user's new request. Do not replay the previous action.");
            case "ASSISTANT_OVERLAY_PERMISSION_REQUIRED" -> UiText.choose(
                    "本次手机工具尚未执行。请打开 DSHA 设置中的悬浮窗权限，或系统设置 → 应用 → 特殊应用权限 → 显示在其他应用上层 → DSHA。允许后回到原对话明确继续；不会自动重放。",
                    "This phone tool has not executed. Open overlay permission in DSHA settings, or Android Settings → Apps → Special app access → Display over other apps → DSHA. After allowing it, return to this conversation and explicitly continue. Nothing is replayed automatically."
            );
            default -> UiText.choose(
                    "手机任务状态界面尚未就绪，工具未开始执行。请检查当前 DSH 会话与连接，并从手机前台打开原对话后再明确继续。",
                    "The phone task status interface is unavailable; this tool has not started. Check the current DSH conversation and connection, open the original conversation in the foreground on the phone, then explicitly continue."
            );
        };
    }

    public static Intent permissionIntent(Context context) {
        return new Intent(context, AssistantActivity.class)
                .setAction(CONTROL_PERMISSION)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    public static Intent notificationPermissionIntent(Context context) {
        // Same target as permissionIntent, with an extra that marks the request as about
        // notifications.
        return permissionIntent(context).putExtra("notification_permission", true);
    }

    /** Posts a notification that leads to the overlay permission screen. */
    private static void offerOverlayPermission(Context context) {
        // Only done when no service is live, since a running service's foreground notification
        // uses the same id.
        if (live != null) return;
        try {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(STOP_CHANNEL,
                    UiText.choose("手机任务状态", "Phone task status"),
                    NotificationManager.IMPORTANCE_LOW));
            Notification.Builder builder = new Notification.Builder(context, STOP_CHANNEL);
            builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(UiText.choose("允许显示手机任务状态", "Allow phone task status"))
                    .setContentText(UiText.choose("点按设置悬浮窗权限，然后返回原对话继续",
                            "Tap to allow overlays, then return to the original conversation"))
                    .setContentIntent(PendingIntent.getActivity(context, 1971,
                            permissionIntent(context), PendingIntent.FLAG_UPDATE_CURRENT
                                    | PendingIntent.FLAG_IMMUTABLE))
                    .setAutoCancel(true);
            manager.notify(NOTIFICATION_ID, builder.build());
        } catch (RuntimeException ignored) {
        }
    }

    private static boolean matchesTask(
            AssistantSessionController active, AssistantBinding binding, String turnId) {
        // No active controller never matches; a null or blank turn also fails.
        if (active == null) return false;
        AssistantSessionController.Snapshot snapshot = active.snapshot();
        return snapshot.binding().equals(binding)
                && turnId != null && !turnId.isBlank() && turnId.equals(snapshot.turnId())
                && snapshot.phase() == AssistantSessionState.Phase.RUNNING;
    }

    /**
     * Plain bind with a no-op ready callback.
     */
    public static void bind(Context context, AssistantBinding binding, AssistantBackend backend) { bind(context, binding, backend, () -> {}); }

    public static void bind(Context context, AssistantBinding binding,
                             AssistantBackend backend, Runnable ready) {
        // Without a turn, onStartCommand skips validation and always replaces the controller and
        // window.
        String requestId = UUID.randomUUID().toString();
        pending.put(requestId, new Pending(binding, backend, ready, null, 0, null));
        startBinding(context, requestId);
    }

    private static void startBinding(Context context, String requestId) {
        // Only the request id travels in the intent; onStartCommand takes the rest from pending.
        Intent intent = new Intent(context, AssistantService.class)
                .putExtra("binding", requestId);
        // If the start throws, the request is dropped so it cannot linger, and the exception is
        // rethrown; ensureTask turns it into ASSISTANT_UI_UNAVAILABLE.
        try { context.startForegroundService(intent); }
        catch (RuntimeException exception) {
            pending.remove(requestId);
            throw exception;
        }
    }

    public static void startLocal(Context context, String sessionId) {
        context.startActivity(new Intent(context, AssistantActivity.class)
                .putExtra("sessionId", sessionId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Builds and posts the foreground notification. The pending intents use distinct actions and
     * request codes so the system keeps them separate.
     */
    @Override public void onCreate() {
        super.onCreate();
        // Set first so static helpers see this instance during the rest of setup.
        live = this;
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(STOP_CHANNEL,
                UiText.choose("手机任务状态", "Phone task status"), NotificationManager.IMPORTANCE_LOW));
        Intent intent = new Intent(this, AssistantActivity.class).putExtra("bound", true);
        stopAction = PendingIntent.getService(this, 1952, new Intent(this, AssistantService.class)
                .setAction("STOP_TASK"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // On Android 12 and later, the reply intent must be mutable so the system can add the
        // RemoteInput results.
        PendingIntent replyAction = PendingIntent.getService(this, 1953, new Intent(this, AssistantService.class)
                .setAction("REPLY"), PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_MUTABLE : 0));
        PendingIntent showOverlayAction = PendingIntent.getService(this, 1954,
                new Intent(this, AssistantService.class).setAction("SHOW_OVERLAY"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this, STOP_CHANNEL);
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(UiText.choose("DSHA 悬浮助手", "DSHA floating assistant"))
                .setContentText(UiText.choose("查看绑定会话；暂停或停止当前任务",
                        "View conversation; pause or stop the current task"))
                .setContentIntent(PendingIntent.getActivity(this, 1951, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .addAction(new Notification.Action.Builder(null,
                                UiText.choose("回复", "Reply"), replyAction)
                        .addRemoteInput(new RemoteInput.Builder(REPLY_KEY)
                                .setLabel(UiText.choose("回复当前会话",
                                        "Reply to this conversation")).build())
                        .setAllowGeneratedReplies(false).build())
                .addAction(new Notification.Action.Builder(null,
                        UiText.choose("显示悬浮窗", "Show floating window"), showOverlayAction).build())
                .addAction(new Notification.Action.Builder(null,
                        UiText.choose("停止任务", "Stop task"), stopAction).build())
                .setOngoing(true);
        // Shows the foreground notification immediately instead of letting the system delay it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        taskNotification = builder.build();
        // When the task-island option is on, the notification is passed through IslandSupport
        // before posting.
        if (new ConfigStore(this).isTaskIslandEnabled()) taskNotification = IslandSupport.enhance(
                this, taskNotification, UiText.choose("DSH 执行中", "DSH running"), true);
        startForeground(NOTIFICATION_ID, taskNotification);
        confirmations = new AssistantConfirmationWindow(this);
        // Confirmation prompts from the coordinator are routed to this window until onDestroy
        // clears the handler.
        PhoneControlCoordinator.get(this).setConfirmationHandler(confirmations::show);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no request, so the service stops.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if ("STOP_TASK".equals(intent.getAction())) {
            // Only the current controller is stopped; the service keeps running.
            if (controller != null) controller.stop();
            return START_NOT_STICKY;
        }
        if ("SHOW_OVERLAY".equals(intent.getAction())) {
            if (window != null) window.showByUser();
            return START_NOT_STICKY;
        }
        if ("REPLY".equals(intent.getAction())) {
            Bundle input = RemoteInput.getResultsFromIntent(intent);
            CharSequence value = input == null ? null : input.getCharSequence(REPLY_KEY);
            String text = value == null ? "" : value.toString().strip();
            // The reply is sent only when a controller exists and the stripped text has between 1
            // and 32768 characters.
            if (controller != null && !text.isEmpty() && text.length() <= 32_768) controller.send(text);
            NotificationManager manager = getSystemService(NotificationManager.class);
            // The same notification is reposted after every reply, sent or not.
            if (manager != null && taskNotification != null) {
                manager.notify(NOTIFICATION_ID, taskNotification);
            }
            return START_NOT_STICKY;
        }
        String requestId = intent.getStringExtra("binding");
        // remove makes each request usable at most once, even if the same intent is delivered
        // twice.
        Pending next = requestId == null ? null : pending.remove(requestId);
        if (next == null) {
            // A stale or unknown request stops the service only when no session is running.
            if (controller == null) stopSelf();
            return START_NOT_STICKY;
        }
        if (next.verifiedTurn != null) {
            // A native task expires when checkBegin rejects it; without a native task this check
            // passes.
            boolean authorityExpired = next.nativeTask != null;
            if (authorityExpired) {
                try {
                    PhoneControlCoordinator.get(this).checkBegin(next.nativeTask);
                    authorityExpired = false;
                } catch (IllegalStateException ignored) {
                    authorityExpired = true;
                }
            }
            // If any check fails, ready runs without touching the controller, so the waiter's
            // match check fails and it is refused.
            if (SystemClock.elapsedRealtime() >= next.expiresAt || authorityExpired
                    || !stopChannelCurrent(this, next.nativeTask)
                    || !next.backend.current()
                    || PhoneControlCoordinator.get(this).snapshot().paused()
                    || !AssistantTaskAttachment.mayReplace(controller == null ? null : controller.snapshot(),
                    next.binding)) {
                next.ready.run();
                if (controller == null) stopSelf();
                return START_NOT_STICKY;
            }
            // Same binding: the controller is kept and only follows the verified turn.
            if (controller != null && controller.snapshot().binding().equals(next.binding)) {
                // The notification is reposted only when the coordinator holds no binding.
                if (taskNotification != null
                        && PhoneControlCoordinator.get(this).snapshot().binding() == null) {
                    getSystemService(NotificationManager.class)
                            .notify(NOTIFICATION_ID, taskNotification);
                }
                // The window is rebuilt only when following the turn succeeded and no usable task
                // UI exists.
                if (controller.followVerifiedTask(next.verifiedTurn)
                        && (window == null || !window.taskUiAvailable())) {
                    if (window != null) window.close();
                    window = new AssistantWindow(this, controller);
                    window.show();
                }
                next.ready.run();
                return START_NOT_STICKY;
            }
        }
        // Otherwise the old window and controller are closed before the new ones are made, so at
        // most one of each exists.
        if (window != null) window.close();
        if (controller != null) controller.close();
        controller = new AssistantSessionController(this, next.binding, next.backend,
                next.verifiedTurn);
        controller.addListener(stopAccessChanged);
        if (next.verifiedTurn != null && taskNotification != null) {
            getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, taskNotification);
        }
        // Other overlays are torn down before the assistant window is shown.
        OverlayController.teardown(this);
        window = new AssistantWindow(this, controller);
        window.show();
        // ready runs after the window is shown, so ensureTask's check can see it.
        next.ready.run();
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        // Compared before clearing, so a newer instance's reference survives.
        if (live == this) live = null;
        if (window != null) window.close();
        if (controller != null) controller.close();
        if (confirmations != null) confirmations.close();
        // Clears the handler set in onCreate so the coordinator no longer calls a closed window.
        PhoneControlCoordinator.get(this).setConfirmationHandler(null);
        super.onDestroy();
    }

    /**
     * The service does not support binding and is used only through start intents.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
