/*
 * Reads the accessibility tree of a virtual display and classifies whether it shows a sensitive
 * screen. read() checks that the service is connected and the display id is valid. It then fetches
 * the display's root and walks it depth-first within node and depth bounds into classifier Node
 * records, which it classifies together with a package name. When the root is missing or reading
 * fails, it classifies by the target package alone and marks the result unreadable; a target
 * change is reported as its own outcome. Node handles obtained during the walk are recycled in
 * finally blocks.
 */
package com.talverex.app.vscreen;

import android.view.accessibility.AccessibilityNodeInfo;

import com.talverex.app.DshaAccessibilityService;
import com.talverex.app.util.SensitiveScreenClassifier;
import com.talverex.app.util.SensitiveScreenPolicy;

import java.util.ArrayList;
import java.util.List;

public final class VirtualScreenSensitiveProbe {
    /**
     * Bounds on the walk: at most 600 nodes in total across all branches, and depths 0 through 40
     * from the root, which is 41 levels.
     */
    static final int MAX_NODES = 600;
    static final int MAX_DEPTH = 40;

    private VirtualScreenSensitiveProbe() {
    }

    /**
     * readable is true only after a root was walked; a null category means the classifier returned
     * no result, or no classification was attempted.
     */
    public static final class Evidence {
        public final SensitiveScreenPolicy.Category category;
        public final String basis;
        public final String packageName;
        public final String windowDiagnostic;
        public final boolean targetChanged;
        public final boolean readable;

        Evidence(SensitiveScreenPolicy.Category category, String basis, String packageName,
                 String windowDiagnostic, boolean targetChanged, boolean readable) {
            this.category = category;
            // Null strings become empty, and a null diagnostic becomes UNKNOWN, so consumers can
            // read the fields without null checks.
            this.basis = basis == null ? "" : basis;
            this.packageName = packageName == null ? "" : packageName;
            this.windowDiagnostic = windowDiagnostic == null ? "UNKNOWN" : windowDiagnostic;
            this.targetChanged = targetChanged;
            this.readable = readable;
        }

        /**
         * Used before any tree access: no category, not readable and no target change, with only
         * the diagnostic filled in.
         */
        static Evidence skipped(String diagnostic) {
            return new Evidence(null, "", "", diagnostic, false, false);
        }
    }

    public static Evidence read(int displayId, String targetPackage) {
        if (!DshaAccessibilityService.isConnected()) return Evidence.skipped("ACCESSIBILITY_UNAVAILABLE");
        // Ids of zero or below are rejected, so the default display (id 0) is never probed.
        if (displayId <= 0) return Evidence.skipped("DISPLAY_UNAVAILABLE");
        AccessibilityNodeInfo root = null;
        try {
            root = DshaAccessibilityService.virtualRoot(displayId);
            // No root means nothing can be read, so only the package-based classifier runs. The
            // window diagnostic records why the root was missing.
            if (root == null) {
                String diagnostic = windowDiagnostic(displayId);
                SensitiveScreenClassifier.Result apparent =
                        SensitiveScreenClassifier.unreadableSensitiveApp(targetPackage);
                SensitiveScreenPolicy.Category category =
                        apparent == null ? null : apparent.category;
                String basis = apparent == null ? "" : apparent.basis;
                return new Evidence(category, basis, targetPackage, diagnostic,
                        false, false);
            }
            CharSequence packageSource = root.getPackageName();
            // A non-empty target package takes precedence; the root's own package name is used
            // only when no target was given.
            String packageName = targetPackage != null && !targetPackage.isEmpty()
                    ? targetPackage
                    : packageSource == null ? "" : packageSource.toString();
            List<SensitiveScreenClassifier.Node> nodes =
                    new ArrayList<>();
            // The one-element array is a counter shared by every recursive call, so the 600-node
            // budget covers the whole tree rather than each branch.
            walk(root, 0, nodes, new int[]{MAX_NODES});
            SensitiveScreenClassifier.Result result =
                    SensitiveScreenClassifier.classify(packageName, nodes);
            SensitiveScreenPolicy.Category category =
                    result == null ? null : result.category;
            String basis = result == null ? "" : result.basis;
            return new Evidence(category, basis, packageName, "READABLE", false, true);
        } catch (DshaAccessibilityService.TargetChangedException changed) {
            return new Evidence(null, "", targetPackage, "TARGET_CHANGED", true, false);
        } catch (Throwable rootFailure) {
            SensitiveScreenClassifier.Result apparent =
                    SensitiveScreenClassifier.unreadableSensitiveApp(targetPackage);
            SensitiveScreenPolicy.Category category =
                    apparent == null ? null : apparent.category;
            String basis = apparent == null ? "" : apparent.basis;
            return new Evidence(category, basis, targetPackage,
                    windowDiagnostic(displayId), false, false);
        } finally {
            // Runs on every path, including the early return for a null root, because recycle
            // ignores null.
            recycle(root);
        }
    }

    private static void walk(AccessibilityNodeInfo node, int depth,
            List<SensitiveScreenClassifier.Node> nodes, int[] remaining) {
        if (node == null || depth > MAX_DEPTH || remaining[0] <= 0) return;
        // The budget drops before the node is read, so a node whose attributes throw still uses up
        // one slot.
        remaining[0]--;
        // If building the Node record throws, only that node is left out; the walk still goes on
        // to its children.
        try {
            nodes.add(
                    new SensitiveScreenClassifier.Node(
                    textOf(node), descriptionOf(node), hintOf(node),
                    viewIdOf(node), classNameOf(node), node.isPassword(),
                    node.isEditable(), inputTypeOf(node)));
        } catch (RuntimeException ignored) {
        }
        int childCount;
        try {
            childCount = node.getChildCount();
        } catch (RuntimeException unreadable) {
            // If the child count cannot be read, the whole subtree below this node is skipped.
            return;
        }
        // Stops mid-siblings as soon as the shared budget reaches zero.
        for (int index = 0; index < childCount && remaining[0] > 0; index++) {
            AccessibilityNodeInfo child = null;
            try {
                child = node.getChild(index);
                walk(child, depth + 1, nodes, remaining);
            } catch (RuntimeException ignored) {
            } finally {
                // Each child is recycled after its subtree is walked, even when getChild or the
                // recursive walk throws.
                recycle(child);
            }
        }
    }

    /**
     * These accessors turn a RuntimeException into a neutral value: null for the text fields,
     * empty string for the ids, 0 for the input type.
     */
    private static CharSequence textOf(AccessibilityNodeInfo node) {
        try {
            return node.getText();
        } catch (RuntimeException unreadable) {
            return null;
        }
    }

    private static CharSequence descriptionOf(AccessibilityNodeInfo node) {
        try {
            return node.getContentDescription();
        } catch (RuntimeException unreadable) {
            return null;
        }
    }

    private static CharSequence hintOf(AccessibilityNodeInfo node) {
        try {
            return node.getHintText();
        } catch (RuntimeException unreadable) {
            return null;
        }
    }

    private static String viewIdOf(AccessibilityNodeInfo node) {
        try {
            // A null view id from the node passes through unchanged; only an exception maps to an
            // empty string, unlike classNameOf, which also maps null to empty.
            return node.getViewIdResourceName();
        } catch (RuntimeException unreadable) {
            return "";
        }
    }

    private static String classNameOf(AccessibilityNodeInfo node) {
        try {
            CharSequence value = node.getClassName();
            return value == null ? "" : value.toString();
        } catch (RuntimeException unreadable) {
            return "";
        }
    }

    private static int inputTypeOf(AccessibilityNodeInfo node) {
        try {
            return node.getInputType();
        } catch (RuntimeException unreadable) {
            return 0;
        }
    }

    private static String windowDiagnostic(int displayId) {
        try {
            // Falls back to ROOT_UNAVAILABLE when the diagnostic call itself throws, so a
            // diagnostic failure never replaces the Evidence result.
            return DshaAccessibilityService.displayWindowDiagnostic(displayId);
        } catch (Throwable unavailable) {
            return "ROOT_UNAVAILABLE";
        }
    }

    private static void recycle(AccessibilityNodeInfo handle) {
        if (handle == null) return;
        try {
            // Failures are swallowed so that cleanup in a finally block cannot replace the value
            // read() returns.
            handle.recycle();
        } catch (Throwable ignored) {
        }
    }
}
