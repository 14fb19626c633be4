package com.talverex.app.screen;

import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction;

import org.json.JSONArray;

/** The standard actions a node offers that screen requests may name. */
public final class ScreenNodeActions {
    private static final int[] IDS = {
            AccessibilityNodeInfo.ACTION_CLICK, AccessibilityNodeInfo.ACTION_LONG_CLICK,
            AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD,
            AccessibilityNodeInfo.ACTION_SET_TEXT, AccessibilityNodeInfo.ACTION_EXPAND,
            AccessibilityNodeInfo.ACTION_COLLAPSE, AccessibilityNodeInfo.ACTION_DISMISS,
            AccessibilityNodeInfo.ACTION_FOCUS};
    private static final String[] NAMES = {
            "click", "long_click", "scroll_forward", "scroll_backward", "set_text", "expand",
            "collapse", "dismiss", "focus"};

    private ScreenNodeActions() {}

    public static ActionSnapshot snapshot(AccessibilityNodeInfo node) {
        int mask = 0;
        if (node != null) {
            for (AccessibilityAction action : node.getActionList()) {
                for (int id : IDS) if (action.getId() == id) mask |= id;
            }
        }
        return new ActionSnapshot(mask);
    }

    public static final class ActionSnapshot {
        private final int mask;

        ActionSnapshot(int mask) {
            this.mask = mask;
        }

        /** Input focus alone does not make a node actionable. */
        public boolean hasAny() {
            return (mask & ~AccessibilityNodeInfo.ACTION_FOCUS) != 0;
        }

        public boolean supports(int action) {
            return action != 0 && (mask & action) == action;
        }

        public int mask() {
            return mask;
        }

        public JSONArray names() {
            JSONArray names = new JSONArray();
            for (int i = 0; i < IDS.length; i++) if (supports(IDS[i])) names.put(NAMES[i]);
            return names;
        }
    }
}
