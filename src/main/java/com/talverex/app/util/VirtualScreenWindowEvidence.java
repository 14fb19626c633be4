/*
 * Builds a reportable snapshot of the application window chosen on one display. `of` copies each
 * full window, with its bounds and title, into the smaller VirtualScreenWindowPolicy.Window form.
 * It then lets selectDetailed pick an index and count window types, and copies the chosen source
 * window, with its title sanitized, into an immutable Snapshot. The package name is not known at
 * that point, so withTargetPackage attaches a validated one later by returning a new Snapshot.
 * fields() flattens everything into an ordered map.
 */
package com.talverex.app.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Small-map evidence for the selected application window on one display.
 */
public final class VirtualScreenWindowEvidence {
    /**
     * Counted in code points, not chars; a truncated title carries the ellipsis beyond this count,
     * so it can reach 65 code points.
     */
    public static final int TITLE_LIMIT = 64;
    /**
     * Measured in chars; a longer name is rejected outright rather than shortened.
     */
    public static final int PACKAGE_LIMIT = 200;
    private static final String TRUNCATED = "\u2026";

    public static final class Window {
        public final int displayId;
        public final int id;
        public final int type;
        public final int layer;
        public final int left;
        public final int top;
        public final int right;
        public final int bottom;
        public final boolean focused;
        public final boolean active;
        /**
         * Raw and possibly null; only the copy made in `of` is sanitized.
         */
        public final String title;

        public Window(int displayId, int id, int type, int layer,
                      int left, int top, int right, int bottom,
                      boolean focused, boolean active, String title) {
            this.displayId = displayId;
            this.id = id;
            this.type = type;
            this.layer = layer;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.focused = focused;
            this.active = active;
            this.title = title;
        }
    }

    public static final class Snapshot {
        /**
         * Index into the list passed to `of`, or -1 when no single application window won.
         */
        public final int selectedIndex;
        public final boolean ambiguous;
        public final int applicationWindows;
        public final int inputMethodWindows;
        public final int systemWindows;
        /**
         * Either ID is -1 when no qualifying window on the display had that flag.
         */
        public final int focusedWindowId;
        public final int activeWindowId;
        public final Window target;
        public final String targetPackage;

        Snapshot(int selectedIndex, boolean ambiguous, int applicationWindows,
                 int inputMethodWindows, int systemWindows, int focusedWindowId,
                 int activeWindowId, Window target, String targetPackage) {
            this.selectedIndex = selectedIndex;
            this.ambiguous = ambiguous;
            this.applicationWindows = applicationWindows;
            this.inputMethodWindows = inputMethodWindows;
            this.systemWindows = systemWindows;
            this.focusedWindowId = focusedWindowId;
            this.activeWindowId = activeWindowId;
            this.target = target;
            this.targetPackage = targetPackage;
        }

        /**
         * LinkedHashMap keeps keys in insertion order, so the report layout is stable; target keys
         * appear only when a window was selected.
         */
        public Map<String, Object> fields() {
            Map<String, Object> fields = new LinkedHashMap<>();
            fields.put("applicationWindowCount", applicationWindows);
            fields.put("systemWindowCount", systemWindows);
            fields.put("inputMethodWindowCount", inputMethodWindows);
            fields.put("focusedWindowId", focusedWindowId);
            fields.put("activeWindowId", activeWindowId);
            fields.put("windowAmbiguous", ambiguous);
            if (target != null) {
                fields.put("targetWindowDisplayId", target.displayId);
                fields.put("targetWindowId", target.id);
                fields.put("targetWindowType", typeName(target.type));
                fields.put("targetWindowLayer", target.layer);
                // Bounds become one string, for example left 0, top 0, right 1080, bottom 1920
                // gives "0,0,1080,1920".
                fields.put("targetWindowBounds", target.left + "," + target.top + ","
                    + target.right + "," + target.bottom);
                fields.put("targetWindowFocused", target.focused);
                fields.put("targetWindowActive", target.active);
                if (target.title != null) {
                    fields.put("targetWindowTitle", target.title);
                }
            }
            if (targetPackage != null) {
                fields.put("targetWindowPackage", targetPackage);
            }
            return fields;
        }

        public Snapshot withTargetPackage(String packageName) {
            // A package is only attached to a selected window; with no target the snapshot is
            // returned unchanged.
            if (target == null) return this;
            String sanitized = sanitizePackage(packageName);
            // A name that fails validation leaves any previously attached package in place instead
            // of clearing it.
            if (sanitized == null || sanitized.equals(targetPackage)) return this;
            return new Snapshot(selectedIndex, ambiguous, applicationWindows,
                inputMethodWindows, systemWindows, focusedWindowId, activeWindowId,
                target, sanitized);
        }
    }

    private VirtualScreenWindowEvidence() {}

    public static Snapshot of(int displayId, List<Window> windows) {
        // The compact list keeps the same order as `windows`, so the index returned by
        // selectDetailed can be used directly with windows.get below.
        List<VirtualScreenWindowPolicy.Window> compact = new ArrayList<>(windows.size());
        for (Window window : windows) {
            compact.add(new VirtualScreenWindowPolicy.Window(
                window.displayId, window.id, window.type, window.layer,
                window.focused, window.active));
        }
        VirtualScreenWindowPolicy.Selection selection =
            VirtualScreenWindowPolicy.selectDetailed(displayId, compact);
        Window target = null;
        // A missing or tied selection leaves target null, and fields() then omits every target
        // key.
        if (selection.index >= 0) {
            Window source = windows.get(selection.index);
            target = new Window(source.displayId, source.id, source.type, source.layer,
                source.left, source.top, source.right, source.bottom,
                source.focused, source.active, sanitizeTitle(source.title));
        }
        return new Snapshot(selection.index, selection.ambiguous,
            selection.applicationWindows, selection.inputMethodWindows,
            selection.systemWindows, selection.focusedWindowId,
            selection.activeWindowId, target, null);
    }

    public static String typeName(int type) {
        switch (type) {
            case VirtualScreenWindowPolicy.TYPE_APPLICATION:
                return "APPLICATION";
            case VirtualScreenWindowPolicy.TYPE_INPUT_METHOD:
                return "INPUT_METHOD";
            case VirtualScreenWindowPolicy.TYPE_SYSTEM:
                return "SYSTEM";
            case VirtualScreenWindowPolicy.TYPE_ACCESSIBILITY_OVERLAY:
                return "ACCESSIBILITY_OVERLAY";
            default:
                // TYPE_OTHER and any unrecognized value share this label.
                return "OTHER";
        }
    }

    /** Drops control characters, collapses whitespace and bounds titles to TITLE_LIMIT code points. */
    public static String sanitizeTitle(String title) {
        // Empty input maps to null, like input with no visible characters.
        if (title == null || title.isEmpty()) return null;
        StringBuilder out = new StringBuilder();
        int count = 0;
        boolean pendingSpace = false;
        for (int i = 0; i < title.length();) {
            int cp = title.codePointAt(i);
            i += Character.charCount(cp);
            // A run of whitespace or control characters becomes one pending space; because
            // pendingSpace is set only after output exists, leading runs are dropped, and "
            // a\t\nb " becomes "a b".
            if (Character.isISOControl(cp) || Character.isWhitespace(cp)) {
                pendingSpace = out.length() > 0;
                continue;
            }
            if (pendingSpace) {
                // When the limit is reached on a pending space, the ellipsis replaces the space,
                // so no trailing space appears before it.
                if (count >= TITLE_LIMIT) {
                    out.append(TRUNCATED);
                    break;
                }
                out.append(' ');
                count++;
                pendingSpace = false;
            }
            if (count >= TITLE_LIMIT) {
                out.append(TRUNCATED);
                break;
            }
            out.appendCodePoint(cp);
            count++;
        }
        // Input made only of whitespace or control characters ends with an empty builder and
        // returns null.
        return out.length() == 0 ? null : out.toString();
    }

    public static String sanitizePackage(String packageName) {
        if (packageName == null || packageName.isEmpty()
                || packageName.length() > PACKAGE_LIMIT) return null;
        for (int i = 0; i < packageName.length(); i++) {
            char value = packageName.charAt(i);
            // Only ASCII letters, digits, dots and underscores are accepted; a single other
            // character, such as a hyphen or a non-ASCII letter, rejects the whole name rather
            // than being stripped.
            if (!((value >= 'a' && value <= 'z') || (value >= 'A' && value <= 'Z')
                    || (value >= '0' && value <= '9') || value == '.' || value == '_')) {
                return null;
            }
        }
        return packageName;
    }
}
