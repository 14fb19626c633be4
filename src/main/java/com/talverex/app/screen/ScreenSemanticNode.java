package com.talverex.app.screen;

import android.view.accessibility.AccessibilityNodeInfo;

/** A leased copy of one reported node and the actions it offered when read. */
public final class ScreenSemanticNode {
    public final AccessibilityNodeInfo node;
    public final int actions;

    public ScreenSemanticNode(AccessibilityNodeInfo source, int actions) {
        node = AccessibilityNodeInfo.obtain(source);
        this.actions = actions;
    }

    /** The lease store's close callback. */
    public void recycle() {
        node.recycle();
    }
}
