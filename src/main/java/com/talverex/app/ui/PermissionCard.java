/*
 * Builds one expandable onboarding row from a plain Model. build lays out icon, title and
 * subtitle, an optional trailing view, and a chevron, then sets up accessibility, and adds the
 * details panel only when expanded. The expanded flag is read only at build time, so a new state
 * needs a fresh build after onToggle runs. The Model's inline and extra views are created by the
 * caller and are moved into each new card with detach, so rebuilding from the same Model reuses
 * those views. When an ungranted row has an inline view, it stands for the first entry of actions,
 * and detailActions drops that entry from the panel.
 */
package com.talverex.app.ui;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talverex.app.R;
import com.talverex.app.util.UiText;

/**
 * The Welcome permission card: a structural 56dp row
 * (icon slot · text column · optional trailing slot · expand chevron).
 *
 * <p>Granted rows say nothing in the structural line; the optional right-side
 * pill and the chevron expansion carry that detail, and expanded rows render
 * a why/status detail panel.  The row's clickable area is the whole row, and
 * an accessibility action mirrors the tap for screen-reader users.
 */
final class PermissionCard {
    private PermissionCard() {
    }

    /** Caps a row-level rescue/action button so long localized text cannot evict status. */
    static Button compact(OnboardingKit kit, Button button) {
        // The 12.5sp text, 34dp minimum height and side padding keep the button small enough to
        // sit inside a 56dp row.
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        button.setMinHeight(kit.dp(34));
        // Both the TextView minimum (setMinHeight) and the View minimum (setMinimumHeight) are
        // set, so neither can hold the button above 34dp.
        button.setMinimumHeight(kit.dp(34));
        button.setPadding(kit.dp(12), 0, kit.dp(12), 0);
        button.setSingleLine(true);
        // Together with single-line text and end ellipsis, the 150dp cap cuts long labels short
        // instead of widening the button.
        button.setMaxWidth(kit.dp(150));
        button.setEllipsize(TextUtils.TruncateAt.END);
        return button;
    }

    /** Compact action shown in the trailing slot of an ungranted row. */
    static View inlineAction(OnboardingKit kit, String label, String accessibleLabel, View.OnClickListener action) {
        Button button = compact(kit, kit.small(label, true, action));
        // A content description is set only for a non-empty label, so an empty one leaves the
        // visible text as the spoken name.
        if (accessibleLabel != null && !accessibleLabel.isEmpty()) {
            button.setContentDescription(accessibleLabel);
        }
        return button;
    }

    /** Row-level truth for one subsystem.  Views carry effects; this is layout data. */
    static final class Model {
        int icon;
        String title;
        String pill;
        OnboardingKit.Tone tone = OnboardingKit.Tone.NEUTRAL;
        /**
         * Selects the granted layout: no subtitle, no inline view, and no outside note, and
         * unlocks are shown as chips in the panel.
         */
        boolean ok;
        boolean recommended;
        String why;
        String status;
        String alert;
        /**
         * Empty-array defaults let length checks run without null tests.
         */
        String[] unlocks = new String[0];
        String outside;
        String note;
        View extra;
        /**
         * Used in the trailing slot only while ok is false; it then replaces actions[0] in the
         * panel.
         */
        View inline;
        View[] actions = new View[0];
    }

    /** The card: one tappable row, plus its detail panel while expanded. */
    static LinearLayout build(OnboardingKit kit, Model model, boolean expanded, Runnable onToggle) {
        LinearLayout card = kit.column();
        LinearLayout row = kit.row();
        row.setMinimumHeight(kit.dp(56));
        row.setPaddingRelative(kit.dp(12), kit.dp(8), kit.dp(10), kit.dp(8));
        row.setBackgroundResource(R.drawable.bg_onb_row_ripple);

        row.addView(kit.iconBox(model.icon, model.ok, 32, 17));

        LinearLayout texts = kit.column();
        TextView title = kit.bold(model.title, 14.5f, R.color.shell_text);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(title);
        String subtitle = subtitle(model);
        // An empty subtitle, which is always the case for granted rows, adds no second line at
        // all.
        if (!subtitle.isEmpty()) {
            // The warning color applies only to an ungranted row whose subtitle came from a
            // non-empty alert.
            boolean risky = !model.ok && model.alert != null && !model.alert.isEmpty();
            TextView sub = kit.text(subtitle, 12, risky ? R.color.shell_warn : R.color.shell_text_muted);
            // The subtitle may wrap to 3 lines when expanded but is kept to 1 when collapsed.
            sub.setMaxLines(expanded ? 3 : 1);
            sub.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(sub, kit.topMargin(2));
        }
        // Zero width with weight 1 makes the text column take whatever space the icon, trailing
        // view and chevron leave.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        textParams.setMarginStart(kit.dp(10));
        textParams.setMarginEnd(kit.dp(8));
        row.addView(texts, textParams);

        View trailing = trailing(kit, model);
        if (trailing != null) {
            row.addView(trailing, wrap());
        }

        ImageView chevron = kit.icon(R.drawable.ic_ui2_chevron, R.color.shell_text_muted, 16);
        // Collapsed chevrons point toward the trailing edge, flipped in RTL layouts.
        chevron.setRotation(expanded ? 90 : (UiText.isRtl() ? 180 : 0));
        LinearLayout.LayoutParams chevronParams = new LinearLayout.LayoutParams(
            kit.dp(16), kit.dp(16));
        chevronParams.setMarginStart(kit.dp(6));
        row.addView(chevron, chevronParams);

        row.setClickable(true);
        row.setFocusable(true);
        row.setOnClickListener(v -> onToggle.run());
        // The row is the disclosure's only name: double-announcing children is noise.
        row.setContentDescription(rowDescription(model, subtitle));
        // Expansion is reported as a state, separate from the row's name.
        row.setStateDescription(UiText.choose(
            expanded ? "\u5df2\u5c55\u5f00" : "\u5df2\u6536\u8d77",
            expanded ? "Expanded" : "Collapsed"));
        row.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Marking the row as a heading lets screen-reader users jump between rows with
                // heading navigation.
                info.setHeading(true);
                // Adding ACTION_CLICK with a label gives the tap a spoken name, "show" or "hide
                // details", that follows the current expanded state.
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                    AccessibilityNodeInfo.ACTION_CLICK,
                    expanded
                        ? UiText.choose("收起说明", "Hide details")
                        : UiText.choose("展开说明", "Show details")));
            }
        });
        card.addView(row, OnboardingKit.matchWrap());
        if (expanded) {
            card.addView(details(kit, model), OnboardingKit.matchWrap());
        }
        return card;
    }

    /**
     * Gives the first non-empty source in order: alert, joined unlocks, pill, then why. For
     * example, an ungranted row with no alert and unlocks {"A", "B"} shows "A · B" even when a
     * pill is set.
     */
    static String subtitle(Model model) {
        if (model.ok) return "";
        if (model.alert != null && !model.alert.isEmpty()) return model.alert;
        if (model.unlocks.length > 0) return String.join(" · ", model.unlocks);
        if (model.pill != null && !model.pill.isEmpty()) return model.pill;
        return model.why == null ? "" : model.why;
    }

    private static View trailing(OnboardingKit kit, Model model) {
        // The inline view wins over the pill only while ungranted; it is detached first because a
        // previous build may still hold it.
        if (!model.ok && model.inline != null) {
            detach(model.inline);
            return model.inline;
        }
        if (model.pill != null && !model.pill.isEmpty()) {
            TextView pill = kit.pill(model.pill, model.tone);
            // Keep the pill from crowding out the text column.
            pill.setMaxWidth(kit.dp(128));
            // The row is the disclosure's only name: the pill mirrors it visually.
            pill.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            return pill;
        }
        return null;
    }

    /**
     * Joins the title, then the pill, then the subtitle. The subtitle is skipped when it equals
     * the pill, which happens when the subtitle fell back to the pill. For example, title
     * "Overlay", pill "Off" and no alert, unlocks or why give "Overlay, Off" once rather than
     * twice.
     */
    private static String rowDescription(Model model, String subtitle) {
        // Locale separator: a fullwidth comma for Chinese, ", " otherwise.
        String mark = UiText.choose("\uff0c", ", ");
        StringBuilder description = new StringBuilder(model.title);
        if (model.pill != null && !model.pill.isEmpty()) description.append(mark).append(model.pill);
        if (!subtitle.isEmpty() && !subtitle.equals(model.pill)) description.append(mark).append(subtitle);
        return description.toString();
    }

    private static View details(OnboardingKit kit, Model model) {
        LinearLayout panel = kit.column();
        // Align the panel text column with the row's text column (12dp row padding +
        // 32dp icon box + 10dp gap), not the icon column.
        panel.setPaddingRelative(kit.dp(54), 0, kit.dp(14), kit.dp(12));
        if (model.why != null && !model.why.isEmpty()) {
            panel.addView(kit.text(model.why, 12.5f, R.color.shell_text_secondary));
        }
        // Unlock chips appear only for granted rows; ungranted rows already list unlocks in the
        // subtitle.
        if (model.ok && model.unlocks.length > 0) {
            OnboardingKit.FlowRow unlocks = new OnboardingKit.FlowRow(
                kit.context, kit.dp(5), kit.dp(5), Gravity.START);
            for (String skill : model.unlocks) {
                TextView chip = kit.text(skill, 11.5f, R.color.shell_text_secondary);
                chip.setBackgroundResource(R.drawable.bg_onb_pill_neutral);
                chip.setPadding(kit.dp(8), kit.dp(2), kit.dp(8), kit.dp(2));
                unlocks.addView(chip, wrap());
            }
            kit.add(panel, unlocks, 8);
        }
        if (model.status != null && !model.status.isEmpty()) {
            // The status box uses the good color when granted and the secondary text color
            // otherwise.
            TextView status = kit.text(model.status, 12, model.ok ? R.color.shell_good : R.color.shell_text_secondary);
            status.setBackgroundResource(R.drawable.bg_onb_status_box);
            status.setPadding(kit.dp(10), kit.dp(7), kit.dp(10), kit.dp(7));
            kit.add(panel, status, 8);
        }
        if (model.extra != null) {
            // The extra view may still belong to a card from an earlier build, so it is detached
            // before being added here.
            detach(model.extra);
            kit.add(panel, model.extra, 8);
        }
        // The outside-the-app hint is shown only while the grant is missing.
        if (!model.ok && model.outside != null && !model.outside.isEmpty()) {
            LinearLayout outside = kit.row();
            outside.setGravity(Gravity.TOP);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(kit.dp(13), kit.dp(13));
            iconParams.topMargin = kit.dp(2);
            outside.addView(kit.icon(R.drawable.ic_onb_external, R.color.shell_text_muted, 13), iconParams);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            textParams.setMarginStart(kit.dp(6));
            outside.addView(kit.text(model.outside, 12, R.color.shell_text_muted), textParams);
            kit.add(panel, outside, 8);
        }
        if (model.note != null && !model.note.isEmpty()) {
            kit.add(panel, kit.text(model.note, 12, R.color.shell_text_muted), 6);
        }
        // Panel actions leave out the one already shown inline in the row.
        View[] actions = detailActions(model);
        if (actions.length > 0) {
            kit.add(panel, kit.actionRow(actions), 6);
        }
        return panel;
    }

    /**
     * For ungranted rows with an inline view, the first action is dropped: [A, B, C] becomes [B,
     * C]. In every other case the same array is returned without copying, and an empty actions
     * array comes back as is.
     */
    static View[] detailActions(Model model) {
        if (model.ok || model.inline == null || model.actions.length == 0) return model.actions;
        View[] rest = new View[model.actions.length - 1];
        System.arraycopy(model.actions, 1, rest, 0, rest.length);
        return rest;
    }

    /**
     * Android refuses to add a view that still has a parent, so the view is first removed from any
     * ViewGroup that holds it.
     */
    private static void detach(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    /**
     * Returns fresh wrap-content parameters on each call, so no two views share one LayoutParams
     * object.
     */
    private static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
