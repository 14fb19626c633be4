/*
 * Creates a footnote TextView under a LinearLayout and makes it expandable by copying the model's
 * key and detail into a DisclosureCard.Model, then handing off to DisclosureCard.bind. attach
 * builds and adds the view; bind can also be used on its own with an existing view.
 */
package com.talverex.app.ui;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StyleRes;

import com.talverex.app.R;
import com.talverex.app.util.UiText;

/**
 * Shared contextual technical footnote built from ShellFooter text and disclosure state.
 */
final class TechNote {
    private TechNote() {}

    static final class Model {
        String key = "tech-note";
        CharSequence summary;
        CharSequence detail;
        @StyleRes int style = R.style.ShellFooter;
    }

    static CharSequence summary() { return UiText.text("技术说明"); }

    static TextView attach(LinearLayout parent, Model model,
                           DisclosureCard.State state, Runnable onToggle) {
        // Returns null when the parent or model is null. The -1 and -2 below are MATCH_PARENT
        // width and WRAP_CONTENT height, placed under a 22dp top margin.
        if (parent == null || model == null) return null;
        TextView view = new TextView(parent.getContext(), null, 0, model.style);
        view.setText(model.summary == null ? summary() : model.summary);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                -1, -2);
        p.topMargin = dp(parent.getContext(), 22);
        parent.addView(view, p);
        return bind(view, model, state, onToggle);
    }

    static TextView bind(TextView view, Model model,
                         DisclosureCard.State state, Runnable onToggle) {
        // Only key and detail reach the delegate. Summary text and style are applied only by
        // attach.
        if (view == null || model == null) return view;
        DisclosureCard.Model delegate = new DisclosureCard.Model();
        delegate.key = model.key;
        delegate.detail = model.detail;
        DisclosureCard.bind(view, delegate, state, onToggle);
        return view;
    }

    /**
     * Empty detail text counts as no detail.
     */
    static boolean hasDetail(Model model) {
        return model != null && model.detail != null && model.detail.length() > 0;
    }

    private static int dp(Context ctx, int v) {
        return Math.round(v * ctx.getResources().getDisplayMetrics().density);
    }
}
