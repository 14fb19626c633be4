/*
 * Builds choice cells in code: a horizontal row with an optional icon, a title, an optional
 * subtitle and, depending on mode, a checkbox, a check icon or no indicator. Each cell gets a
 * Holder that keeps its model and child views, registered in a weak map keyed by the root view so
 * setSelected and isSelected can find it later from the view alone. Every repaint goes through
 * Holder.apply, which derives background, stroke, title colour, indicator and state description
 * from model.selected. An accessibility delegate reports the row as a checkable checkbox or radio
 * button and reads the checked state from the same model each time it is queried.
 */
package com.talverex.app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;

import com.talverex.app.R;
import com.talverex.app.util.UiText;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/** Choice cell that accessibility services see as a checkbox or radio button. */
final class SelectableCard {
    /**
     * Keys are weak, so entries disappear once a cell view is collected; the holder stays
     * reachable for as long as its view does, because the view's accessibility delegate captures
     * it.
     */
    private static final Map<View, WeakReference<Holder>> HOLDERS = new WeakHashMap<>();

    private SelectableCard() {}

    static final class Model {
        CharSequence title;
        CharSequence subtitle;
        @DrawableRes int icon;
        boolean multi;
        boolean selected;
    }

    /**
     * Single-choice row: a check icon appears when selected, and the row is announced as a radio
     * button.
     */
    static View single(@NonNull Context context, @NonNull Model model, @Nullable Runnable action) {
        return cell(context, model, false, false, action);
    }

    static View multi(@NonNull Context context, @NonNull Model model, @Nullable Runnable action) {
        return cell(context, model, true, false, action);
    }

    /**
     * Grid variant: tighter padding, a single-line ellipsized title and no indicator view, so only
     * fill, stroke and title colour show selection.
     */
    static View grid(@NonNull Context context, @NonNull Model model, @Nullable Runnable action) {
        return cell(context, model, false, true, action);
    }

    /**
     * Changes the model in place and repaints; a null view, a view not built here or a collected
     * holder is silently ignored.
     */
    static void setSelected(@Nullable View view, boolean selected) {
        WeakReference<Holder> ref = view == null ? null : HOLDERS.get(view);
        Holder holder = ref == null ? null : ref.get();
        if (holder == null) return;
        holder.model.selected = selected;
        holder.apply();
    }

    /**
     * Any view without a live holder reads as unselected.
     */
    static boolean isSelected(@Nullable View view) {
        WeakReference<Holder> ref = view == null ? null : HOLDERS.get(view);
        Holder holder = ref == null ? null : ref.get();
        return holder != null && holder.model.selected;
    }

    private static View cell(
            @NonNull Context context,
            @NonNull Model model,
            boolean multi,
            boolean compactGrid,
            @Nullable Runnable click
    ) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        // Compact grid cells use 9dp side and 7dp vertical padding and a 50dp minimum height,
        // instead of 12dp, 10dp and 56dp.
        int pad = dp(context, compactGrid ? 9 : 12);
        root.setPadding(pad, dp(context, compactGrid ? 7 : 10), pad, dp(context, compactGrid ? 7 : 10));
        root.setMinimumHeight(dp(context, compactGrid ? 50 : 56));
        root.setClickable(true);
        root.setFocusable(true);
        root.setForeground(context.getDrawable(R.drawable.bg_action_plain));

        if (model.icon != 0) {
            ImageView icon = new ImageView(context);
            icon.setImageResource(model.icon);
            icon.setImageTintList(ColorStateList.valueOf(context.getColor(R.color.shell_text_muted)));
            // Icon and indicator views are hidden from accessibility so the row is read as one
            // node using the description set below.
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(dp(context, 20), dp(context, 20));
            ip.setMarginEnd(dp(context, 10));
            root.addView(icon, ip);
        }

        LinearLayout text = new LinearLayout(context);
        text.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(context);
        title.setText(model.title);
        title.setTextSize(compactGrid ? 14f : 15f);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setIncludeFontPadding(false);
        title.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        title.setSingleLine(compactGrid);
        title.setEllipsize(compactGrid ? TextUtils.TruncateAt.END : null);
        text.addView(title, new LinearLayout.LayoutParams(-1, -2));

        TextView sub = null;
        // With no subtitle, the text column centres its lone title vertically instead.
        if (!TextUtils.isEmpty(model.subtitle)) {
            sub = new TextView(context);
            sub.setText(model.subtitle);
            sub.setTextSize(11.5f);
            sub.setIncludeFontPadding(false);
            sub.setTextColor(context.getColor(R.color.shell_text_muted));
            sub.setMaxLines(2);
            sub.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
            sp.topMargin = dp(context, 3);
            text.addView(sub, sp);
        } else {
            text.setGravity(Gravity.CENTER_VERTICAL);
        }
        // Zero width with weight 1 gives the text column all space left by the icon and indicator.
        root.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));

        ImageView check = null;
        CheckBox box = null;
        if (multi) {
            box = new CheckBox(context);
            // The box takes no taps or focus, so clicks reach the row; its checked state is driven
            // only by apply.
            box.setClickable(false);
            box.setFocusable(false);
            box.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            root.addView(box, new LinearLayout.LayoutParams(-2, -2));
        } else if (!compactGrid) {
            check = new ImageView(context);
            check.setImageResource(R.drawable.ic_onb_check);
            check.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(dp(context, 16), dp(context, 16));
            cp.setMarginStart(dp(context, 6));
            root.addView(check, cp);
        }

        // Registering and applying before returning makes the first paint already reflect
        // model.selected.
        Holder holder = new Holder(root, model, title, sub, check, box, compactGrid);
        HOLDERS.put(root, new WeakReference<>(holder));
        holder.apply();

        // Naming a widget class lets services announce the role even though the row is a plain
        // LinearLayout.
        String accessibilityClass = multi
                ? "android.widget.CheckBox"
                : "android.widget.RadioButton";
        root.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(accessibilityClass);
                info.setCheckable(true);
                // Read at query time, so changes made through setSelected are reported without
                // rebuilding the delegate.
                info.setChecked(holder.model.selected);
                if (!TextUtils.isEmpty(holder.model.subtitle)) {
                    info.setText(holder.model.title + "，" + holder.model.subtitle);
                }
            }
        });
        // Fixed when the cell is built; later edits to the model's title or subtitle do not update
        // it.
        root.setContentDescription(TextUtils.isEmpty(model.subtitle)
                ? model.title
                : model.title + "，" + model.subtitle);
        // The listener only runs the action; selection is not toggled here, so the action must
        // call setSelected itself.
        if (click != null) root.setOnClickListener(v -> click.run());
        return root;
    }

    /**
     * Rounds to whole pixels, e.g. 12dp at density 2.75 gives 33px.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Ties a cell's model to its views and drawable so a selection change can be repainted without
     * rebuilding the row.
     */
    private static final class Holder {
        final View root;
        final Model model;
        final TextView title;
        final TextView subtitle;
        final ImageView check;
        final CheckBox multiBox;
        /**
         * One drawable per cell, mutated on each apply rather than reallocated.
         */
        final GradientDrawable shape = new GradientDrawable();
        final boolean compact;

        Holder(
                View root,
                Model model,
                TextView title,
                TextView subtitle,
                ImageView check,
                CheckBox multiBox,
                boolean compact
        ) {
            this.root = root;
            this.model = model;
            this.title = title;
            this.subtitle = subtitle;
            this.check = check;
            this.multiBox = multiBox;
            this.compact = compact;
            shape.setCornerRadius(SelectableCard.dp(root.getContext(), 14));
        }

        void apply() {
            Context context = root.getContext();
            int accent = context.getColor(R.color.shell_accent);
            boolean selected = model.selected;
            // Selected fill is the accent at alpha 0x1A, about 10% opacity; the stroke goes from
            // 1dp line colour to 2dp accent.
            shape.setColor(selected
                    ? ColorUtils.setAlphaComponent(accent, 0x1A)
                    : context.getColor(R.color.shell_surface));
            shape.setStroke(
                    SelectableCard.dp(context, selected ? 2 : 1),
                    selected ? accent : context.getColor(R.color.shell_line_strong)
            );
            root.setBackground(shape);
            title.setTextColor(context.getColor(selected ? R.color.shell_accent : R.color.shell_text));
            if (subtitle != null) {
                subtitle.setVisibility(View.VISIBLE);
            }
            if (check != null) {
                check.setImageTintList(ColorStateList.valueOf(accent));
                check.setVisibility(selected ? View.VISIBLE : View.GONE);
            }
            if (multiBox != null) multiBox.setChecked(selected);
            root.setSelected(selected);
            // Null clears the state description, so unselected cells announce nothing extra.
            root.setStateDescription(selected ? UiText.choose("已选中", "Selected") : null);
        }
    }
}
