/*
 * Turns header TextViews and their body views inside a ScrollView into collapsible groups whose
 * headers dock while the list scrolls. install filters the groups and restores each one's
 * collapsed flag from a Memory. It then binds click handling and a chevron to each header and
 * positions the headers once. The constructor registers refresh as a scroll listener, and toggle
 * also reruns refresh after flipping a group, recording it in Memory and showing or hiding its
 * body. Memory maps group keys to flags and can be saved into and restored from a Bundle, so
 * collapse state survives recreation.
 */
package com.talverex.app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talverex.app.R;
import com.talverex.app.util.StickyHeaderMath;
import com.talverex.app.util.UiText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class GroupedList {
    private final ScrollView scroll;
    private final Runnable onToggle;
    private final Memory memory;
    /**
     * Holds only groups that passed install's null checks, so later code dereferences key, header
     * and body without checking.
     */
    private final List<Group> groups = new ArrayList<>();
    /**
     * A single instance is kept so listener() returns the same object that was added to the
     * observer, which is the one removal needs.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollListener = this::refresh;

    private GroupedList(ScrollView s, Memory m, Runnable t) {
        scroll = s;
        // A null Memory gives an empty one, so every group then starts expanded.
        memory = m == null ? new Memory() : m;
        onToggle = t;
        s.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
    }

    static GroupedList install(ScrollView s, List<Group> gs, Memory m, Runnable t) {
        // Returns null for a missing scroll view or an empty group list, and again below when no
        // group survives the checks.
        if (s == null || gs == null || gs.isEmpty()) return null;
        GroupedList list = new GroupedList(s, m, t);
        for (Group g : gs) {
            if (g == null || g.key == null || g.header == null || g.body == null) continue;
            Boolean remembered = list.memory.collapsed(g.key);
            // Only a stored true collapses a group; a missing entry or false leaves it expanded.
            g.collapsed = remembered != null && remembered;
            // Captured before bind() touches it, so each group restores its own
            // background after docking.
            g.originalBackground = g.header.getBackground();
            list.groups.add(g);
            list.bind(g);
        }
        if (list.groups.isEmpty()) return null;
        // Positions headers for the current scroll before any scroll event arrives.
        list.refresh();
        return list;
    }

    List<String> keys() {
        List<String> result = new ArrayList<>();
        for (Group group : groups) result.add(group.key);
        return result;
    }

    boolean collapsed(String key) {
        Group group = find(key);
        // An unknown key reports false.
        return group != null && group.collapsed;
    }

    void toggle(String key) {
        Group group = find(key);
        if (group == null) return;
        group.collapsed = !group.collapsed;
        memory.setCollapsed(key, group.collapsed);
        // apply runs before refresh because refresh reads the body's visibility to decide where
        // the group's block ends.
        apply(group);
        refresh();
        if (onToggle != null) onToggle.run();
    }

    /**
     * For each group, takes the header's natural offset in the content and the bottom of its
     * block, and passes both with the scroll Y to StickyHeaderMath.offset. The block ends at the
     * body's bottom when the body is visible, otherwise at the header's bottom. Example: a header
     * at 400 with height 48 and a collapsed body gives a block end of 448. A positive result
     * counts as docked.
     */
    void refresh() {
        // With no content child there is nothing to measure.
        if (groups.isEmpty() || scroll.getChildCount() == 0) return;
        View content = scroll.getChildAt(0);
        int top = scroll.getScrollY();
        for (Group group : groups) {
            int natural = offsetInContent(content, group.header);
            // A header that is no longer under the content is skipped.
            if (natural == Integer.MIN_VALUE) continue;
            int height = group.header.getHeight();
            int block = group.body.getVisibility() == View.VISIBLE
                    ? offsetInContent(content, group.body) + group.body.getHeight()
                    : natural + height;
            int offset = StickyHeaderMath.offset(top, natural, height, block);
            // translationY, not padding or height: the header stays a layout
            // child of its own group, so the body beneath it keeps its place.
            group.header.setTranslationY(offset);
            applyStickySkin(group, offset > 0);
        }
    }

    ViewTreeObserver.OnScrollChangedListener listener() {
        return scrollListener;
    }

    private void bind(Group group) {
        group.header.setClickable(true);
        group.header.setFocusable(true);
        // Only headers without a background of their own borrow the action one.
        if (group.originalBackground == null) {
            group.header.setBackgroundResource(R.drawable.bg_action_plain);
        }
        // Relative slots are start, top, end, bottom; the chevron replaces the end slot and the
        // others are kept.
        Drawable[] rel = group.header.getCompoundDrawablesRelative();
        group.header.setCompoundDrawablesRelative(
                rel[0], rel[1], chevron(group.header, false), rel[3]);
        group.header.setCompoundDrawablePadding(dp(group.header, 6));
        // Each header toggles its own group by key.
        group.header.setOnClickListener(v -> toggle(group.key));
        apply(group);
    }

    private void apply(Group group) {
        // GONE removes the body from layout, so refresh then ends the block at the header.
        group.body.setVisibility(group.collapsed ? View.GONE : View.VISIBLE);
        Drawable[] rel = group.header.getCompoundDrawablesRelative();
        RotateDrawable chevron = chevron(group.header, group.collapsed);
        if (chevron != null) chevron.setLevel(group.collapsed ? 0 : 10000);
        group.header.setCompoundDrawablesRelative(rel[0], rel[1], chevron, rel[3]);
        group.header.setCompoundDrawablePadding(dp(group.header, 6));
        // The state description, chosen by the collapsed flag, is what accessibility services read
        // for the header.
        group.header.setStateDescription(UiText.text(
                group.collapsed ? "\u5df2\u6536\u8d77" : "\u5df2\u5c55\u5f00"));
    }

    /**
     * A ColorDrawable marks the docked background this view put there; leaving
     * the docked state swaps it back for the header's original background.
     */
    private void applyStickySkin(Group group, boolean stuck) {
        TextView header = group.header;
        if (stuck) {
            // The type check keeps repeated scroll events from allocating a new drawable while the
            // header stays docked.
            if (!(header.getBackground() instanceof ColorDrawable)) {
                header.setBackground(new ColorDrawable(
                        header.getContext().getColor(R.color.shell_bg)));
            }
        } else if (header.getBackground() instanceof ColorDrawable) {
            if (group.originalBackground != null) header.setBackground(group.originalBackground);
            else header.setBackgroundResource(R.drawable.bg_action_plain);
        }
    }

    private Group find(String key) {
        // A null or unknown key matches nothing and yields null.
        for (Group group : groups) if (group.key.equals(key)) return group;
        return null;
    }

    /**
     * Sums getTop of the target and each ancestor below content. Example: a header at top 20
     * inside a container at top 300 in content gives 320. Integer.MIN_VALUE signals that content
     * is not an ancestor.
     */
    private static int offsetInContent(View content, View target) {
        int offset = 0;
        View walk = target;
        while (walk != null) {
            if (walk == content) return offset;
            offset += walk.getTop();
            ViewParent parent = walk.getParent();
            walk = parent instanceof View ? (View) parent : null;
        }
        return Integer.MIN_VALUE;
    }

    // The chevron turns by level: 0 is collapsed (-90 degrees), 10000 expanded.
    private static RotateDrawable chevron(TextView header, boolean collapsed) {
        Context context = header.getContext();
        Drawable chevron = context.getDrawable(R.drawable.ic_ui2_chevron);
        if (chevron == null) return null;
        // Each call builds a fresh drawable, and mutate keeps the tint from spreading to other
        // users of the same resource.
        chevron = chevron.mutate();
        chevron.setTintList(ColorStateList.valueOf(context.getColor(R.color.shell_text_muted)));
        RotateDrawable rotate = new RotateDrawable();
        rotate.setDrawable(chevron);
        rotate.setPivotX(0.5f);
        rotate.setPivotY(0.5f);
        rotate.setFromDegrees(0f);
        // The level interpolates the angle from 0 degrees at level 0 to -90 degrees at level
        // 10000, about the centre.
        rotate.setToDegrees(-90f);
        // setCompoundDrawablesRelative does not size drawables, so bounds must be set here or the
        // chevron draws nothing.
        rotate.setBounds(0, 0, rotate.getIntrinsicWidth(), rotate.getIntrinsicHeight());
        rotate.setLevel(collapsed ? 0 : 10000);
        return rotate;
    }

    private static int dp(View view, int value) {
        // Example: 6 dp at density 2.75 is 16.5, which rounds to 17 px.
        return Math.round(value * view.getResources().getDisplayMetrics().density);
    }

    /**
     * key identifies the group for toggle and Memory; install fills collapsed and
     * originalBackground.
     */
    static final class Group {
        final String key;
        final TextView header;
        final View body;
        boolean collapsed;
        Drawable originalBackground;

        Group(String key, TextView header, View body) {
            this.key = key;
            this.header = header;
            this.body = body;
        }
    }

    static final class Memory {
        /**
         * A null from get means no state was ever stored, which install distinguishes from false.
         */
        private final Map<String, Boolean> values = new HashMap<>();

        Boolean collapsed(String key) {
            return values.get(key);
        }

        void setCollapsed(String key, boolean collapsed) {
            values.put(key, collapsed);
        }

        /**
         * Writes the flags into a nested Bundle under key, storing any null value as false.
         */
        void save(Bundle out, String key) {
            Bundle bundle = new Bundle();
            for (Map.Entry<String, Boolean> entry : values.entrySet()) {
                bundle.putBoolean(entry.getKey(), Boolean.TRUE.equals(entry.getValue()));
            }
            out.putBundle(key, bundle);
        }

        /**
         * A null bundle or a missing key yields an empty Memory.
         */
        static Memory restore(Bundle in, String key) {
            Memory memory = new Memory();
            Bundle bundle = in == null ? null : in.getBundle(key);
            if (bundle != null) {
                for (String one : bundle.keySet()) {
                    memory.values.put(one, bundle.getBoolean(one));
                }
            }
            return memory;
        }
    }
}
