package com.talverex.app.util;

/** Rows of the main screen's quick-actions popup. */
public final class QuickActions {
    public enum Action { DOWNLOADS, ABOUT, ENVIRONMENT, ADDRESS }

    private QuickActions() {}
}
