/*
 * Tracks whether the browser is shown full, in picture-in-picture or hidden.
 */
package com.talverex.app.util;

public final class BrowserPresentationState {
    public enum Mode { FULL, PIP, HIDDEN }

    private Mode mode = Mode.FULL;

    public Mode mode() {
        return mode;
    }

    public void show() {
        mode = Mode.FULL;
    }

    public void hide() {
        mode = Mode.HIDDEN;
    }

    public void picture(boolean supported) {
        // Hidden stays hidden; an unsupported picture request falls back to FULL.
        if (mode != Mode.HIDDEN) {
            mode = supported ? Mode.PIP : Mode.FULL;
        }
    }

    public void restore(String value) {
        // Only "HIDDEN" restores as hidden; PIP, null or any other value restores as FULL.
        mode = "HIDDEN".equals(value) ? Mode.HIDDEN : Mode.FULL;
    }
}
