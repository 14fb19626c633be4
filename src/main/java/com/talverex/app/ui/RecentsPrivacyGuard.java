/*
 * Keeps Recents thumbnails private for the app's Activities as an Application lifecycle callback.
 * On Android 13 and later it turns each created or resumed Activity's Recents screenshot off or on
 * from the stored setting, and refreshAll reapplies this to all tracked Activities. A static count
 * of started Activities tells when the app is fully in the background; that schedules a task end
 * after a grace period, which any new start cancels. When the delay runs out, RecentsPrivacyPolicy
 * decides from the settings, a pending external result flow and PiP or multi-window state whether
 * every app task is finished. All state is static and shared.
 */
package com.talverex.app.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talverex.app.core.ConfigStore;
import com.talverex.app.core.DiagnosticLog;
import com.talverex.app.nethealth.NetworkHealthMonitor;
import com.talverex.app.util.RecentsPrivacyPolicy;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Owns Recents-thumbnail privacy. The default mode refreshes each resumed
 * Activity's Recents screenshot setting live. The strict mode ends its whole
 * task only after a background grace period, when no PiP/multi-window surface
 * exists and no external Activity-result flow is pending.
 */
public final class RecentsPrivacyGuard implements Application.ActivityLifecycleCallbacks {
    /**
     * A stop followed by any Activity start within 700 ms cancels the pending task end, so moving
     * between screens never ends the task.
     */
    private static final long BACKGROUND_GRACE_MS = 700L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Weak keys keep a leaked Activity from being pinned; entries are also removed explicitly when
     * an Activity is destroyed.
     */
    private static final Set<Activity> LIVE =
        Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Started minus stopped Activities; zero means no Activity is visible.
     */
    private static int started;
    private static boolean externalFlow;
    /**
     * Gives the delayed task end a Context and the Activity to finish; it is cleared once the task
     * has been ended.
     */
    private static Activity lastStopped;

    /** Launches an external Activity-result flow, marking it as expected until the app resumes. */
    public static <I> void launch(ActivityResultLauncher<I> launcher, I input) {
        // Set before launching because the launch stops this Activity and can schedule the task
        // end; a failed launch clears it again so strict mode is not held off.
        externalFlow = true;
        try {
            launcher.launch(input);
        } catch (RuntimeException ex) {
            externalFlow = false;
            throw ex;
        }
    }

    /** Reapply the live screenshot mode to every live Activity. */
    public static void refreshAll() {
        for (Activity activity : LIVE) applyScreenshot(activity);
    }

    private static void applyScreenshot(Activity activity) {
        if (Build.VERSION.SDK_INT < 33 || activity.isFinishing() || activity.isDestroyed()) return;
        // The setting is read on every call, so refreshAll picks up a changed value without a
        // restart.
        boolean hideFromRecents =
            new ConfigStore(activity).isHideFromRecents();
        try {
            activity.setRecentsScreenshotEnabled(
                !RecentsPrivacyPolicy.hideRecentsScreenshot(hideFromRecents));
        } catch (RuntimeException ignored) {
            // Leave the current screenshot setting unchanged.
        }
    }

    @Override public void onActivityCreated(@NonNull Activity activity,
                                            @Nullable Bundle state) {
        LIVE.add(activity);
        applyScreenshot(activity);
    }

    @Override public void onActivityStarted(@NonNull Activity activity) {
        started++;
        // Any visible Activity cancels a pending task end scheduled by an earlier stop.
        MAIN.removeCallbacks(END_TASK);
    }

    @Override public void onActivityResumed(@NonNull Activity activity) {
        externalFlow = false; // the external flow has returned control here
        applyScreenshot(activity);
    }

    @Override public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override public void onActivityStopped(@NonNull Activity activity) {
        // Clamped so a stop without a counted start, such as an Activity started before
        // registration, cannot drive the count negative.
        if (started > 0) started--;
        lastStopped = activity;
        // A configuration change stops and restarts the same Activity, so it is skipped; removing
        // first leaves one pending run and restarts the 700 ms window.
        if (started == 0 && !activity.isChangingConfigurations()) {
            MAIN.removeCallbacks(END_TASK);
            MAIN.postDelayed(END_TASK, BACKGROUND_GRACE_MS);
            NetworkHealthMonitor.ensureStarted(activity).onAppBackground();
        }
    }

    @Override public void onActivityDestroyed(@NonNull Activity activity) {
        LIVE.remove(activity);
    }

    @Override public void onActivitySaveInstanceState(@NonNull Activity activity,
                                                      @NonNull Bundle outState) {
    }

    /**
     * One shared instance, so removeCallbacks in the start and stop callbacks matches the posted
     * runnable.
     */
    private static final Runnable END_TASK = RecentsPrivacyGuard::endTaskIfStillBackground;

    private static void endTaskIfStillBackground() {
        // Rechecked at run time; any visible Activity or an already ended or finishing Activity
        // makes this a no-op.
        if (started > 0) return;
        Activity activity = lastStopped;
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        boolean inPip = false;
        boolean inMultiWindow = false;
        // A single tracked Activity in PiP or multi-window mode is enough to set the flag the
        // policy checks.
        for (Activity live : LIVE) {
            if (live.isInPictureInPictureMode()) inPip = true;
            if (live.isInMultiWindowMode()) inMultiWindow = true;
        }
        ConfigStore store = new ConfigStore(activity);
        if (RecentsPrivacyPolicy.onAppBackground(
                store.isHideFromRecents(), store.isHideRecentsStrict(),
                externalFlow, inPip, inMultiWindow) != RecentsPrivacyPolicy.BackgroundAction.END_TASK) {
            return;
        }
        // Cleared before finishing so a later run cannot act on the same Activity again.
        lastStopped = null;
        try {
            // The task count is logged as -1 when it cannot be read.
            DiagnosticLog.record(activity, "RECENTS_STRICT_END", "tasks=" + appTaskCount(activity));
            ActivityManager manager =
                (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            boolean finishedTasks = false;
            if (manager != null) {
                // Every task belonging to this app is removed, not only the one holding
                // lastStopped.
                for (ActivityManager.AppTask task : manager.getAppTasks()) {
                    // This removes the whole task, not just one Activity.
                    task.finishAndRemoveTask();
                    finishedTasks = true;
                }
            }
            // Fallback when there is no ActivityManager or it lists no tasks.
            if (!finishedTasks) activity.finishAndRemoveTask();
        } catch (RuntimeException ex) {
            Log.w("DSHA", "RECENTS_STRICT_END: " + ex.getClass().getSimpleName());
        }
    }

    /**
     * Returns the number of this app's tasks, or -1 when the service is missing or the query
     * throws.
     */
    private static int appTaskCount(Activity activity) {
        try {
            ActivityManager manager =
                (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            return manager == null ? -1 : manager.getAppTasks().size();
        } catch (RuntimeException ignored) {
            return -1;
        }
    }
}
