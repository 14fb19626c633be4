package com.talverex.app.ui;

import androidx.fragment.app.Fragment;

/** Pushes a settings sub-page in place of the page that opens it. */
final class SettingsPanes {
    private SettingsPanes() {
    }

    /** Replaces the container holding from (its fragment id is the container's view id). */
    static void open(Fragment from, Fragment pane, String tag) {
        UiMotion.page(from.requireContext(), from.getParentFragmentManager().beginTransaction())
                .replace(from.getId(), pane, tag)
                .addToBackStack(tag)
                .commit();
    }
}
