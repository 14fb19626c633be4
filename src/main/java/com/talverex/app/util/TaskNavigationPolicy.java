/*
 * Decides two navigation outcomes as pure static functions with no shared state: whether Back pops
 * an in-app page or sends the task to the background, and whether a task should be shown in,
 * hidden from or left unchanged in recents.
 */
package com.talverex.app.util;

public final class TaskNavigationPolicy {
    private TaskNavigationPolicy() {}

    public enum Back {
        POP_PAGE,
        BACKGROUND
    }

    public enum Recents {
        KEEP,
        SHOW,
        HIDE
    }

    public static Back back(int pageDepth, boolean focusLocked) {
        return pageDepth > 0 && !focusLocked ? Back.POP_PAGE : Back.BACKGROUND;
    }

    public static Recents recents(
            int injectedTaskId,
            boolean focusGranted,
            boolean captureActive,
            int focusedTaskId) {
        return recents(
                injectedTaskId,
                focusGranted,
                captureActive,
                focusedTaskId,
                false);
    }

    public static Recents recents(
            int injectedTaskId,
            boolean focusGranted,
            boolean captureActive,
            int focusedTaskId,
            boolean forceHide) {
        // A negative injected id returns KEEP before forceHide is read, so forceHide has no effect
        // then; a negative focused id likewise keeps things unchanged.
        if (injectedTaskId < 0) return Recents.KEEP;
        if (forceHide) return Recents.HIDE;
        if (focusGranted) {
            if (focusedTaskId < 0) return Recents.KEEP;
            return injectedTaskId == focusedTaskId ? Recents.SHOW : Recents.HIDE;
        }
        return captureActive ? Recents.HIDE : Recents.KEEP;
    }
}
