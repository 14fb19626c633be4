/*
 * Picks one window on a given display from the service's per-display window lists and returns that
 * window's root node together with a diagnostic code and a derived ScreenTarget. The default
 * display goes through physical(), which classifies each window and lets MainScreenWindowPolicy
 * choose it and compute a region. Other displays are turned into an evidence snapshot, and
 * VirtualScreenWindowEvidence chooses the index. Every window info from getWindowsOnAllDisplays is
 * recycled before resolve returns, so the root node held by a Resolution is the only object that
 * outlives the call, and closing the Resolution releases it.
 */
package com.talverex.app.screen;

import android.accessibilityservice.AccessibilityService;
import android.util.SparseArray;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.talverex.app.control.OwnedScreenOverlay;
import com.talverex.app.util.MainScreenWindowPolicy;
import com.talverex.app.util.ScreenTarget;
import com.talverex.app.util.ScreenWindowRegion;
import com.talverex.app.util.VirtualScreenWindowEvidence;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/** Resolves one recyclable Accessibility root to an opaque display-window target. */
public final class ScreenTargetResolver {
    private ScreenTargetResolver() {
    }

    /**
     * A null root yields a null target, and a null package name becomes an empty string, so a
     * target always carries a non-null package.
     */
    public static ScreenTarget identity(int displayId, AccessibilityNodeInfo root) {
        if (root == null) return null;
        CharSequence packageName = root.getPackageName();
        return new ScreenTarget(displayId, root.getWindowId(),
            packageName == null ? "" : packageName.toString());
    }

    /**
     * Failure results have a null root and a null target, and their diagnostic names the step that
     * failed; only "READABLE" comes with a root. Use it in try-with-resources, because close()
     * recycles the root and the root must not be read afterwards.
     */
    public static final class Resolution implements AutoCloseable {
        public final AccessibilityNodeInfo root;
        public final ScreenTarget target;
        public final String diagnostic;
        public final ScreenWindowRegion region;
        public final VirtualScreenWindowEvidence.Snapshot evidence;

        private Resolution(int displayId, AccessibilityNodeInfo root, String diagnostic) {
            this(displayId, root, diagnostic, null, null);
        }

        private Resolution(int displayId, AccessibilityNodeInfo root, String diagnostic,
            ScreenWindowRegion region) {
            this(displayId, root, diagnostic, region, null);
        }

        /**
         * The target is always derived from the root, so a caller cannot pair a root with a target
         * from another window.
         */
        private Resolution(int displayId, AccessibilityNodeInfo root, String diagnostic,
            ScreenWindowRegion region, VirtualScreenWindowEvidence.Snapshot evidence) {
            this.root = root;
            this.target = ScreenTargetResolver.identity(displayId, root);
            this.diagnostic = diagnostic;
            this.region = region;
            this.evidence = evidence;
        }

        /**
         * The Resolution owns only the root node; window infos are released inside resolve.
         */
        @Override public void close() {
            if (root != null) root.recycle();
        }
    }

    /**
     * Holds a diagnostic and an evidence snapshot without any node, so it has nothing to recycle.
     */
    public static final class Diagnostics {
        public final String diagnostic;
        public final VirtualScreenWindowEvidence.Snapshot evidence;

        public Diagnostics(String diagnostic, VirtualScreenWindowEvidence.Snapshot evidence) {
            this.diagnostic = diagnostic;
            this.evidence = evidence;
        }
    }

    public static Resolution resolve(AccessibilityService service, int displayId) {
        if (service == null) {
            // No windows are queried here, so the result carries no evidence.
            return new Resolution(displayId, null, "ACCESSIBILITY_UNAVAILABLE");
        }
        SparseArray<List<AccessibilityWindowInfo>> byDisplay = service.getWindowsOnAllDisplays();
        try {
            // A display missing from the array is handled the same way as one with an empty list:
            // NO_WINDOWS, plus an evidence snapshot built from zero windows.
            List<AccessibilityWindowInfo> windows = byDisplay == null ? null : byDisplay.get(displayId);
            if (windows == null || windows.isEmpty()) {
                return new Resolution(displayId, null, "NO_WINDOWS", null,
                    VirtualScreenWindowEvidence.of(displayId, java.util.Collections.emptyList()));
            }
            if (displayId == android.view.Display.DEFAULT_DISPLAY) {
                // The physical path returns no evidence snapshot, but the finally block still
                // recycles its windows.
                return physical(service, windows);
            }
            // Evidence windows are added in the same order as windows, so evidence.selectedIndex
            // can index straight back into windows.
            java.util.ArrayList<VirtualScreenWindowEvidence.Window> evidenceWindows =
                new java.util.ArrayList<>();
            for (AccessibilityWindowInfo candidate : windows) {
                android.graphics.Rect bounds = new android.graphics.Rect();
                candidate.getBoundsInScreen(bounds);
                CharSequence title = candidate.getTitle();
                evidenceWindows.add(new VirtualScreenWindowEvidence.Window(
                    Api30.display(candidate), candidate.getId(), candidate.getType(),
                    candidate.getLayer(), bounds.left, bounds.top, bounds.right, bounds.bottom,
                    candidate.isFocused(), candidate.isActive(),
                    title == null ? null : title.toString()));
            }
            VirtualScreenWindowEvidence.Snapshot evidence =
                VirtualScreenWindowEvidence.of(displayId, evidenceWindows);
            if (evidence.selectedIndex < 0) {
                // A negative index means the evidence did not settle on a single window, so no
                // root is fetched.
                return new Resolution(displayId, null, "NO_UNIQUE_APPLICATION_WINDOW", null, evidence);
            }
            AccessibilityWindowInfo selected = windows.get(evidence.selectedIndex);
            AccessibilityNodeInfo root = selected.getRoot();
            if (root == null) {
                return new Resolution(displayId, null, "ROOT_UNAVAILABLE", null, evidence);
            }
            // A root that reports a different window id from the selected window is rejected and
            // recycled here, because no Resolution will own it.
            if (root.getWindowId() != selected.getId()) {
                root.recycle();
                return new Resolution(displayId, null, "WINDOW_ID_MISMATCH", null, evidence);
            }
            CharSequence packageName = root.getPackageName();
            // The target package is added to the snapshot only on success; a null package name is
            // recorded as an empty string.
            return new Resolution(displayId, root, "READABLE", null,
                evidence.withTargetPackage(packageName == null ? "" : packageName.toString()));
        } finally {
            // Membership is tested by reference, not equals, so the same object listed under two
            // displays is recycled only once, while separate objects that compare equal are each
            // recycled.
            Set<AccessibilityWindowInfo> recycled =
                Collections.newSetFromMap(new IdentityHashMap<>());
            if (byDisplay != null) {
                for (int i = 0; i < byDisplay.size(); i++) {
                    List<AccessibilityWindowInfo> windows = byDisplay.valueAt(i);
                    for (AccessibilityWindowInfo window : windows) {
                        // Null entries are skipped. The selected window is recycled too, but its
                        // root was already obtained and is not affected.
                        if (window != null && recycled.add(window)) window.recycle();
                    }
                }
            }
        }
    }

    private static Resolution physical(AccessibilityService service,
        List<AccessibilityWindowInfo> windows) {
        java.util.ArrayList<MainScreenWindowPolicy.Window> candidates =
            new java.util.ArrayList<>();
        // Each candidate is built at the same position as its window, so selection.index() also
        // indexes windows.
        for (AccessibilityWindowInfo candidate : windows) {
            android.graphics.Rect rect = new android.graphics.Rect();
            candidate.getBoundsInScreen(rect);
            ScreenWindowRegion.Bounds bounds = new ScreenWindowRegion.Bounds(
                rect.left, rect.top, rect.right, rect.bottom);
            boolean ownWindow = false;
            // The root is fetched only to compare its package with this service's own package, and
            // is recycled right away. A window without a root therefore counts as not this app's
            // own window.
            AccessibilityNodeInfo probe = candidate.getRoot();
            if (probe != null) {
                try {
                    CharSequence packageName = probe.getPackageName();
                    ownWindow = service.getPackageName()
                        .contentEquals(packageName == null ? "" : packageName);
                } finally {
                    probe.recycle();
                }
            }
            ScreenWindowRegion.Exclusion overlay = OwnedScreenOverlay.match(
                candidate.getId(), bounds, ownWindow);
            // The fallback receives the overlay match and returns the exclusion actually used,
            // which may replace it for this app's own focused window.
            overlay = MainScreenWindowPolicy.ownFallbackExclusion(ownWindow,
                candidate.isFocused(), candidate.getId(), bounds, overlay);
            MainScreenWindowPolicy.Kind kind;
            // Only application, input method and system windows are mapped; every other type
            // becomes UNSUPPORTED for the policy to handle.
            switch (candidate.getType()) {
                case AccessibilityWindowInfo.TYPE_APPLICATION:
                    kind = MainScreenWindowPolicy.Kind.APPLICATION;
                    break;
                case AccessibilityWindowInfo.TYPE_INPUT_METHOD:
                    kind = MainScreenWindowPolicy.Kind.INPUT_METHOD;
                    break;
                case AccessibilityWindowInfo.TYPE_SYSTEM:
                    kind = MainScreenWindowPolicy.Kind.SYSTEM;
                    break;
                default:
                    kind = MainScreenWindowPolicy.Kind.UNSUPPORTED;
                    break;
            }
            candidates.add(new MainScreenWindowPolicy.Window(Api30.display(candidate), candidate.getId(),
                candidate.getLayer(), kind, candidate.isFocused(),
                candidate.isActive(), bounds, overlay));
        }
        MainScreenWindowPolicy.Selection selected = MainScreenWindowPolicy.selection(candidates);
        int selectedIndex = selected.index();
        if (selectedIndex < 0) {
            // The policy's own diagnostic is passed through unchanged.
            return new Resolution(android.view.Display.DEFAULT_DISPLAY, null, selected.diagnostic());
        }
        AccessibilityWindowInfo selectedInfo = windows.get(selectedIndex);
        AccessibilityNodeInfo root = selectedInfo.getRoot();
        if (root == null) {
            // getRootInActiveWindow is accepted only if it belongs to the selected window; a root
            // from another window is discarded rather than returned under the wrong identity.
            root = service.getRootInActiveWindow();
            if (root != null && root.getWindowId() != selectedInfo.getId()) {
                root.recycle();
                root = null;
            }
        }
        if (root == null) {
            return new Resolution(android.view.Display.DEFAULT_DISPLAY, null,
                "CURRENT_WINDOW_ROOT_UNAVAILABLE");
        }
        CharSequence packageName = root.getPackageName();
        // The window id is checked again because getRoot's result was not verified above, and an
        // empty package would give a target with no package identity.
        if (root.getWindowId() != selectedInfo.getId() || packageName == null || packageName.length() == 0) {
            root.recycle();
            return new Resolution(android.view.Display.DEFAULT_DISPLAY, null,
                "CURRENT_WINDOW_IDENTITY_UNAVAILABLE");
        }
        return new Resolution(android.view.Display.DEFAULT_DISPLAY, root, "READABLE",
            MainScreenWindowPolicy.region(selectedIndex, candidates));
    }

    /**
     * getDisplayId was added to AccessibilityWindowInfo in API level 30, and this class keeps that
     * call in one place.
     */
    private static final class Api30 {
        static int display(AccessibilityWindowInfo window) {
            return window.getDisplayId();
        }
    }
}
