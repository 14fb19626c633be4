package com.talverex.app.util;

/** Pure decisions for keeping the app out of Recents. */
public final class RecentsPrivacyPolicy {
    public enum BackgroundAction { KEEP, END_TASK }

    private RecentsPrivacyPolicy() {}

    public static boolean hideRecentsScreenshot(boolean hideFromRecents) {
        return hideFromRecents;
    }

    /** Strict mode ends the tasks once the app is in the background, unless a result flow, PiP or multi-window still needs them. */
    public static BackgroundAction onAppBackground(boolean hide, boolean strict,
            boolean externalFlow, boolean inPip, boolean inMultiWindow) {
        return hide && strict && !externalFlow && !inPip && !inMultiWindow
                ? BackgroundAction.END_TASK : BackgroundAction.KEEP;
    }
}
