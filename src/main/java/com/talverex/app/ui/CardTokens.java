/*
 * Builds and restyles pieces of cards that are created in code. tier sets a card's background
 * drawable and elevation, while badge and dot create new views colored by a Tone, and setDotTone
 * recolors an existing dot in place. Each Tone maps to a color resource id through toneColor (text
 * and dot fill) or softColor (badge background). A null tone falls back to muted or raised colors.
 * All sizes pass through dp, which scales by the display density.
 */
package com.talverex.app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import com.talverex.app.R;

/**
 * Helpers for cards built in code.
 * <p>Visual tiers: {@link #tier(android.view.View, Tier)} · status: {@link #dot} / {@link #setDotTone}
 * · quiet trailing count: {@link #badge}.
 */
final class CardTokens {

    enum Tier { ELEVATED, FILLED, OUTLINED }
    enum Tone { ACCENT, GOOD, WARN, BAD, NEUTRAL }

    private CardTokens() {}

    /**
     * A null card or tier does nothing. OUTLINED and any unmatched value share the plain card
     * background with zero elevation; only ELEVATED lifts the card by 1dp.
     */
    static void tier(View card, Tier tier) {
        if (card == null || tier == null) {
            return;
        }
        switch (tier) {
            case ELEVATED:
                card.setBackgroundResource(R.drawable.bg_shell_card);
                card.setElevation(dp(card.getContext(), 1));
                break;
            case FILLED:
                card.setBackgroundResource(R.drawable.bg_shell_card_filled);
                card.setElevation(0f);
                break;
            case OUTLINED:
            default:
                card.setBackgroundResource(R.drawable.bg_shell_card);
                card.setElevation(0f);
                break;
        }
    }

    /** Quiet trailing count pill. */
    static TextView badge(Context context, int count, Tone tone) {
        TextView badge = new TextView(context);
        // Negative counts show "?" and counts over 99 are capped. For example, -3 gives "?", 150
        // gives "99+" and 7 gives "7".
        String text = count < 0 ? "?" : (count > 99 ? "99+" : String.valueOf(Math.max(0, count)));
        badge.setText(text);
        badge.setTextSize(11);
        badge.setTypeface(badge.getTypeface(), android.graphics.Typeface.BOLD);
        badge.setIncludeFontPadding(false);
        badge.setGravity(android.view.Gravity.CENTER);
        badge.setTextColor(context.getColor(toneColor(tone)));
        GradientDrawable bg = new GradientDrawable();
        // A 9dp radius on an 18dp minimum height rounds the ends fully, so a one-digit badge reads
        // as a circle and longer text as a pill.
        bg.setCornerRadius(dp(context, 9));
        bg.setColor(context.getColor(softColor(tone)));
        badge.setBackground(bg);
        int pad = dp(context, 6);
        badge.setPadding(pad, dp(context, 1), pad, dp(context, 1));
        badge.setMinWidth(dp(context, 18));
        badge.setMinHeight(dp(context, 18));
        // Screen readers skip this view, so the count is not announced from the badge itself.
        badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return badge;
    }

    /** Status dot; call {@link #setDotTone(View, Tone)} when state changes. */
    static View dot(Context context, Tone tone) {
        View dot = new View(context);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(context.getColor(toneColor(tone)));
        dot.setBackground(shape);
        dot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return dot;
    }

    /**
     * The view is recolored only when its background is a GradientDrawable, as dot creates. Any
     * other view is left unchanged.
     */
    static void setDotTone(View dot, Tone tone) {
        if (dot == null) {
            return;
        }
        Drawable background = dot.getBackground();
        if (background instanceof GradientDrawable) {
            ((GradientDrawable) background).setColor(dot.getContext().getColor(toneColor(tone)));
        }
    }

    static int toneColor(Tone tone) {
        if (tone == null) {
            return R.color.shell_text_muted;
        }
        switch (tone) {
            case GOOD: return R.color.shell_good;
            case WARN: return R.color.shell_warn;
            case BAD: return R.color.shell_bad;
            case ACCENT: return R.color.shell_accent;
            default: return R.color.shell_text_muted;
        }
    }

    /**
     * NEUTRAL and null both fall back to the raised surface color.
     */
    private static int softColor(Tone tone) {
        if (tone == null) {
            return R.color.shell_raised;
        }
        switch (tone) {
            case GOOD: return R.color.shell_good_soft;
            case WARN: return R.color.shell_warn_soft;
            case BAD: return R.color.shell_bad_soft;
            case ACCENT: return R.color.shell_accent_soft;
            default: return R.color.shell_raised;
        }
    }

    private static int dp(Context context, int dp) {
        // Rounds to the nearest pixel. For example, at density 2.625, 6dp is 15.75, which becomes
        // 16px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
