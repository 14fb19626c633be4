package com.talverex.app.ui;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.CheckBox;

/** Accessibility roles for the onboarding's custom rows. */
final class OnboardingRoles {
    static final View.AccessibilityDelegate BUTTON = new View.AccessibilityDelegate() {
        @Override
        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(host, info);
            info.setClassName(Button.class.getName());
        }
    };

    private OnboardingRoles() {}

    /** A checkbox whose state is the row's selected state; a locked row cannot be toggled. */
    static View.AccessibilityDelegate checkbox(boolean locked) {
        return new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(CheckBox.class.getName());
                info.setCheckable(true);
                info.setChecked(host.isSelected());
                info.setEnabled(!locked);
            }
        };
    }
}
