package com.talverex.app.screen;

import android.graphics.Rect;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.accessibility.AccessibilityNodeInfo;

import com.talverex.app.util.AccessibilityDumpBounds;
import com.talverex.app.util.ScreenSenseCodec;
import com.talverex.app.util.ScreenSenseDeltaPolicy;
import com.talverex.app.util.ScreenSenseMetadata;
import com.talverex.app.util.ScreenSenseState;
import com.talverex.app.util.ScreenSenseStateStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** Collects compact screen sense from the authorized target's root. */
public final class ScreenSenseReader {

    public JSONObject read(ScreenRequestContext context, ScreenSenseStateStore store,
                           boolean includeBounds, int maxElements, boolean requestFull) throws Exception {
        // A maxElements of 0 falls back to DEFAULT_MAX, and larger requests are capped at it. For
        // example, 500 becomes 200 and 50 stays 50.
        int max = maxElements > 0 ? Math.min(maxElements, DEFAULT_MAX)
                : DEFAULT_MAX;
        // Negative limits are refused here, before any target is resolved or any state is touched.
        if (maxElements < 0) return ScreenReply.refused("SCREEN_SENSE_MAX_INVALID");
        try (ScreenTargetResolver.Resolution resolution = ScreenTargetResolver.resolve(
                context.service(), context.target().displayId)) {
            context.validateRoot(context.target().displayId, resolution.root);
            // The previous state is fetched before this read records its own state. The delta
            // decision below therefore compares against the prior read, not this one.
            ScreenSenseState previous = store.previous(
                    context.ownerIdentity(), context.serviceEpoch(), resolution.target);
            String scope = store.scopeId(context.ownerIdentity(), context.serviceEpoch(), resolution.target);
            List<ScreenSenseState.Element> elements = new ArrayList<>();
            long started = SystemClock.elapsedRealtime();
            boolean[] maxTruncated = {false};
            ScreenReadBudget budget = new ScreenReadBudget(SystemClock::elapsedRealtime, context::current);
            collect(resolution.root, elements, budget, 0, max, includeBounds, maxTruncated);
            // The target must still be current after the walk. If it is not, the throw skips sid
            // allocation and recording, and reaches the owner-clearing catch.
            context.validateCurrentTarget();
            long finished = SystemClock.elapsedRealtime();
            DisplayMetrics metrics = context.service().getResources().getDisplayMetrics();
            long generation = store.nextSid();
            // The truncation reason takes the first match in this order: "time", then "nodes",
            // then "max". It is empty when nothing cut the walk short.
            ScreenSenseState current = new ScreenSenseState(generation, scope,
                    resolution.target, metrics.widthPixels, metrics.heightPixels,
                    false, -1, "tree", budget.visits(),
                    budget.exhausted() || maxTruncated[0],
                    budget.timedOut() ? "time" : budget.exhausted() ? "nodes"
                            : maxTruncated[0] ? "max" : "", elements);
            // Recording happens before the reply is built, so a later read diffs against this
            // state even if encoding below throws.
            store.record(context.ownerIdentity(), context.serviceEpoch(), resolution.target, current);
            ScreenSenseMetadata metadata = ScreenSenseMetadata.of(
                    current, started, finished, SystemClock.elapsedRealtime());
            ScreenSenseDeltaPolicy.Decision decision = ScreenSenseDeltaPolicy.decide(
                    previous, current, requestFull);
            JSONObject reply = ScreenReply.completed()
                    .put("kind", "dsha-screen-sense-v1")
                    .put("format", "v4-preview-3")
                    .put("mode", decision.mode().name().toLowerCase(Locale.ROOT))
                    .put("fullRequested", requestFull)
                    .put("deltaAvailable", true)
                    .put("deltaReason", decision.reason())
                    .put("readOnlyPreview", true)
                    .put("actionCredential", "LEGACY_TREE_NODE_ONLY")
                    .put("compactIdScope", "PREVIEW_POSITION_ORDER_ONLY")
                    .put("sid", generation)
                    .put("treeId", scope)
                    .put("visited", current.visited)
                    .put("elements", current.elements.size())
                    .put("truncated", current.truncated)
                    .put("source", metadata.source)
                    .put("quality", metadata.quality)
                    .put("partial", metadata.partial)
                    .put("readMs", metadata.readMs)
                    .put("ageMs", metadata.ageMs)
                    .put("encodedState", encodedState(decision, current))
                    .put("target", ScreenSnapshotReader.target(resolution.target));
            // previousSid and changedElements appear only when a previous state existed and the
            // policy did not fall back to a full encoding.
            if (previous != null && decision.mode()
                    != ScreenSenseDeltaPolicy.Mode.FULL) {
                reply.put("previousSid", previous.sid)
                        .put("changedElements", decision.delta().changedCount);
            }
            if (decision.mode() == ScreenSenseDeltaPolicy.Mode.SAME) {
                reply.put("unchanged", true).put("nextAction", "SCREEN_UNCHANGED");
            }
            if (current.truncated) {
                reply.put("truncationReason", current.truncationReason);
            }
            return reply;
        } catch (Exception e) {
            // Any failure, including target changes detected by the validate calls, drops the
            // owner's stored sense state before rethrowing.
            store.clearOwner(context.ownerIdentity());
            throw e;
        }
    }

    private static String encodedState(
            ScreenSenseDeltaPolicy.Decision decision, ScreenSenseState current) {
        // SAME and DELTA both use the delta encoding. Only FULL serialises the whole state. The
        // default branch rejects any mode added to the policy later.
        switch (decision.mode()) {
            case SAME:
            case DELTA:
                return ScreenSenseCodec.encodeDelta(decision.delta(), current);
            case FULL:
                return ScreenSenseCodec.encode(current);
            default:
                throw new IllegalStateException("unhandled v4 Observe mode");
        }
    }

    private void collect(AccessibilityNodeInfo node, List<ScreenSenseState.Element> elements,
                         ScreenReadBudget budget, int depth, int max,
                         boolean includeBounds, boolean[] maxTruncated) throws Exception {
        if (node == null) return;
        // The limit is checked on entry and again before each child. The max flag is set only when
        // another node was about to be visited, so a tree with exactly max elements is not marked
        // truncated.
        if (elements.size() >= max) {
            maxTruncated[0] = true;
            return;
        }
        // Budget refusal does not set maxTruncated. That case is reported through
        // budget.exhausted() and budget.timedOut() instead.
        if (!budget.enter(depth, elements.size())) return;
        // Password nodes show a placeholder instead of their text, and their description is
        // suppressed.
        boolean password = node.isPassword();
        String label = password ? "[PASSWORD]" : ScreenSnapshotReader.value(node.getText());
        String description = password ? "" : ScreenSnapshotReader.value(node.getContentDescription());
        String text = label.isEmpty() ? description : label;
        ScreenNodeActions.ActionSnapshot actions = ScreenNodeActions.snapshot(node);
        boolean leaf = node.isClickable() || node.isEditable() || node.isScrollable()
                || actions.hasAny();
        Rect bounds = new Rect();
        node.getBoundsInScreen(bounds);
        if (AccessibilityDumpBounds.reportable(
                !text.isEmpty(), leaf, bounds.left, bounds.top, bounds.right, bounds.bottom)) {
            String actionCodes = actionCodes(actions);
            // Ids come from the element count, so they follow pre-order position among reported
            // nodes: k000, k001, and so on. They identify a position in this read only.
            elements.add(new ScreenSenseState.Element(
                    "k" + base62(elements.size()), role(node, leaf),
                    clip(text.isEmpty() ? "?" : text), flags(node, password), actionCodes,
                    includeBounds && bounds.width() > 0 && bounds.height() > 0,
                    bounds.left, bounds.top, bounds.right, bounds.bottom));
        }
        // Children of a password node are never walked.
        if (password) return;
        int children = node.getChildCount();
        for (int i = 0; i < children; i++) {
            if (elements.size() >= max) {
                maxTruncated[0] = true;
                break;
            }
            // Each child fetched here is recycled even if recursion throws. The root is not
            // recycled here because the resolution owns it.
            AccessibilityNodeInfo child = node.getChild(i);
            if (child == null) continue;
            try {
                collect(child, elements, budget, depth + 1, max, includeBounds, maxTruncated);
            } finally {
                child.recycle();
            }
        }
    }

    /**
     * Checks run in precedence order: editable, scrollable, checkable. Any other leaf becomes "B"
     * and any non-leaf becomes "T".
     */
    private static String role(AccessibilityNodeInfo node, boolean leaf) {
        if (node.isEditable()) return "I";
        if (node.isScrollable()) return "L";
        if (node.isCheckable()) return "C";
        return node.isClickable() || leaf ? "B" : "T";
    }

    private static String flags(AccessibilityNodeInfo node, boolean password) {
        StringBuilder builder = new StringBuilder();
        if (!node.isEnabled()) builder.append('!');
        if (node.isChecked()) builder.append('*');
        if (node.isFocused()) builder.append('%');
        if (password) builder.append('~');
        return builder.toString();
    }

    private static String actionCodes(ScreenNodeActions.ActionSnapshot actions) {
        StringBuilder builder = new StringBuilder();
        if (actions.supports(AccessibilityNodeInfo.ACTION_CLICK)) builder.append('c');
        if (actions.supports(AccessibilityNodeInfo.ACTION_LONG_CLICK)) builder.append('l');
        if (actions.supports(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD)) builder.append('f');
        if (actions.supports(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)) builder.append('b');
        if (actions.supports(AccessibilityNodeInfo.ACTION_FOCUS)) builder.append('o');
        if (actions.supports(AccessibilityNodeInfo.ACTION_SET_TEXT)) builder.append('t');
        return builder.toString();
    }

    private static String clip(String text) {
        // Labels over 160 chars keep 160 and gain an ellipsis, giving at most 161 chars.
        return text.length() <= MAX_LABEL
                ? text : text.substring(0, MAX_LABEL) + "…";
    }

    /**
     * The output is padded to at least three digits. For example, 0 gives "000", 61 gives "00z",
     * 62 gives "010" and 3844 gives "100". With max at most 200, ids stay three characters.
     */
    private static String base62(int value) {
        char[] alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();
        StringBuilder builder = new StringBuilder();
        do {
            builder.append(alphabet[value % alphabet.length]);
            value /= alphabet.length;
        } while (value > 0);
        while (builder.length() < 3) builder.append('0');
        return builder.reverse().toString();
    }

    private static final int DEFAULT_MAX = 200;
    private static final int MAX_LABEL = 160;
}
