/*
 * Routes the user between the native MainActivity task and the picture-in-picture browser host,
 * and keeps each app task's recents visibility in step with a policy. Static state is shared by
 * all callers: a weak reference to the last live native activity, a saved return snapshot, and a
 * marker for the snapshot whose resume intent was already sent. rememberBackground stores a
 * snapshot, and resumeBackground checks it against the harness and BrowserTaskPolicy before
 * sending a reorder-to-front intent into the owner's task, or into a new task as a fallback.
 * Native navigation, a lost renderer, or an acknowledged resume clears the snapshot. Recents
 * handling reads tasks from ActivityManager, asks the policies for a verdict per task, and writes
 * the exclude flag.
 */
package com.talverex.app.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.talverex.app.core.ConfigStore;
import com.talverex.app.core.DiagnosticLog;
import com.talverex.app.core.HarnessController;
import com.talverex.app.util.BrowserTaskPolicy;
import com.talverex.app.util.PreviewPageSession;
import com.talverex.app.util.TaskNavigationPolicy;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Android task placement and back/return routing for the embedded browser. */
final class BrowserTasks {
    /**
     * Held weakly so the activity can still be collected; a cleared, finishing or destroyed
     * referent counts as no native task (-1) in liveMainTask and openMain.
     */
    private static WeakReference<Activity> nativeMain =
            new WeakReference<>(null);
    /**
     * Pending return snapshot; null means nothing to return to. Only rememberBackground sets it,
     * and several paths clear it.
     */
    private static Background background;
    /**
     * Compared by reference with background, so a repeat resume of the same snapshot reports
     * IN_FLIGHT instead of sending another intent.
     */
    private static Background dispatched;
    /**
     * Extra on intents that forwardToLiveBrowser has already redirected, so they are not forwarded
     * a second time.
     */
    static final String FORWARDED =
            "dsha-browser-forwarded";
    /**
     * Extra set by navigationIntent; nativeDestination treats it as a request for the native host.
     */
    static final String NATIVE_HOME =
            "dsha-native-home";

    private BrowserTasks() {
    }

    /**
     * True only for a non-null intent that has ACTION_MAIN together with the launcher category.
     */
    static boolean launcher(Intent intent) {
        return intent != null
                && Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * Any one of the five boolean extras set to true makes this a native destination; a null
     * intent never is one.
     */
    static boolean nativeDestination(Intent intent) {
        return intent != null && (intent.getBooleanExtra(
                NATIVE_HOME, false)
                || intent.getBooleanExtra("open_plugins",
                        false)
                || intent.getBooleanExtra("open_terminal",
                        false)
                || intent.getBooleanExtra("open_install",
                        false)
                || intent.getBooleanExtra("open_web",
                        false));
    }

    /**
     * Destination extras take priority over the launcher check, and anything else, including a
     * null intent, is logged as RETAINED.
     */
    static void entry(String name, Intent intent) {
        trace("ENTRY_" + name + " "
                + (nativeDestination(intent) ? "DESTINATION"
                        : launcher(intent) ? "LAUNCHER" : "RETAINED"));
    }

    private static void trace(String event) {
        Log.i("DSHA", "BROWSER_RETURN " + event);
    }

    /**
     * Saves only when the harness has a ready page identity and is neither stopping nor
     * user-stopped, and the host is alive with its picture-in-picture content ready. Otherwise the
     * previous snapshot is left unchanged. A new snapshot clears dispatched so the next resume
     * sends a fresh intent.
     */
    static void rememberBackground(PictureInPictureActivity host) {
        var harness = HarnessController.get(host);
        var identity = harness.getReadyWebPageIdentity();
        if (identity == null || harness.isStopping()
                || harness.isUserStopped()
                || host.isFinishing() || host.isDestroyed()
                || !host.pictureInPictureContentReady()) {
            trace("SAVE_NOT_READY");
            return;
        }
        background = new Background(
                new WeakReference<>(host), identity,
                PreviewFallback.preferred(host));
        dispatched = null;
        trace("SAVED");
    }

    /**
     * Drops any pending return, so a later resume call cannot pull the browser back over native
     * navigation.
     */
    static void nativeNavigation() {
        if (background != null) {
            trace("CANCEL_NATIVE");
        }
        background = null;
        dispatched = null;
    }

    /**
     * Clears the snapshot only when this host owns it; snapshots owned by other hosts survive.
     */
    static void browserUnavailable(
            PictureInPictureActivity host) {
        if (background != null
                && background.owner().get() == host) {
            background = null;
            dispatched = null;
            trace("CANCEL_RENDERER_GONE");
        }
    }

    /**
     * Acknowledges the return only when the owner resumes with its conversation visible and
     * PictureInPictureActivity.showing reports false for it.
     */
    static void browserResumed(
            PictureInPictureActivity host) {
        if (background != null
                && background.owner().get() == host
                && !host.conversationHidden()
                && !PictureInPictureActivity.showing(host)) {
            background = null;
            dispatched = null;
            trace("ACK_WEB_RESUMED");
        }
    }

    /**
     * The plain form never repeats a dispatch that is already in flight; the recheck callback also
     * uses this form.
     */
    static boolean resumeBackground(Context context) {
        return resumeBackground(context, false);
    }

    /** Returns to the live browser host, saving its state first if needed. */
    static boolean returnToLiveBrowser(Context context) {
        // First tries the existing snapshot, allowing a repeat dispatch because the caller has
        // confirmed that the native surface is stale.
        if (resumeBackground(context, true)) {
            return true;
        }
        // A live owner's snapshot exists but resume declined, for example while waiting for
        // verification or content, so no new snapshot replaces it.
        if (returnPending()) {
            return false;
        }
        PictureInPictureActivity owner =
                BrowserConversationRoute.owner();
        // There is nothing to return to without an owner whose conversation is visible.
        if (owner == null || owner.conversationHidden()) {
            return false;
        }
        // If rememberBackground refuses, background stays null and the next call logs EMPTY and
        // returns false.
        rememberBackground(owner);
        if (resumeBackground(context, true)) {
            return true;
        }
        // A snapshot that still cannot be resumed is discarded so it does not linger as a pending
        // return.
        nativeNavigation();
        return false;
    }

    /**
     * A collected owner counts as not pending, even though background is not cleared here.
     */
    static boolean returnPending() {
        if (background == null) {
            return false;
        }
        PictureInPictureActivity owner =
                background.owner().get();
        return owner != null && !owner.isFinishing()
                && !owner.isDestroyed();
    }

    /**
     * Checks run in order, and any of them can stop the resume: no snapshot, dead owner (clears),
     * retained session not yet ready (waits for a recheck), policy rejection (clears), content not
     * ready (keeps the snapshot), already dispatched (returns true). Only after all of them is an
     * intent sent. confirmedStaleNativeSurface bypasses the in-flight check alone.
     */
    static boolean resumeBackground(Context context,
            boolean confirmedStaleNativeSurface) {
        // A local copy, so the recheck callback can tell whether the snapshot it waited for is
        // still the current one.
        var saved = background;
        if (saved == null) {
            trace("EMPTY");
            return false;
        }
        var host = saved.owner().get();
        if (host == null || host.isFinishing()
                || host.isDestroyed()) {
            background = null;
            dispatched = null;
            trace("OWNER_GONE");
            return false;
        }
        var harness = HarnessController.get(context);
        var current = harness.getReadyWebPageIdentity();
        // No page is ready yet, but the saved session is still retained and has not exited, so the
        // recheck may bring it back.
        if (current == null
                && harness.isWebSessionRetained(
                        saved.identity())
                && !harness.isWebSessionExited(
                        saved.identity())) {
            // Resumes only if the same snapshot object is still saved and the ready identity now
            // equals the saved one; a replaced or cleared snapshot makes the callback do nothing.
            harness.requestWebSessionRecheck(() -> {
                if (background == saved
                        && saved.identity().equals(
                                harness
                                        .getReadyWebPageIdentity())) {
                    resumeBackground(context);
                }
            });
            trace("WAIT_VERIFICATION");
            return false;
        }
        // The policy gets the saved and current identities, a fixed true, both stop flags, and
        // whether the engine preference at save time matches the current one. A false verdict
        // discards the snapshot.
        if (!BrowserTaskPolicy.resumeBackground(
                saved.identity(),
                harness.getReadyWebPageIdentity(),
                true,
                harness.isStopping(),
                harness.isUserStopped(),
                saved.engine()
                        == PreviewFallback.preferred(
                                context))) {
            background = null;
            dispatched = null;
            trace("REJECTED_STATE");
            return false;
        }
        // The snapshot is kept here so a later call can retry once content is ready.
        if (!host.pictureInPictureContentReady()) {
            trace("WAIT_CONTENT");
            return false;
        }
        // The same snapshot was already sent, so this reports success without sending again unless
        // the caller forces it.
        if (dispatched == saved
                && !confirmedStaleNativeSurface) {
            trace("IN_FLIGHT");
            return true;
        }
        // Relaunches the owner's class in full mode with the saved generation and instance id.
        // Single-top plus reorder-to-front aim to reuse an existing instance.
        var intent = new Intent(context,
                host.getClass())
                .putExtra("dsha-browser-mode",
                        "FULL")
                .putExtra(
                        "dsha-route-generation",
                        saved.identity().generation())
                .putExtra("dsha-route-instance",
                        saved.identity().instanceId())
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        try {
            // Set before sending. If the task dispatch throws, the marker stays set and the
            // component fallback below still runs.
            dispatched = saved;
            var manager = (ActivityManager) context
                    .getSystemService(
                            Context.ACTIVITY_SERVICE);
            if (manager != null) {
                // Prefers starting inside the owner's own task, matched by task id.
                for (var task : manager.getAppTasks()) {
                    if (task.getTaskInfo().id
                            == host.getTaskId()) {
                        task.startActivity(context, intent, null);
                        trace("DISPATCH_TASK");
                        return true;
                    }
                }
            }
        } catch (RuntimeException error) {
            // The failure is only logged here; control falls through to the component route.
            trace("TASK_ROUTE_REJECTED");
            Log.w("DSHA",
                    "BROWSER_BACKGROUND_TASK: "
                            + error.getClass()
                                    .getSimpleName());
        }
        // Reached when there is no manager, no task matches the owner's id, or task dispatch
        // threw. NEW_TASK permits starting from a non-activity context.
        try {
            context.startActivity(intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK));
            trace("DISPATCH_COMPONENT");
            return true;
        } catch (RuntimeException error) {
            // Only this failure path resets dispatched, so a later call can send again.
            dispatched = null;
            trace("DISPATCH_RETRYABLE");
            Log.w("DSHA",
                    "BROWSER_BACKGROUND_ROUTE: "
                            + error.getClass()
                                    .getSimpleName());
            return false;
        }
    }

    /**
     * Records the activity only while it is alive, but recents are reconciled either way with its
     * task as the preferred native task.
     */
    static void rememberMain(Activity activity) {
        if (!activity.isFinishing()
                && !activity.isDestroyed()) {
            nativeMain = new WeakReference<>(activity);
        }
        reconcileRecents(activity, activity.getTaskId());
    }

    /**
     * Task id of the remembered native activity, or -1 when none is alive.
     */
    private static int liveMainTask() {
        Activity activity = nativeMain.get();
        return activity == null || activity.isFinishing()
                || activity.isDestroyed()
                ? -1 : activity.getTaskId();
    }

    /**
     * Returns false for a negative id, a missing manager, no matching task, or a thrown error,
     * which leaves the fallback to the caller.
     */
    static boolean startInTask(Context context,
            int taskId, Intent intent) {
        if (taskId < 0) {
            return false;
        }
        try {
            var manager = (ActivityManager) context
                    .getSystemService(
                            Context.ACTIVITY_SERVICE);
            if (manager == null) {
                return false;
            }
            for (var task : manager.getAppTasks()) {
                if (task.getTaskInfo().id == taskId) {
                    task.startActivity(context, intent, null);
                    return true;
                }
            }
        } catch (RuntimeException error) {
            Log.w("DSHA",
                    "TASK_DISPATCH: "
                            + error.getClass().getSimpleName());
        }
        return false;
    }

    /**
     * Forwards this activity's intent once into the task of the live browser
     * conversation owner.
     */
    static boolean forwardToLiveBrowser(
            Activity activity) {
        Intent source = activity.getIntent();
        var owner = BrowserConversationRoute.owner();
        // No forwarding happens without a live owner, when the activity is the owner itself, or
        // without an intent.
        if (owner == null || owner == activity || source == null) {
            return false;
        }
        // This marker stops an intent from bouncing between tasks more than once.
        if (source.getBooleanExtra(FORWARDED, false)) {
            return false;
        }
        // Copies the source intent with its data and extras and retargets it at the owner's class;
        // setFlags replaces any flags the source carried.
        var intent = new Intent(source)
                .setComponent(new ComponentName(
                        activity, owner.getClass()))
                .putExtra(FORWARDED, true)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // On failure the caller goes on to handle the intent itself.
        if (!startInTask(activity, owner.getTaskId(),
                intent)) {
            trace("FORWARD_REJECTED");
            return false;
        }
        trace("FORWARD_LIVE_HOST");
        return true;
    }

    /**
     * Passes the policy whether state is being restored, whether the activity is task root, and
     * the launcher action and category. A null intent is never a duplicate.
     */
    static boolean duplicateLauncher(
            Activity activity, Bundle savedInstanceState) {
        Intent intent = activity.getIntent();
        return intent != null && BrowserTaskPolicy.duplicateLauncher(
                savedInstanceState != null,
                activity.isTaskRoot(),
                Intent.ACTION_MAIN.equals(intent.getAction()),
                intent.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * The same as navigationIntent, plus the open_launch extra.
     */
    static Intent homeIntent(Context context) {
        return navigationIntent(context)
                .putExtra("open_launch", true);
    }

    /** Back reveals the native host without starting its launch page. */
    static Intent navigationIntent(Context context) {
        // The NATIVE_HOME extra makes nativeDestination true when MainActivity receives this
        // intent.
        return new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .putExtra(NATIVE_HOME, true);
    }

    /**
     * Clears the pending return, reconciles recents, and shows the home screen. A missing home
     * activity is only logged, and the task is still moved back.
     */
    static void exitMain(Activity activity) {
        nativeNavigation();
        reconcileRecents(activity, activity.getTaskId());
        try {
            activity.startActivity(
                    new Intent(Intent.ACTION_MAIN)
                            .addCategory(Intent.CATEGORY_HOME)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException error) {
            Log.w("DSHA", "HOME_TASK_UNAVAILABLE");
        }
        activity.moveTaskToBack(true);
    }

    /**
     * Applies the recents verdict of the task policy to every task of this
     * package. Failures are recorded in the diagnostic log only when hiding
     * from recents is enabled.
     */
    static boolean reconcileRecents(
            Context context, int preferredNativeTaskId) {
        // Declared outside the try so the catch knows whether to write to the diagnostic log; a
        // failure before the config read leaves it false.
        boolean suppressor = false;
        try {
            var manager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) {
                return false;
            }
            suppressor = new ConfigStore(context)
                    .isHideFromRecents();
            var tasks = manager.getAppTasks();
            if (tasks.isEmpty()) {
                return false;
            }
            // The first pass pairs each task with its native flag, so the policy can pick one
            // native task from the browser owner's task and the preferred task.
            var members = new ArrayList<BrowserTaskPolicy.Task>();
            for (var task : tasks) {
                var info = task.getTaskInfo();
                members.add(new BrowserTaskPolicy.Task(
                        info.id, nativeHost(context, info)));
            }
            int nativeId = BrowserTaskPolicy.nativeTask(
                    members, BrowserConversationRoute.taskId(),
                    preferredNativeTaskId);
            // The second pass computes nativeHost again for each task, and checks browserRoot only
            // for non-native tasks. KEEP leaves the flag alone, HIDE excludes the task, and any
            // other verdict includes it.
            for (var task : tasks) {
                var info = task.getTaskInfo();
                boolean nativeHostTask = nativeHost(context, info);
                var decision = TaskNavigationPolicy.recents(
                        info.id, nativeHostTask,
                        !nativeHostTask && browserRoot(
                                context, info.baseActivity),
                        nativeId, suppressor);
                if (decision != TaskNavigationPolicy.Recents.KEEP) {
                    task.setExcludeFromRecents(decision
                            == TaskNavigationPolicy.Recents.HIDE);
                }
            }
            // True means every task received its verdict without an exception.
            return true;
        } catch (RuntimeException error) {
            Log.w("DSHA", "TASK_RECENTS_ROUTE: "
                    + error.getClass().getSimpleName());
            // Only record when hiding from recents is enabled.
            if (suppressor) {
                DiagnosticLog.record(context,
                        "RECENTS_HIDE_APPLY", error.toString());
            }
            return false;
        }
    }

    /**
     * Applies the hide-from-recents preference to all tasks right away.
     * When disabled, tasks are reconciled again; when enabled, the flag is
     * read back to confirm it was applied.
     */
    static boolean applyRecentsPreference(Context context) {
        try {
            var manager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) {
                return false;
            }
            var tasks = manager.getAppTasks();
            boolean suppressor =
                    new ConfigStore(context).isHideFromRecents();
            if (tasks.isEmpty()) {
                // Empty means nothing was written, not a confirmed state.
                DiagnosticLog.record(context,
                        "RECENTS_HIDE_APPLY", "NO_APP_TASKS");
                return false;
            }
            // Writes the preference to every task directly, before any per-task verdict applies.
            for (var task : tasks) {
                task.setExcludeFromRecents(suppressor);
            }
            // With hiding off, reconcileRecents refines the blanket include, using the live native
            // task as preferred, and its result is returned.
            if (!suppressor) {
                // Reconcile again so per-task verdicts are restored.
                return reconcileRecents(
                        context, liveMainTask());
            }
            // With hiding on, success depends on reading the flag back.
            return exclusionApplied(context, true);
        } catch (RuntimeException error) {
            Log.w("DSHA", "TASK_RECENTS_HIDE: "
                    + error.getClass().getSimpleName());
            DiagnosticLog.record(context,
                    "RECENTS_HIDE_APPLY", error.toString());
            return false;
        }
    }

    /** Reads the exclude-from-recents flag back from each task's base Intent
     * and reports a mismatch. Tasks without a base Intent are skipped. */
    private static boolean exclusionApplied(
            Context context, boolean suppressor) {
        try {
            var manager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.AppTask> tasks =
                    manager == null ? Collections.emptyList()
                            : manager.getAppTasks();
            if (tasks.isEmpty()) {
                return false;
            }
            // Tracks whether any base intent could be read at all.
            boolean read = false;
            for (var task : tasks) {
                var info = task.getTaskInfo();
                Intent base = info == null
                        ? null : info.baseIntent;
                if (base == null) {
                    continue;
                }
                read = true;
                // Example: with hiding on, a base intent without
                // FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS gives excluded false, a mismatch, and the
                // check stops at that task.
                boolean excluded = (base.getFlags()
                        & Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                        != 0;
                if (excluded != suppressor) {
                    DiagnosticLog.record(context,
                            "RECENTS_HIDE_VERIFY",
                            "FLAG_MISMATCH");
                    return false;
                }
            }
            if (!read) {
                // Nothing could be read back; the write itself was reached.
                Log.d("DSHA",
                        "TASK_RECENTS_VERIFY: "
                                + "no base intent to read");
            }
            // True when no mismatch was found, including when no task could be read.
            return true;
        } catch (RuntimeException error) {
            Log.w("DSHA", "TASK_RECENTS_VERIFY: "
                    + error.getClass().getSimpleName());
            return false;
        }
    }

    /** True when the component belongs to this package. */
    private static boolean ownRoot(Context context, ComponentName component) {
        // Compares package names only; a null component is never counted as this package's.
        return component != null && context.getPackageName()
                .equals(component.getPackageName());
    }

    /**
     * True for a component of this package whose class is exactly MainActivity.
     */
    private static boolean mainRoot(
            Context context, ComponentName component) {
        return ownRoot(context, component) && MainActivity.class
                .getName().equals(component.getClassName());
    }

    /** A task is native when it is rooted at MainActivity or is the task of
     * the live MainActivity. */
    private static boolean nativeHost(
            Context context, ActivityManager.RecentTaskInfo task) {
        // Example: a task rooted elsewhere whose id equals liveMainTask still counts as native; -1
        // matches no task because of the non-negative check.
        int nativeTask = liveMainTask();
        return mainRoot(context, task.baseActivity)
                || nativeTask >= 0 && task.id == nativeTask;
    }

    /**
     * Only tasks of this package rooted at WebPreviewActivity count as browser roots.
     */
    private static boolean browserRoot(
            Context context, ComponentName component) {
        return ownRoot(context, component) && WebPreviewActivity
                .class.getName().equals(component.getClassName());
    }

    /** Brings this app's native task forward, or starts the native home in a
     * new task when no such task can be reached. */
    static void openMain(Context context) {
        // Drops the pending return first so the browser is not brought back over the native
        // screen.
        nativeNavigation();
        // The browser task is the caller's own task when the caller is a picture-in-picture host,
        // otherwise the route's recorded task.
        int browser = context
                instanceof PictureInPictureActivity owned
                        ? owned.getTaskId()
                        : BrowserConversationRoute.taskId();
        Activity main = nativeMain.get();
        // The same liveness rule as liveMainTask, computed inline.
        int mainTask = main == null || main.isFinishing()
                || main.isDestroyed() ? -1 : main.getTaskId();
        try {
            var manager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.AppTask> tasks =
                    manager == null ? Collections.emptyList()
                            : manager.getAppTasks();
            // Built the same way as in reconcileRecents. A missing manager gives an empty list, so
            // the policy gets no members.
            var members = new ArrayList<BrowserTaskPolicy.Task>();
            for (var task : tasks) {
                var info = task.getTaskInfo();
                members.add(new BrowserTaskPolicy.Task(
                        info.id, nativeHost(context, info)));
            }
            int nativeTaskId = BrowserTaskPolicy.nativeTask(
                    members, browser, mainTask);
            for (var task : tasks) {
                // A negative policy result matches no task and leads to the new-task fallback.
                if (nativeTaskId >= 0
                        && task.getTaskInfo().id == nativeTaskId) {
                    task.startActivity(
                            context, homeIntent(context), null);
                    // Recents are reconciled with the chosen task preferred, and the method
                    // returns without using the fallback.
                    reconcileRecents(
                            context, nativeTaskId);
                    return;
                }
            }
        } catch (RuntimeException error) {
            Log.w("DSHA", "NATIVE_TASK_ROUTE: "
                    + error.getClass().getSimpleName());
        }
        // Reached when no native task matched or routing threw. NEW_TASK permits starting from a
        // non-activity context.
        context.startActivity(homeIntent(context)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Finishes the activity, removing its task when the policy considers
     * the task empty. */
    static boolean finishEmptyHost(Activity activity) {
        // -1 marks the member count as unknown (no manager, no matching task, or an error); the
        // policy decides with that value.
        int members = -1;
        try {
            var manager = (ActivityManager) activity
                    .getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                for (var task : manager.getAppTasks()) {
                    var info = task.getTaskInfo();
                    if (info.id == activity.getTaskId()) {
                        members = info.numActivities;
                        break;
                    }
                }
            }
        } catch (RuntimeException error) {
            Log.w("DSHA",
                    "BROWSER_TASK_MEMBERS: "
                            + error.getClass().getSimpleName());
        }
        if (BrowserTaskPolicy.removeEmptyTask(
                activity.isTaskRoot(), members)) {
            // Finishing this way also removes the task from recents.
            activity.finishAndRemoveTask();
        } else {
            activity.finish();
        }
        // Reports whether finishing actually began.
        return activity.isFinishing();
    }

    /**
     * The owner is held weakly. engine records the engine preference at save time, which resume
     * compares with the current preference.
     */
    private record Background(
            WeakReference<PictureInPictureActivity> owner,
            PreviewPageSession.Identity identity,
            boolean engine) {
    }
}
