/*
 * Static helpers shared by the grant settings pages: dp-to-pixel conversion, a row of equal-width
 * segmented radio buttons, and an expandable info disclosure attached to a label. bindLabelInfo
 * registers a closure with the Accordion that repeats the same binding, so the accordion can
 * rebind the label later with identical arguments.
 */
package com.talverex.app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talverex.app.R;

import java.util.function.IntConsumer;

/** Shared view helpers for the grant settings pages. */
final class GrantsUi {
    private GrantsUi() {}

    /**
     * Rounds to the nearest pixel; 36 dp at density 2.75 gives 99 px.
     */
    static int dp(Context c, int value) {
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    /** Build an exclusive segmented control inside a radio group and return its options in order. */
    static RadioButton[] buildSegment(Context ctx, RadioGroup group, String[] labels,
                                      String[] descriptions, int[] selectedColors,
                                      IntConsumer onPick) {
        // labels sets the count. descriptions and selectedColors must be at least as long, or the
        // loop throws ArrayIndexOutOfBoundsException.
        RadioButton[] buttons = new RadioButton[labels.length];
        int muted = ctx.getColor(R.color.shell_text_secondary);
        for (int i = 0; i < labels.length; i++) {
            RadioButton b = new RadioButton(ctx);
            // A generated id lets the RadioGroup track which segment is checked and keep the
            // choice exclusive.
            b.setId(View.generateViewId());
            b.setButtonDrawable(null);
            b.setBackgroundResource(R.drawable.bg_update_channel_tab);
            b.setGravity(Gravity.CENTER);
            b.setIncludeFontPadding(false);
            b.setSingleLine(true);
            b.setEllipsize(TextUtils.TruncateAt.END);
            b.setTextSize(13);
            b.setTypeface(b.getTypeface(), Typeface.BOLD);
            b.setText(labels[i]);
            b.setContentDescription(descriptions[i]);
            // A checked segment takes its own color resource from selectedColors. Unchecked
            // segments share the secondary text color.
            b.setTextColor(new ColorStateList(
                    new int[][]{{android.R.attr.state_checked}, {}},
                    new int[]{ctx.getColor(selectedColors[i]), muted}));
            // Every segment keeps the same 36 dp minimum height.
            b.setMinHeight(dp(ctx, 36));
            b.setMinimumHeight(dp(ctx, 36));
            b.setPadding(dp(ctx, 6), 0, dp(ctx, 6), 0);
            final int index = i;
            // The callback receives the segment's position, not its view id. It also fires when an
            // already checked segment is clicked.
            b.setOnClickListener(v -> onPick.accept(index));
            // Zero width with weight 1 gives every segment an equal share. A 2 dp start margin
            // separates neighbours but not the first segment.
            RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            if (i > 0) lp.setMarginStart(dp(ctx, 2));
            group.addView(b, lp);
            buttons[i] = b;
        }
        return buttons;
    }

    static void bindLabelInfo(TextView label, String key, CharSequence body,
                              boolean inheritedExpanded, Accordion accordion) {
        // A null label or accordion makes the call a silent no-op.
        if (label == null || accordion == null) return;
        DisclosureCard.Model model=new DisclosureCard.Model(); model.key=key; model.detail=body;
        model.defaultExpanded=inheritedExpanded;
        ViewParent parent=label.getParent();
        // The parent is passed as the label row only when it is a horizontal LinearLayout;
        // otherwise null is passed.
        LinearLayout labelRow=parent instanceof LinearLayout && ((LinearLayout)parent).getOrientation()==LinearLayout.HORIZONTAL
                ? (LinearLayout)parent : null;
        DisclosureCard.bind(label, model, accordion.state(), () -> accordion.onToggle(key), labelRow);
        // Registers a closure under key that reruns this binding with the same arguments. Calling
        // this again for the same key registers a new closure.
        accordion.register(key, () -> bindLabelInfo(label, key, body, inheritedExpanded, accordion));
    }
}
