package com.talverex.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

/** Tracks the app's resumed activity; DshaApp registers it. */
public final class ForegroundActivity implements Application.ActivityLifecycleCallbacks {
    private static WeakReference<FragmentActivity> resumed = new WeakReference<>(null);

    /** The resumed activity, or null while none of the app's activities is resumed. */
    public static FragmentActivity current() {
        return resumed.get();
    }

    public static boolean isResumed(FragmentActivity activity) {
        // Set from onResume (before the lifecycle reaches RESUMED) until onPause.
        return activity != null && activity == resumed.get() && !activity.isFinishing();
    }

    @Override public void onActivityResumed(Activity activity) {
        if (activity instanceof FragmentActivity) resumed = new WeakReference<>((FragmentActivity) activity);
    }

    @Override public void onActivityPaused(Activity activity) {
        if (resumed.get() == activity) resumed.clear();
    }

    @Override public void onActivityCreated(Activity activity, Bundle state) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
