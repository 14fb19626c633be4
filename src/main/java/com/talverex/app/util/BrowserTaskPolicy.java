/*
 * Stateless decision helpers for browser tasks: each method combines session identities, flags and
 * task ids into a single answer.
 */
package com.talverex.app.util;

import java.util.List;

public final class BrowserTaskPolicy {
    public record Task(int id, boolean nativeRoot) {}

    private BrowserTaskPolicy() {
    }

    public static boolean resumeBackground(
            PreviewPageSession.Identity current,
            PreviewPageSession.Identity foreground,
            boolean started,
            boolean hidden,
            boolean userActive,
            boolean sameTask) {
        return started && sameTask && !hidden && !userActive && current != null && current.equals(foreground);
    }

    public static int nativeTask(List<Task> tasks, int independentTaskId, int fallbackTaskId) {
        int fallback = -1;
        int independent = -1;
        for (Task task : tasks) {
            // Tasks without a native root, or with negative ids, are never chosen; -1 is returned
            // when none qualify.
            if (!task.nativeRoot() || task.id() < 0) continue;
            // A match on fallbackTaskId wins at once; otherwise independentTaskId beats the
            // highest other id, so ids 5, 7, 9 with independent 7 and fallback 2 give 7.
            if (task.id() == fallbackTaskId) return task.id();
            if (task.id() == independentTaskId) independent = task.id();
            else fallback = Math.max(fallback, task.id());
        }
        return independent >= 0 ? independent : fallback;
    }

    public static boolean endedHost(
            PreviewPageSession.Identity stopped,
            PreviewPageSession.Identity active,
            boolean started,
            boolean hidden,
            boolean userActive,
            long activeGeneration) {
        // && binds tighter than ||, so this is true when hidden or user-active, when stopped is
        // older than activeGeneration, or when an active identity exists and either started is set
        // or stopped differs from it.
        return hidden || userActive
                || stopped != null && stopped.generation() < activeGeneration
                || active != null && (started || stopped != null && !stopped.equals(active));
    }

    public static boolean duplicateLauncher(
            boolean launcher,
            boolean freshIntent,
            boolean started,
            boolean userActive) {
        return !launcher && !freshIntent && started && userActive;
    }

    public static boolean removeEmptyTask(boolean duplicate, int taskCount) {
        return duplicate && taskCount == 1;
    }
}
