/*
 * Builds a header strip holding a count label, a trailing row of action buttons and a count badge,
 * and inserts it as the first child of a given container. Callers attach once, add buttons through
 * action, then call update with the current selection count whenever it changes. A count of zero
 * or less blanks the label, removes the badge and hides the actions; a positive count shows the
 * actions and creates or refreshes the badge.
 */
package com.talverex.app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.talverex.app.R;
import com.talverex.app.util.UiText;

final class SelectionActionBar {
    private SelectionActionBar() {}

    /**
     * Returns null for a null container; otherwise the bar is placed at index 0, above existing
     * children.
     */
    static Bar attach(LinearLayout container) {
        if (container == null) return null;
        Bar bar = new Bar(container.getContext());
        container.addView(bar.root, 0, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return bar;
    }

    static final class Bar {
        final LinearLayout root;
        final LinearLayout header;
        final TextView count;
        final LinearLayout actions;
        private View badge;

        private Bar(Context c) {
            root = new LinearLayout(c);
            root.setOrientation(LinearLayout.VERTICAL);
            header = new LinearLayout(c);
            header.setOrientation(LinearLayout.HORIZONTAL);
            header.setGravity(Gravity.CENTER_VERTICAL);
            count = new TextView(c);
            count.setTextSize(12.5f);
            count.setTextColor(c.getColor(R.color.shell_text_secondary));
            // Weight 1 lets the count label take the free width and pushes the actions to the end.
            header.addView(count, new LinearLayout.LayoutParams(0, -2, 1));
            actions = new LinearLayout(c);
            actions.setOrientation(LinearLayout.HORIZONTAL);
            header.addView(actions, new LinearLayout.LayoutParams(-2, -2));
            root.addView(header, new LinearLayout.LayoutParams(-1, -2));
        }

        /**
         * Appends a button after earlier ones with an 8dp start margin; a null run leaves it
         * without a listener, and the button is returned for further changes by the caller.
         */
        Button action(CharSequence label, boolean primary, Runnable run) {
            Context c = root.getContext();
            Button b = new AppCompatButton(c);
            b.setText(label);
            b.setAllCaps(false);
            b.setTextSize(13);
            b.setTypeface(b.getTypeface(), Typeface.BOLD);
            b.setIncludeFontPadding(false);
            // TextView's minimum height and View's minimum height are separate constraints, so
            // both are set to keep the button at least 40dp tall.
            b.setMinHeight(Math.round(40 * density(c)));
            b.setMinimumHeight(Math.round(40 * density(c)));
            // Clearing the minimum width lets short labels stay narrow.
            b.setMinWidth(0);
            b.setPaddingRelative(Math.round(12 * density(c)), 0, Math.round(12 * density(c)), 0);
            b.setBackgroundResource(primary ? R.drawable.bg_btn_primary : R.drawable.bg_btn);
            b.setTextColor(c.getColorStateList(primary ? R.color.button_primary_text : R.color.button_text));
            if (run != null) b.setOnClickListener(v -> run.run());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.setMarginStart(Math.round(8 * density(c)));
            actions.addView(b, lp);
            return b;
        }

        void update(int selected) {
            Context c = root.getContext();
            // Removing the badge, not just hiding it, means the next positive count builds a fresh
            // one.
            if (selected <= 0) {
                count.setText("");
                if (badge != null) {
                    header.removeView(badge);
                    badge = null;
                }
                actions.setVisibility(View.GONE);
                return;
            }
            actions.setVisibility(View.VISIBLE);
            // The first positive count creates the badge at header index 0, before the label;
            // later counts only retext it, showing 99+ above 99, so 150 displays as 99+.
            if (badge == null) {
                badge = CardTokens.badge(c, selected, CardTokens.Tone.ACCENT);
                badge.setId(View.generateViewId());
                header.addView(badge, 0, new LinearLayout.LayoutParams(-2, -2));
                ((LinearLayout.LayoutParams) badge.getLayoutParams())
                        .setMarginEnd(Math.round(6 * density(c)));
            } else {
                ((TextView) badge).setText(selected > 99 ? "99+" : String.valueOf(selected));
                badge.setVisibility(View.VISIBLE);
            }
            count.setText(UiText.choose("已选中", "Selected"));
        }
    }

    /**
     * Pixels per dp, used to scale the fixed sizes above.
     */
    private static float density(Context c) {
        return c.getResources().getDisplayMetrics().density;
    }
}
