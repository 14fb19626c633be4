/*
 * Keeps at most one registered disclosure section expanded on a screen by sitting in front of an
 * existing DisclosureCard.State. Cards read and write through state(), which forwards every call
 * to the delegate unchanged. Each section registers a rebind callback under its key. When a toggle
 * or open() leaves one key expanded, the other registered keys are collapsed in the delegate and
 * their callbacks rerun so their views match.
 */
package com.talverex.app.ui;

import java.util.LinkedHashMap;
import java.util.Map;

/** Adapts existing disclosure bindings into a same-screen accordion. */
final class Accordion {

    private final DisclosureCard.State delegate;
    private final DisclosureCard.State state = new DisclosureCard.State() {
        @Override
        public Boolean expanded(String key) {
            return delegate.expanded(key);
        }

        @Override
        public void setExpanded(String key, boolean expanded) {
            delegate.setExpanded(key, expanded);
        }
    };
    /**
     * Insertion order fixes the order in which sections are checked and rebound; a second register
     * with the same key replaces its callback.
     */
    private final Map<String, Runnable> rebinds = new LinkedHashMap<>();

    Accordion(DisclosureCard.State delegate) {
        this.delegate = delegate;
    }

    DisclosureCard.State state() {
        return state;
    }

    void register(String key, Runnable rebind) {
        if (key != null && rebind != null) {
            rebinds.put(key, rebind);
        }
    }

    void onToggle(String key) {
        // Only acts when the toggled key is now expanded, so collapsing a section leaves the
        // others as they are.
        if (key != null && Boolean.TRUE.equals(delegate.expanded(key))) {
            closeOthers(key);
        }
    }

    void open(String key) {
        if (key == null) {
            return;
        }
        delegate.setExpanded(key, true);
        closeOthers(key);
        // Runs every callback, including the opened key's own, because closeOthers never rebinds
        // the key it keeps.
        for (Runnable rebind : rebinds.values()) {
            rebind.run();
        }
    }

    /**
     * Only registered keys are checked, and the result is true when at least one of them was
     * collapsed.
     */
    private boolean closeOthers(String keep) {
        boolean changed = false;
        for (String key : rebinds.keySet()) {
            if (!key.equals(keep) && Boolean.TRUE.equals(delegate.expanded(key))) {
                delegate.setExpanded(key, false);
                changed = true;
            }
        }
        if (!changed) {
            return false;
        }
        // Once anything changed, every other key is rebound, including keys that were already
        // collapsed.
        for (Map.Entry<String, Runnable> entry : rebinds.entrySet()) {
            if (!entry.getKey().equals(keep)) {
                entry.getValue().run();
            }
        }
        return true;
    }
}
