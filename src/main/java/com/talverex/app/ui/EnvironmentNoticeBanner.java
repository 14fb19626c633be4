/*
 * Builds a compact tappable notice row: a 34dp badge holding either an icon or a small spinner, a
 * weighted column with a title and an optional subtitle, and a rotated chevron, all hidden until
 * first shown. show() stores the kind, cross-fades the texts, and sets the spoken description. It
 * makes the row visible with a reveal animation only when it was hidden before, then styles it if
 * attached. Styling needs the view attached, so onAttachedToWindow runs it too, and the styled
 * field skips repeat work for an unchanged kind.
 */
package com.talverex.app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talverex.app.R;
import com.talverex.app.util.RecoveryBannerState;

/**
 * Compact environment notice.
 * Tonal container, badge with icon or spinner, wrapping title and subtitle,
 * and accessible live-region text.
 */
public final class EnvironmentNoticeBanner extends LinearLayout {

    private final ImageView icon;
    private final ProgressBar spinner;
    private final TextView title;
    private final TextView subtitle;
    private final ImageView chevron;
    private final FrameLayout badge;

    /**
     * show() maps null to NONE, so kind() never returns null, and NONE always means hidden.
     */
    private RecoveryBannerState.Kind kind = RecoveryBannerState.Kind.NONE;
    /**
     * Last kind whose colors and icon were applied; null forces the next style() call to apply
     * them again.
     */
    private RecoveryBannerState.Kind styled;

    public EnvironmentNoticeBanner(Context context) {
        this(context, null);
    }

    public EnvironmentNoticeBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        setFocusable(true);
        setBaselineAligned(false);
        // With a polite live region, accessibility services can announce changes to the content
        // description set in show().
        setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);

        badge = new FrameLayout(context);
        // The badge and the text column hide their children from accessibility, so the row's
        // single content description is what gets spoken.
        badge.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        badge.addView(icon, new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER));
        spinner = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        spinner.setIndeterminate(true);
        spinner.setVisibility(GONE);
        badge.addView(spinner, new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER));
        addView(badge, new LayoutParams(dp(34), dp(34)));

        LinearLayout copy = new LinearLayout(context);
        copy.setOrientation(VERTICAL);
        copy.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setIncludeFontPadding(false);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        copy.addView(title, new LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT));

        subtitle = new TextView(context);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        subtitle.setIncludeFontPadding(false);
        subtitle.setLineSpacing(dp(2), 1f);
        subtitle.setMaxLines(3);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams subParams = new LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT);
        subParams.topMargin = dp(4);
        copy.addView(subtitle, subParams);

        // Zero width with weight 1 gives the text column whatever is left after the 34dp badge,
        // the 18dp chevron and the margins, so long text wraps or ellipsizes instead of pushing
        // the chevron out.
        LayoutParams copyParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        copyParams.setMarginStart(dp(12));
        copyParams.setMarginEnd(dp(6));
        addView(copy, copyParams);

        chevron = new ImageView(context);
        chevron.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        chevron.setRotation(-90f);
        addView(chevron, new LayoutParams(dp(18), dp(18)));

        setPadding(dp(12), dp(11), dp(12), dp(11));
        setMinimumHeight(dp(56));
        // Stays GONE until show() is called with a kind other than NONE.
        setVisibility(GONE);
    }

    public void show(RecoveryBannerState.Kind newKind, CharSequence headline,
            CharSequence detail) {
        kind = newKind == null ? RecoveryBannerState.Kind.NONE : newKind;
        boolean visible = kind != RecoveryBannerState.Kind.NONE;
        if (visible) {
            UiMotion.crossFadeText(title, headline);
            UiMotion.crossFadeText(subtitle, detail);
            // With an empty detail the subtitle is removed and only the headline is spoken;
            // headline "A" and detail "B" give the description "A, B".
            boolean hasDetail = !TextUtils.isEmpty(detail);
            subtitle.setVisibility(hasDetail ? VISIBLE : GONE);
            CharSequence live = hasDetail
                ? TextUtils.concat(headline, ", ", detail) : headline;
            // Only a changed description is set, so repeated shows with the same text leave it
            // untouched.
            if (!TextUtils.equals(getContentDescription(), live)) {
                setContentDescription(live);
            }
        }
        int nextVisibility = visible ? VISIBLE : GONE;
        // Read before setVisibility so the reveal plays only on a change from hidden (GONE or
        // INVISIBLE) to visible, not on every update of a showing banner.
        boolean wasGone = getVisibility() != VISIBLE;
        if (getVisibility() != nextVisibility) {
            setVisibility(nextVisibility);
        }
        if (visible && wasGone) {
            UiMotion.reveal(this);
        }
        // A detached banner is styled later in onAttachedToWindow; hiding with NONE keeps the
        // earlier style because style() returns early.
        if (isAttachedToWindow()) {
            style();
        }
    }

    public RecoveryBannerState.Kind kind() {
        return kind;
    }

    /**
     * Title and subtitle are joined with a middle dot, so "A" and "B" give "A · B"; an empty
     * subtitle returns the title alone.
     */
    public CharSequence text() {
        return TextUtils.isEmpty(subtitle.getText()) ? title.getText()
            : TextUtils.concat(title.getText(), " \u00b7 ", subtitle.getText());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clearing the cache makes every attach apply colors again, even when the kind has not
        // changed.
        styled = null;
        style();
    }

    private void style() {
        // NONE is never styled, and the same kind is not styled twice until the cache is cleared.
        if (kind == RecoveryBannerState.Kind.NONE || kind == styled) {
            return;
        }
        styled = kind;
        Context context = getContext();
        RecoveryBannerState.Tone tone = RecoveryBannerState.tone(kind);
        // The strong color of each tone tints the spinner or icon, and its soft variant tints the
        // background.
        int accent = context.getColor(switch (tone) {
            case WARN -> R.color.shell_warn;
            case BAD -> R.color.shell_bad;
            case ACCENT -> R.color.shell_accent;
        });
        int tint = context.getColor(switch (tone) {
            case WARN -> R.color.shell_warn_soft;
            case BAD -> R.color.shell_bad_soft;
            case ACCENT -> R.color.shell_accent_tonal;
        });

        setBackgroundResource(R.drawable.bg_env_notice);
        setBackgroundTintList(ColorStateList.valueOf(tint));
        setForeground(context.getDrawable(R.drawable.fg_env_notice));

        badge.setBackgroundResource(R.drawable.bg_transfer_tile);
        badge.setBackgroundTintList(ColorStateList.valueOf(
            context.getColor(R.color.shell_surface)));
        title.setTextColor(context.getColor(R.color.shell_text));
        subtitle.setTextColor(context.getColor(R.color.shell_text_secondary));
        chevron.setImageResource(R.drawable.ic_transfer_chevron);
        chevron.setImageTintList(ColorStateList.valueOf(
            context.getColor(R.color.shell_text_muted)));

        // Spinning kinds show the tinted spinner and hide the icon; other kinds pick an icon by
        // kind, with the alert icon as the fallback.
        boolean spinning = RecoveryBannerState.spinning(kind);
        spinner.setVisibility(spinning ? VISIBLE : GONE);
        icon.setVisibility(spinning ? GONE : VISIBLE);
        if (spinning) {
            spinner.setIndeterminateTintList(ColorStateList.valueOf(accent));
        } else {
            icon.setImageResource(switch (kind) {
                case AWAITING_CONFIRMATION -> R.drawable.ic_recovery_clock;
                case LIMITED -> R.drawable.ic_recovery_shield;
                default -> R.drawable.ic_onb_alert;
            });
            icon.setImageTintList(ColorStateList.valueOf(accent));
        }
    }

    private int dp(float value) {
        // Rounds to the nearest pixel, so 34dp at density 2.75 is 93.5, which becomes 94.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
