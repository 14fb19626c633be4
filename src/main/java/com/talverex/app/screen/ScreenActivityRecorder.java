package com.talverex.app.screen;

import android.os.SystemClock;

import com.talverex.app.util.ScreenActivityFeed;

/** The process-wide screen activity feed of the current phone task. */
public final class ScreenActivityRecorder {
    private static final ScreenActivityFeed FEED = new ScreenActivityFeed(SystemClock::elapsedRealtime);

    private ScreenActivityRecorder() {}

    public static void clear() {
        FEED.clear();
    }

    /** Clears only while the given task is the one recording. */
    public static void clearIfTask(String taskIdentity) {
        synchronized (FEED) {
            if (taskIdentity != null && taskIdentity.equals(FEED.taskIdentity())) FEED.clear();
        }
    }
}
