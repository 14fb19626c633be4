/*
 * Turns a TextView into a short hint of at most two lines that opens the full explanation on tap,
 * or back into plain text when there is nothing more to show. The bind variants work out a visible
 * summary and a full text, either through SummaryText.split or from a caller's summary, and hand
 * both to apply. Before the first restyle, apply captures the view's original attributes in a weak
 * map keyed by the view. The plain path removes that snapshot and reapplies it, so a view can
 * switch between the two states repeatedly. A tap passes the title and the full text through show
 * to InfoSurface.
 */
package com.talverex.app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talverex.app.R;
import com.talverex.app.util.SummaryText;
import com.talverex.app.util.UiText;

import java.util.Map;
import java.util.WeakHashMap;

public final class InfoHint {
    /**
     * Weak keys let a view's snapshot be dropped once the view itself is no longer referenced.
     */
    private static final Map<TextView, Original> ORIGINALS = new WeakHashMap<>();

    private InfoHint() {
    }

    public static void attach(TextView textView, CharSequence title) {
        if (textView == null) {
            return;
        }
        // The view's current text becomes the explanation to split.
        bind(textView, title, textView.getText());
    }

    public static void bind(TextView textView, CharSequence title, CharSequence explanation) {
        if (textView == null) {
            return;
        }
        // A null explanation is split as an empty string.
        SummaryText.Split split = SummaryText.split(explanation == null ? "" : explanation.toString());
        apply(textView, title, split.summary, split.full, split.hasMore);
    }

    /**
     * Uses the caller's summary as the visible text; the full explanation is
     * offered only when it is longer than the summary. Without a summary this
     * falls back to splitting the explanation.
     */
    public static void bind(TextView textView, CharSequence title, CharSequence summary, CharSequence explanation) {
        if (textView == null) {
            return;
        }
        // Both texts are trimmed before comparing lengths, so whitespace alone never counts as
        // more. Example: summary "Sync" (4) and explanation "Sync now" (8) give hasMore true;
        // identical texts give false.
        String body = explanation == null ? "" : explanation.toString().trim();
        String headline = summary == null ? "" : summary.toString().trim();
        if (headline.isEmpty()) {
            bind(textView, title, body);
            return;
        }
        apply(textView, title, headline, body, body.length() > headline.length());
    }

    private static void apply(TextView textView, CharSequence title, String visibleText, String fullText, boolean hasMore) {
        // The default restyles the view into a disclosure.
        apply(textView, title, visibleText, fullText, hasMore, false);
    }

    /**
     * Like the four-argument bind, but leaves the view's width, background,
     * minimum height and gravity as they are.
     */
    public static void bindOnSurface(TextView textView, CharSequence title, CharSequence summary, CharSequence explanation) {
        if (textView == null) {
            return;
        }
        String body = explanation == null ? "" : explanation.toString().trim();
        String headline = summary == null ? "" : summary.toString().trim();
        if (headline.isEmpty()) {
            // Splits here instead of delegating to bind, which would lose the onSurface flag.
            SummaryText.Split split = SummaryText.split(body);
            apply(textView, title, split.summary, split.full, split.hasMore, true);
            return;
        }
        apply(textView, title, headline, body, body.length() > headline.length(), true);
    }

    /**
     * @param onSurface true when the view's width, background, minimum height
     *        and gravity must be left alone. False restyles the view into an
     *        interactive disclosure.
     */
    private static void apply(TextView textView, CharSequence title, String visibleText, String fullText,
            boolean hasMore, boolean onSurface) {
        // The snapshot is restored first, and then text, drawables, click handling and description
        // are cleared. A view that was never styled has no snapshot and is only cleared.
        if (!hasMore) {
            restore(textView);
            textView.setText(visibleText);
            textView.setCompoundDrawablesRelative(null, null, null, null);
            textView.setOnClickListener(null);
            textView.setClickable(false);
            textView.setContentDescription(null);
            return;
        }
        // Runs before any restyling, so the snapshot reflects the view as it was.
        remember(textView);
        Context context = textView.getContext();
        CharSequence text = visibleText;
        textView.setText(text);
        textView.setMaxLines(2);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        Drawable cue = icon(context, textView);
        textView.setCompoundDrawablesRelative(null, null, cue, null);
        if (!onSurface) {
            ViewGroup.LayoutParams params = textView.getLayoutParams();
            // Only a MATCH_PARENT width is narrowed to WRAP_CONTENT; fixed or wrapping widths
            // stay.
            if (params != null && params.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                textView.setLayoutParams(params);
            }
            textView.setBackgroundResource(R.drawable.bg_action_plain);
            textView.setMinHeight(dp(context, 32));
            textView.setGravity(android.view.Gravity.CENTER_VERTICAL | android.view.Gravity.START);
        }
        textView.setCompoundDrawablePadding(dp(context, 6));
        // The spoken description appends a tap cue, chosen by UiText.choose, to the visible text.
        textView.setContentDescription(UiText.format("%s %s", text,
                UiText.choose("\uff08\u70b9\u6309\u67e5\u770b\u5b8c\u6574\u8bf4\u660e\uff09", "(tap for details)")));
        // The listener captures this call's title and full text; the next bind replaces it.
        textView.setOnClickListener(clicked -> show(context, clicked, title, fullText));
    }

    private static void remember(TextView textView) {
        // Repeated styled binds keep the first snapshot rather than capturing already restyled
        // values.
        if (!ORIGINALS.containsKey(textView)) {
            ORIGINALS.put(textView, new Original(textView));
        }
    }

    private static void restore(TextView textView) {
        // Removing the snapshot lets the next styled bind capture a fresh one.
        Original original = ORIGINALS.remove(textView);
        if (original != null) {
            original.restore(textView);
        }
    }

    public static void show(Context context, CharSequence title, CharSequence explanation) {
        show(context, null, title, explanation);
    }

    public static void show(Context context, View anchor, CharSequence title, CharSequence explanation) {
        // A missing title falls back to a generic label, a missing explanation to "".
        InfoSurface.show(context, anchor,
                title == null || title.length() == 0
                        ? UiText.text("\u8bf4\u660e") : title,
                explanation == null ? "" : explanation);
    }

    private static Drawable icon(Context context, TextView textView) {
        Drawable immutable = context.getDrawable(R.drawable.ic_onb_info);
        if (immutable == null) {
            return null;
        }
        Drawable drawable = immutable.mutate();
        // The icon is the larger of 14 dp and 1.1 times the text size. Example: density 2 and a 32
        // px text size give max(28, 35) = 35 px.
        int size = Math.max(dp(context, 14), Math.round(textView.getTextSize() * 1.1f));
        drawable.setBounds(0, 0, size, size);
        drawable.setTintList(ColorStateList.valueOf(context.getColor(R.color.shell_accent)));
        return drawable;
    }

    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private static final class Original {
        final int maxLines;
        final TextUtils.TruncateAt ellipsize;
        final Drawable background;
        final int compoundPadding;
        final int minHeight;
        final int gravity;
        final int layoutWidth;
        final CharSequence contentDescription;

        Original(TextView textView) {
            maxLines = textView.getMaxLines();
            ellipsize = textView.getEllipsize();
            background = textView.getBackground();
            compoundPadding = textView.getCompoundDrawablePadding();
            minHeight = textView.getMinHeight();
            gravity = textView.getGravity();
            ViewGroup.LayoutParams params = textView.getLayoutParams();
            // Views without layout params record WRAP_CONTENT.
            layoutWidth = params == null ? ViewGroup.LayoutParams.WRAP_CONTENT : params.width;
            contentDescription = textView.getContentDescription();
        }

        void restore(TextView textView) {
            textView.setMaxLines(maxLines);
            textView.setEllipsize(ellipsize);
            textView.setBackground(background);
            textView.setCompoundDrawablePadding(compoundPadding);
            textView.setMinHeight(minHeight);
            textView.setGravity(gravity);
            ViewGroup.LayoutParams params = textView.getLayoutParams();
            // Width is restored only when layout params exist.
            if (params != null) {
                params.width = layoutWidth;
                textView.setLayoutParams(params);
            }
            textView.setContentDescription(contentDescription);
        }
    }
}
