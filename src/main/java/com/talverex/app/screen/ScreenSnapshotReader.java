package com.talverex.app.screen;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityNodeInfo;

import com.talverex.app.util.AccessibilityDumpBounds;
import com.talverex.app.util.ScreenNodeLeaseStore;
import com.talverex.app.util.ScreenTarget;

import org.json.JSONArray;
import org.json.JSONObject;

/** Builds semantic screen trees rooted in the authorized target. */
public final class ScreenSnapshotReader {

    public JSONObject read(ScreenRequestContext context, ScreenNodeLeaseStore<ScreenSemanticNode> leases) throws Exception {
        try (ScreenTargetResolver.Resolution resolution = ScreenTargetResolver.resolve(context.service(),
                context.target().displayId)) {
            context.validateRoot(context.target().displayId, resolution.root);
            // This starts a fresh tree id for the lease set. Leases handed out during the walk
            // belong to it.
            String treeId = leases.begin(resolution.target, context.serviceEpoch(),
                    context.ownerIdentity());
            JSONArray nodes = new JSONArray();
            // The header line names the target package, followed by one numbered line per reported
            // node.
            StringBuilder text = new StringBuilder("窗口应用: ").append(resolution.target.packageName).append('\n');
            ScreenReadBudget budget = new ScreenReadBudget(context::nowMillis, context::current);
            walk(resolution.root, nodes, text, 0, budget, leases);
            context.validateCurrentTarget();
            JSONObject reply = ScreenReply.completed()
                    .put("kind", "dsha-screen-tree-v1")
                    .put("text", text.toString())
                    .put("treeId", treeId)
                    .put("nodes", nodes)
                    .put("serviceEpoch", context.serviceEpoch())
                    .put("visited", budget.visits())
                    .put("coordinateAuthorization", "SCREENSHOT_OBSERVATION_REQUIRED")
                    .put("target", target(resolution.target));
            if (budget.exhausted()) reply.put("truncated", true);
            if (budget.timedOut()) reply.put("truncationReason", "EXPANSION_TIME_BUDGET");
            return reply;
        } catch (Exception e) {
            // On any failure, all leases are dropped, so no lease from a partial walk survives.
            leases.clear();
            throw e;
        }
    }

    /**
     * This produces the target JSON shape shared with the sense reply.
     */
    static JSONObject target(ScreenTarget target) throws Exception {
        return new JSONObject().put("displayId", target.displayId)
                .put("windowId", target.windowId).put("packageName", target.packageName);
    }

    private void walk(AccessibilityNodeInfo node, JSONArray nodes, StringBuilder text,
                      int depth, ScreenReadBudget budget,
                      ScreenNodeLeaseStore<ScreenSemanticNode> leases) throws Exception {
        // The 12,000-char text limit is checked only on entry. A single node's line can therefore
        // carry the text past it.
        if (node == null || !budget.enter(depth, nodes.length()) || text.length() > 12_000) return;
        boolean secret = node.isPassword();
        boolean clickable = node.isClickable();
        boolean editable = node.isEditable();
        boolean scrollable = node.isScrollable();
        String label = secret ? "[PASSWORD]" : value(node.getText());
        String description = secret ? "" : value(node.getContentDescription());
        String display = label.isEmpty() ? description : label;
        Rect bounds = new Rect();
        node.getBoundsInScreen(bounds);
        ScreenNodeActions.ActionSnapshot actions = ScreenNodeActions.snapshot(node);
        boolean actionable = clickable || editable || scrollable || actions.hasAny();
        if (AccessibilityDumpBounds.reportable(
                !display.isEmpty(), actionable,
                bounds.left, bounds.top, bounds.right, bounds.bottom)) {
            JSONArray supported = actions.names();
            boolean enabled = node.isEnabled();
            boolean checked = node.isChecked();
            // Only reported nodes receive a lease. Container nodes without text or actions get no
            // nodeId.
            String leaseId = leases.add(new ScreenSemanticNode(node, actions.mask()));
            nodes.put(new JSONObject().put("nodeId", leaseId).put("text", display)
                    .put("description", description).put("clickable", clickable)
                    .put("editable", editable).put("scrollable", scrollable)
                    .put("supportedActions", supported).put("enabled", enabled)
                    .put("checked", checked)
                    .put("boundsHaveArea", bounds.width() > 0 && bounds.height() > 0)
                    .put("bounds", new JSONArray(new int[]{
                            bounds.left, bounds.top, bounds.right, bounds.bottom})));
            // The index is read after nodes.put, so numbering is 1-based: [1] describes nodes[0].
            text.append('[').append(nodes.length()).append("] \"")
                    .append(display.replace('\n', ' ')).append('"');
            if (clickable) text.append(" 可点击");
            if (editable) text.append(" 可输入");
            if (actions.supports(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD)) text.append(" 可向前滚动(scroll_forward)");
            if (actions.supports(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)) text.append(" 可向后滚动(scroll_backward)");
            if (!enabled) text.append(" 不可用");
            // A centre is printed only for nodes with touchable area. Zero-area nodes are marked
            // as semantic-only.
            if (bounds.width() > 0 && bounds.height() > 0) {
                text.append(" 中心=(").append(bounds.centerX()).append(',').append(bounds.centerY()).append(')');
            } else {
                text.append(" 无可触摸面积（仅语义节点）");
            }
            text.append(" 区域=").append(bounds.left).append(',').append(bounds.top)
                    .append(',').append(bounds.right).append(',').append(bounds.bottom).append('\n');
        }
        if (secret) return;
        // childSlot is consulted before every child with the current node count, so a wide node
        // can stop partway through its children.
        for (int i = 0; i < node.getChildCount() && budget.childSlot(nodes.length()); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child == null) continue;
            try {
                walk(child, nodes, text, depth + 1, budget, leases);
            } finally {
                child.recycle();
            }
        }
    }

    static String value(CharSequence s) {
        // A null value becomes "", and text is capped at 1,000 chars.
        String value = s == null ? "" : s.toString();
        return value.substring(0, Math.min(1_000, value.length()));
    }

    /** Plain-text tree dump that hands out no node leases. */
    public static String legacyText(AccessibilityNodeInfo root) {
        StringBuilder text = new StringBuilder();
        legacyWalk(root, text, 0, new ScreenReadBudget(SystemClock::elapsedRealtime, () -> true), new int[]{0});
        return text.toString();
    }

    private static void legacyWalk(AccessibilityNodeInfo node, StringBuilder text, int depth,
                                   ScreenReadBudget budget, int[] regions) {
        if (node == null || !budget.enter(depth, regions[0]) || text.length() > 12_000) return;
        boolean secret = node.isPassword();
        boolean clickable = node.isClickable();
        boolean editable = node.isEditable();
        String label = secret ? "[PASSWORD]" : value(node.getText());
        // The description is only a fallback here. Password nodes already have the non-empty
        // placeholder, so their description is never read.
        if (label.isEmpty()) label = value(node.getContentDescription());
        Rect bounds = new Rect();
        node.getBoundsInScreen(bounds);
        if (AccessibilityDumpBounds.reportable(
                !label.isEmpty(), clickable || editable,
                bounds.left, bounds.top, bounds.right, bounds.bottom)) {
            text.append('[').append(++regions[0]).append("] \"")
                    .append(label.replace('\n', ' ')).append('"');
            if (clickable) text.append(" 可点击");
            if (editable) text.append(" 可输入");
            // The centre and region are printed even when the bounds have no area.
            text.append(" 中心=(").append(bounds.centerX()).append(',').append(bounds.centerY())
                    .append(") 区域=").append(bounds.left).append(',').append(bounds.top)
                    .append(',').append(bounds.right).append(',').append(bounds.bottom).append('\n');
        }
        if (secret) return;
        for (int i = 0; i < node.getChildCount() && budget.childSlot(regions[0]); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child == null) continue;
            try {
                legacyWalk(child, text, depth + 1, budget, regions);
            } finally {
                child.recycle();
            }
        }
    }
}
