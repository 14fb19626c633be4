/*
 * Builds a SHA-256 fingerprint of one application window's accessibility state, plus the clickable
 * nodes and window rectangles needed to map a screen point to exactly one node. capture checks the
 * service's flags and finds the target window on its display. It then hashes every window on that
 * display in id order and walks the target's node tree depth-first, hashing each node's properties
 * and collecting candidates. Every step charges an estimated byte budget, a node and depth count
 * and a one-second deadline, and any breach or inconsistency aborts with an Unavailable reason.
 * sameAs compares two proofs, and close returns the root and the candidate copies the proof owns.
 */
package com.talverex.app.vscreen;

import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.talverex.app.screen.ScreenRequestContext;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

final class VirtualScreenAnchorProof implements AutoCloseable {
    static final int NODE_LIMIT = 4096,
            DEPTH_LIMIT = 64,
            CANDIDATE_LIMIT = 128;
    /**
     * Caps the estimated metadata size at 1 MiB; windows, nodes, candidates, text and int[] extras
     * all charge against it.
     */
    static final long METADATA_LIMIT = 1L << 20;
    final AccessibilityNodeInfo root;
    final int display, window;
    final String packageName;
    final long connectionEpoch;
    final List<Candidate> candidates = new ArrayList<>();
    final List<Window> windows = new ArrayList<>();
    private final MessageDigest hash;
    /**
     * Set when the constructor runs, so the one-second limit counts from after the target window
     * is found, not from the start of capture.
     */
    private final long deadline = SystemClock.elapsedRealtime() + 1_000;
    /**
     * Assigned only after a walk that did not throw, so a failed capture never yields a digest.
     */
    byte[] digest;
    /**
     * Counts nodes visited so far, checked against NODE_LIMIT in walk.
     */
    int nodes;
    /**
     * A running size estimate, not the number of bytes actually hashed; see text for how strings
     * are charged.
     */
    long bytes;
    private boolean closed;

    private VirtualScreenAnchorProof(
            AccessibilityNodeInfo root, ScreenRequestContext request)
            throws Exception {
        this.root = root;
        display = request.target().displayId;
        window = request.target().windowId;
        packageName = request.target().packageName;
        connectionEpoch = request.serviceEpoch();
        hash = MessageDigest.getInstance("SHA-256");
    }

    static VirtualScreenAnchorProof capture(
            android.accessibilityservice.AccessibilityService service,
            ScreenRequestContext request)
            throws Exception {
        // A null service or a request that is not current fails before any window is queried.
        if (service == null || !request.current()) {
            throw new Unavailable("ANCHOR_ACCESSIBILITY_UNAVAILABLE");
        }
        android.accessibilityservice.AccessibilityServiceInfo info =
                service.getServiceInfo();
        // Both the interactive-windows flag and the window-content capability must be present;
        // either one missing fails before windows are requested.
        if (info == null
                || (info.flags & android.accessibilityservice
                                .AccessibilityServiceInfo
                                .FLAG_RETRIEVE_INTERACTIVE_WINDOWS) == 0
                || (info.getCapabilities()
                                & android.accessibilityservice
                                        .AccessibilityServiceInfo
                                        .CAPABILITY_CAN_RETRIEVE_WINDOW_CONTENT)
                        == 0) {
            throw new Unavailable("ANCHOR_WINDOW_INVENTORY_UNAVAILABLE");
        }
        SparseArray<List<AccessibilityWindowInfo>> roots =
                service.getWindowsOnAllDisplays();
        if (roots == null) {
            throw new Unavailable("ANCHOR_WINDOW_INVENTORY_UNAVAILABLE");
        }
        VirtualScreenAnchorProof proof = null;
        AccessibilityNodeInfo tree = null;
        try {
            // Only the target display's list is used, and more than 64 windows on it counts as an
            // unusable inventory.
            List<AccessibilityWindowInfo> displayWindows =
                    roots.get(request.target().displayId);
            if (displayWindows == null
                    || displayWindows.isEmpty()
                    || displayWindows.size() > 64) {
                throw new Unavailable("ANCHOR_WINDOW_INVENTORY_UNAVAILABLE");
            }
            // The target window must appear exactly once on the display
            // and be an application window.
            for (AccessibilityWindowInfo item : displayWindows) {
                if (item.getId() == request.target().windowId) {
                    // A repeated id finds tree already set, and a non-application type also counts
                    // as ambiguous; a root already taken is then recycled by the catch block,
                    // because no proof exists yet.
                    if (tree != null
                            || item.getType()
                                    != AccessibilityWindowInfo
                                            .TYPE_APPLICATION) {
                        throw new Unavailable("ANCHOR_WINDOW_AMBIGUOUS");
                    }
                    tree = item.getRoot();
                }
            }
            if (tree == null) {
                throw new Unavailable("ANCHOR_TREE_UNAVAILABLE");
            }
            // validateRoot runs here before any hashing and again after the walk, so the root is
            // checked at both ends of the capture.
            request.validateRoot(request.target().displayId, tree);
            // From here the proof owns tree, so failures close the proof instead of recycling tree
            // directly.
            proof = new VirtualScreenAnchorProof(tree, request);
            // The digest starts with display id, window id and package name, so identical trees on
            // different targets hash differently.
            proof.number(proof.display);
            proof.number(proof.window);
            proof.text(proof.packageName);
            // Sorting a copy by id makes the digest independent of the order the service returns
            // windows in. It also puts duplicate ids next to each other, so comparing with the
            // previous id finds them: ids 7, 3, 7 sort to 3, 7, 7, and the second 7 throws.
            displayWindows = new ArrayList<>(displayWindows);
            displayWindows.sort(
                    java.util.Comparator.comparingInt(
                            AccessibilityWindowInfo::getId));
            int previousWindow = -1;
            for (AccessibilityWindowInfo item : displayWindows) {
                if (item.getDisplayId() != proof.display
                        || item.getId() == previousWindow) {
                    throw new Unavailable("ANCHOR_WINDOW_AMBIGUOUS");
                }
                previousWindow = item.getId();
                Rect bounds = new Rect();
                item.getBoundsInScreen(bounds);
                // These rectangles feed the occlusion test in unobscured, so an empty one aborts
                // instead of being recorded.
                if (bounds.isEmpty()) {
                    throw new Unavailable("ANCHOR_WINDOW_GEOMETRY_UNAVAILABLE");
                }
                // Each window charges 512 plus 4 per child. For example, 64 windows with 64
                // children each charge 64 × 768 = 49,152 of the 1 MiB budget.
                proof.bytes += 512L + item.getChildCount() * 4L;
                if (proof.bytes > METADATA_LIMIT) {
                    throw new Unavailable("ANCHOR_TREE_BUDGET");
                }
                proof.windows.add(new Window(item.getId(), bounds));
                proof.number(item.getId());
                proof.number(item.getType());
                proof.number(item.getLayer());
                proof.rect(bounds);
                proof.flag(item.isFocused());
                proof.flag(item.isActive());
                proof.flag(item.isAccessibilityFocused());
                proof.text(item.getTitle());
                // getParent returns a separate object, which is recycled right after its id is
                // hashed; -1 stands for no parent.
                AccessibilityWindowInfo parent = item.getParent();
                try {
                    proof.number(parent == null ? -1 : parent.getId());
                } finally {
                    if (parent != null) {
                        parent.recycle();
                    }
                }
                if (item.getChildCount() > 64) {
                    throw new Unavailable("ANCHOR_WINDOW_BUDGET");
                }
                proof.number(item.getChildCount());
                // Child ids are hashed in index order, each child object is recycled at once, and
                // a null child aborts as incomplete.
                for (int index = 0; index < item.getChildCount(); index++) {
                    AccessibilityWindowInfo child = item.getChild(index);
                    if (child == null) {
                        throw new Unavailable("ANCHOR_WINDOW_INCOMPLETE");
                    }
                    try {
                        proof.number(child.getId());
                    } finally {
                        child.recycle();
                    }
                }
            }
            // The walk starts at depth 0 with path "0", and children extend it as "0/1", "0/1/3"
            // and so on.
            proof.walk(tree, "0", 0);
            request.validateRoot(proof.display, tree);
            // digest() also resets the MessageDigest, so the value is read once, at the very end.
            proof.digest = proof.hash.digest();
        } catch (Exception exception) {
            // Before the proof exists only tree needs recycling; after that, close recycles tree
            // as root together with any candidate copies.
            if (proof == null) {
                if (tree != null) {
                    tree.recycle();
                }
            } else {
                proof.close();
            }
            throw exception;
        } finally {
            // Recycle every returned window exactly once.
            Set<AccessibilityWindowInfo> processed =
                    Collections.newSetFromMap(new IdentityHashMap<>());
            // The identity set compares by reference, so an object listed under two displays is
            // recycled once. A failing recycle is swallowed so the loop goes on releasing the
            // rest, on success and on failure alike.
            for (int index = 0; index < roots.size(); index++) {
                List<AccessibilityWindowInfo> values = roots.valueAt(index);
                if (values == null) {
                    continue;
                }
                for (AccessibilityWindowInfo item : values) {
                    if (item != null && processed.add(item)) {
                        try {
                            item.recycle();
                        } catch (RuntimeException ignored) {
                        }
                    }
                }
            }
        }
        return proof;
    }

    /**
     * Hashes one node and then recurses into its children depth-first, in index order. path
     * records child indices from the root, so "0/2/1" is the second child of the third child of
     * the root; it is both hashed and kept in each candidate for matching in same.
     */
    private void walk(AccessibilityNodeInfo node, String path, int depth)
            throws Exception {
        if (SystemClock.elapsedRealtime() > deadline) {
            throw new Unavailable("ANCHOR_PROOF_DEADLINE");
        }
        // nodes is incremented before recursion, so it counts nodes in pre-order. The depth check
        // allows 65 levels, 0 through 64.
        if (depth > DEPTH_LIMIT || ++nodes > NODE_LIMIT) {
            throw new Unavailable("ANCHOR_TREE_BUDGET");
        }
        bytes += 512L;
        if (bytes > METADATA_LIMIT) {
            throw new Unavailable("ANCHOR_TREE_BUDGET");
        }
        // Every node must report the target window's id; a node from another window aborts the
        // proof as incomplete.
        if (node.getWindowId() != window) {
            throw new Unavailable("ANCHOR_TREE_INCOMPLETE");
        }
        text(path);
        number(node.hashCode());
        text(node.getClassName());
        text(node.getPackageName());
        text(node.getViewIdResourceName());
        // getUniqueId needs API 33; below that level the field is left out of the hash entirely
        // rather than hashed as null.
        if (Build.VERSION.SDK_INT >= 33) {
            text(node.getUniqueId());
        }
        Rect bounds = new Rect();
        node.getBoundsInScreen(bounds);
        rect(bounds);
        flag(node.isVisibleToUser());
        flag(node.isEnabled());
        flag(node.isClickable());
        flag(node.isLongClickable());
        flag(node.isEditable());
        flag(node.isScrollable());
        flag(node.isCheckable());
        flag(node.isChecked());
        flag(node.isSelected());
        flag(node.isFocusable());
        flag(node.isFocused());
        flag(node.isAccessibilityFocused());
        flag(node.isPassword());
        flag(node.isContentInvalid());
        flag(node.isDismissable());
        flag(node.isMultiLine());
        flag(node.isContextClickable());
        flag(node.isHeading());
        flag(node.isShowingHintText());
        flag(node.isScreenReaderFocusable());
        flag(node.isImportantForAccessibility());
        flag(node.isTextEntryKey());
        text(node.getText());
        text(node.getContentDescription());
        text(node.getStateDescription());
        text(node.getHintText());
        text(node.getError());
        text(node.getTooltipText());
        text(node.getPaneTitle());
        number(node.getTextSelectionStart());
        number(node.getTextSelectionEnd());
        number(node.getInputType());
        number(node.getLiveRegion());
        number(node.getDrawingOrder());
        number(node.getMaxTextLength());
        number(node.getMovementGranularities());
        AccessibilityNodeInfo.RangeInfo range = node.getRangeInfo();
        // A presence flag comes before each optional block, so an absent RangeInfo and one holding
        // zeros hash differently; floats are hashed by their exact bit pattern.
        flag(range != null);
        if (range != null) {
            number(range.getType());
            number(Float.floatToIntBits(range.getMin()));
            number(Float.floatToIntBits(range.getMax()));
            number(Float.floatToIntBits(range.getCurrent()));
        }
        AccessibilityNodeInfo.CollectionInfo collection = node.getCollectionInfo();
        flag(collection != null);
        if (collection != null) {
            number(collection.getRowCount());
            number(collection.getColumnCount());
            flag(collection.isHierarchical());
            number(collection.getSelectionMode());
        }
        AccessibilityNodeInfo.CollectionItemInfo item = node.getCollectionItemInfo();
        flag(item != null);
        if (item != null) {
            number(item.getRowIndex());
            number(item.getRowSpan());
            number(item.getColumnIndex());
            number(item.getColumnSpan());
            flag(item.isHeading());
            flag(item.isSelected());
        }
        extras(node.getExtras());
        // Actions are copied, capped at 64 and sorted by id, so the digest does not depend on the
        // order the list comes back in.
        List<AccessibilityNodeInfo.AccessibilityAction> actions =
                new ArrayList<>(node.getActionList());
        if (actions.size() > 64) {
            throw new Unavailable("ANCHOR_TREE_BUDGET");
        }
        actions.sort(java.util.Comparator.comparingInt(
                AccessibilityNodeInfo.AccessibilityAction::getId));
        number(actions.size());
        boolean clickAction = false;
        for (AccessibilityNodeInfo.AccessibilityAction action : actions) {
            number(action.getId());
            text(action.getLabel());
            clickAction |=
                    action.getId() == AccessibilityNodeInfo.ACTION_CLICK;
        }
        // A node becomes a candidate only if it offers ACTION_CLICK, reports clickable, enabled
        // and visible, and has non-empty bounds; each candidate charges another 512 to the budget.
        if (clickAction
                && node.isClickable()
                && node.isEnabled()
                && node.isVisibleToUser()
                && !bounds.isEmpty()) {
            if (candidates.size() >= CANDIDATE_LIMIT) {
                throw new Unavailable("ANCHOR_CANDIDATE_BUDGET");
            }
            bytes += 512L;
            if (bytes > METADATA_LIMIT) {
                throw new Unavailable("ANCHOR_TREE_BUDGET");
            }
            candidates.add(new Candidate(node, bounds, path));
        }
        int count = node.getChildCount();
        // The child count must also fit in the remaining node budget. For example, with 4000 nodes
        // visited, a count of 97 exceeds 4096 − 4000 = 96 and aborts before any child is fetched.
        if (count < 0 || count > NODE_LIMIT - nodes) {
            throw new Unavailable("ANCHOR_TREE_BUDGET");
        }
        number(count);
        for (int index = 0; index < count; index++) {
            AccessibilityNodeInfo child = node.getChild(index);
            if (child == null) {
                throw new Unavailable("ANCHOR_TREE_INCOMPLETE");
            }
            // Each child is recycled once its subtree is done, even on failure; candidates hold
            // their own obtained copies, so this does not affect them.
            try {
                walk(child, path + "/" + index, depth + 1);
            } finally {
                child.recycle();
            }
        }
    }

    /**
     * Maps a point in a width × height frame to exactly one candidate. The point must be inside
     * the frame, and only one candidate's bounds may contain it, so a clickable parent and child
     * both covering the point give ANCHOR_AMBIGUOUS. That candidate must lie fully inside the
     * frame, and its bounds padded by region must not touch any other window.
     */
    Candidate select(int x, int y, int width, int height) throws Unavailable {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new Unavailable("INVALID_COORDINATE");
        }
        Candidate found = null;
        for (Candidate candidate : candidates) {
            if (!candidate.bounds.contains(x, y)) {
                continue;
            }
            if (found != null) {
                throw new Unavailable("ANCHOR_AMBIGUOUS");
            }
            Rect bounds = candidate.bounds;
            if (bounds.left < 0
                    || bounds.top < 0
                    || bounds.right > width
                    || bounds.bottom > height) {
                throw new Unavailable("ANCHOR_GEOMETRY_UNAVAILABLE");
            }
            found = candidate;
        }
        if (found == null) {
            throw new Unavailable("ANCHOR_NODE_UNAVAILABLE");
        }
        if (!unobscured(region(found.bounds, width, height))) {
            throw new Unavailable("ANCHOR_OCCLUDED");
        }
        return found;
    }

    /**
     * Returns the candidate in this proof with the same path, a node equal by
     * AccessibilityNodeInfo.equals and equal bounds, or null if none matches.
     */
    Candidate same(Candidate expected) {
        for (Candidate candidate : candidates) {
            if (candidate.path.equals(expected.path)
                    && candidate.node.equals(expected.node)
                    && candidate.bounds.equals(expected.bounds)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Pads bounds by 8 pixels on each side, clamped to the frame. For example, bounds (4, 100,
     * 200, 150) in a 1080 × 1920 frame give (0, 92, 208, 158).
     */
    static Rect region(Rect bounds, int width, int height) {
        return new Rect(
                Math.max(0, bounds.left - 8),
                Math.max(0, bounds.top - 8),
                Math.min(width, bounds.right + 8),
                Math.min(height, bounds.bottom + 8));
    }

    /**
     * Returns false as soon as any window other than the target intersects target, whatever its
     * layer; windows holds every window on the display as recorded during capture.
     */
    boolean unobscured(Rect target) {
        for (Window window : windows) {
            if (window.id != this.window && Rect.intersects(window.bounds, target)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Two proofs match only under the same connection epoch and with byte-for-byte equal digests.
     */
    boolean sameAs(VirtualScreenAnchorProof other) {
        return other != null
                && connectionEpoch == other.connectionEpoch
                && MessageDigest.isEqual(digest, other.digest);
    }

    private void rect(Rect rect) {
        number(rect.left);
        number(rect.top);
        number(rect.right);
        number(rect.bottom);
    }

    private void flag(boolean value) {
        hash.update((byte) (value ? 1 : 0));
    }

    /**
     * Writes the int as four big-endian bytes, so 258 becomes 00 00 01 02.
     */
    private void number(int value) {
        hash.update((byte) (value >>> 24));
        hash.update((byte) (value >>> 16));
        hash.update((byte) (value >>> 8));
        hash.update((byte) value);
    }

    /**
     * Hashes a length prefix and then the UTF-8 bytes, so adjacent strings cannot run together;
     * null hashes as -1, which no real length can equal. The budget is charged the larger of the
     * UTF-8 size and two bytes per char: "héllo" is 6 UTF-8 bytes but charges max(6, 10) = 10.
     */
    private void text(CharSequence value) throws Unavailable {
        if (value == null) {
            number(-1);
            return;
        }
        // Anything over 524,288 chars aborts before the UTF-8 conversion is done.
        if (value.length() > 512L * 1024L) {
            throw new Unavailable("ANCHOR_TREE_BUDGET");
        }
        byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
        this.bytes += Math.max(bytes.length, value.length() * 2L);
        if (this.bytes > METADATA_LIMIT) {
            throw new Unavailable("ANCHOR_TREE_BUDGET");
        }
        number(bytes.length);
        hash.update(bytes);
    }

    /**
     * Hashes a node's extras in sorted key order, with a type tag before each value. Number and
     * Boolean values are tagged with their class name, so Integer 1 and Long 1 hash differently.
     * Any other value type, more than 64 keys, an int[] over 4096 entries or a String[] over 128
     * aborts as unsupported.
     */
    private void extras(Bundle extras) throws Unavailable {
        if (extras.size() > 64) {
            throw new Unavailable("ANCHOR_SEMANTIC_EXTRAS_UNSUPPORTED");
        }
        List<String> keys = new ArrayList<>(extras.keySet());
        java.util.Collections.sort(keys);
        number(keys.size());
        for (String key : keys) {
            text(key);
            Object value = extras.get(key);
            if (value == null) {
                text("null");
            } else if (value instanceof CharSequence) {
                text("text");
                text((CharSequence) value);
            } else if (value instanceof Number || value instanceof Boolean) {
                text(value.getClass().getName());
                text(value.toString());
            } else if (value instanceof int[] values && values.length <= 4096) {
                bytes += values.length * 4L;
                if (bytes > METADATA_LIMIT) {
                    throw new Unavailable("ANCHOR_TREE_BUDGET");
                }
                text("int[]");
                number(values.length);
                for (int item : values) {
                    number(item);
                }
            } else if (value instanceof String[] values && values.length <= 128) {
                text("String[]");
                number(values.length);
                for (String item : values) {
                    text(item);
                }
            } else {
                throw new Unavailable("ANCHOR_SEMANTIC_EXTRAS_UNSUPPORTED");
            }
        }
    }

    /**
     * Repeat calls do nothing. Recycle failures are swallowed so the root is still recycled, and
     * clearing candidates leaves select and same with nothing to find afterwards.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        for (Candidate candidate : candidates) {
            try {
                candidate.node.recycle();
            } catch (RuntimeException ignored) {
            }
        }
        candidates.clear();
        try {
            root.recycle();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Holds its own obtained copy of the node and a copy of the bounds, so both stay valid after
     * walk recycles the child and reuses nothing; close recycles the copy.
     */
    static final class Candidate {
        final AccessibilityNodeInfo node;
        final Rect bounds;
        final String path;

        Candidate(AccessibilityNodeInfo node, Rect bounds, String path) {
            this.node = AccessibilityNodeInfo.obtain(node);
            this.bounds = new Rect(bounds);
            this.path = path;
        }
    }

    /**
     * Keeps its own copy of a window's screen rectangle for the occlusion test.
     */
    private static final class Window {
        final int id;
        final Rect bounds;

        Window(int id, Rect bounds) {
            this.id = id;
            this.bounds = new Rect(bounds);
        }
    }

    /**
     * Carries a fixed reason code such as ANCHOR_TREE_BUDGET, which is also used as the message.
     */
    static final class Unavailable extends Exception {
        final String reason;

        Unavailable(String reason) {
            super(reason);
            this.reason = reason;
        }
    }
}
