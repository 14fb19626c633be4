/*
 * Appends a small pill-shaped badge to the end of a piece of text: append turns a kind and count
 * into a short label, adds two characters to the text and puts the span on the last one. The span
 * reserves width in getSize and paints in draw, and both use badgeWidth and badgeHeight so the
 * space taken matches what is painted. Colors are resolved once in the constructor from the kind.
 */
package com.talverex.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ReplacementSpan;

import com.talverex.app.R;

/** A small colored count badge drawn at the end of a piece of text. */
final class PluginCountBadge extends ReplacementSpan {
    enum Kind { COUNT, LOADING, UNKNOWN, WARN }

    private final Kind kind;
    private final String text;
    private final float density;
    private final float textSize;
    private final int background;
    private final int foreground;
    private final RectF rect = new RectF();

    static CharSequence append(
            Context context, CharSequence base, Kind kind, int count,
            float baseTextSize) {
        String text;
        switch (kind) {
            case LOADING:
                text = "";
                break;
            case UNKNOWN:
                text = "?";
                break;
            case COUNT:
            case WARN:
                // Counts are clamped to the range 0 to 99, so -3 shows "0" and 150 shows "99+".
                text = count > 99 ? "99+" : String.valueOf(Math.max(0, count));
                break;
            default:
                throw new IllegalArgumentException();
        }
        // The span covers only the final appended character, so the space stays as a gap between
        // the base text and the badge.
        SpannableStringBuilder out = new SpannableStringBuilder(base)
                .append(" \u2060");
        // The badge text is 80% of the caller's text size, so a 20px base gives 16px badge text.
        out.setSpan(new PluginCountBadge(
                context, kind, text, baseTextSize * 0.80f),
                out.length() - 1, out.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return out;
    }

    private PluginCountBadge(Context context, Kind kind, String text,
                             float textSize) {
        this.kind = kind;
        this.text = text;
        density = context.getResources().getDisplayMetrics().density;
        this.textSize = textSize;
        // LOADING and COUNT share the accent colors; only WARN and UNKNOWN get their own pairs.
        int bg = kind == Kind.WARN
                ? R.color.shell_warn_soft
                : kind == Kind.UNKNOWN
                ? R.color.shell_raised
                : R.color.shell_accent_soft;
        int fg = kind == Kind.WARN
                ? R.color.shell_warn
                : kind == Kind.UNKNOWN
                ? R.color.shell_text_muted
                : R.color.shell_accent;
        background = context.getColor(bg);
        foreground = context.getColor(fg);
    }

    /**
     * Width is never less than the height, so short labels and the loading dot give a circle. A
     * label is 10dp wider than its text: at density 2 a label 14px wide gives 34px, unless the
     * height is larger.
     */
    private float badgeWidth(Paint paint) {
        float height = badgeHeight();
        if (kind == Kind.LOADING) return height;
        // Measured on a copy so the caller's paint keeps its own text size.
        Paint measure = new Paint(paint);
        measure.setTextSize(textSize);
        return Math.max(
                height, measure.measureText(text) + 10f * density);
    }

    private float badgeHeight() {
        // At density 2 with 16px text this is max(32, 28) = 32px.
        return Math.max(16f * density, textSize + 6f * density);
    }

    @Override
    public int getSize(
            Paint paint, CharSequence text, int start, int end,
            Paint.FontMetricsInt fm) {
        // Copies the surrounding paint's metrics, so the badge leaves the line height as it is
        // even when the pill is taller than the text.
        if (fm != null) {
            Paint.FontMetricsInt base = paint.getFontMetricsInt();
            fm.ascent = base.ascent;
            fm.descent = base.descent;
            fm.top = base.top;
            fm.bottom = base.bottom;
        }
        // The extra 2dp is the leading gap that draw adds to the left edge.
        return Math.round(badgeWidth(paint) + 2f * density);
    }

    @Override
    public void draw(
            Canvas canvas, CharSequence text, int start, int end,
            float x, int top, int y, int bottom, Paint paint) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float height = badgeHeight();
        float width = badgeWidth(paint);
        // The badge is centered on the midpoint of the host text's ascent and descent, measured
        // from the baseline y.
        float centerY = y + (metrics.ascent + metrics.descent) / 2f;
        float left = x + 2f * density;
        rect.set(left, centerY - height / 2f, left + width,
                centerY + height / 2f);
        Paint draw = new Paint(Paint.ANTI_ALIAS_FLAG);
        draw.setColor(background);
        // A corner radius of half the height gives fully rounded ends.
        canvas.drawRoundRect(rect, height / 2f, height / 2f, draw);
        draw.setColor(foreground);
        if (kind == Kind.LOADING) {
            canvas.drawCircle(rect.centerX(), rect.centerY(), 3f * density,
                    draw);
            return;
        }
        draw.setTextSize(textSize);
        draw.setFakeBoldText(true);
        draw.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics textMetrics = draw.getFontMetrics();
        // The baseline is shifted by half the sum of ascent and descent, which puts the glyphs in
        // the vertical center of the pill.
        canvas.drawText(
                this.text,
                rect.centerX(),
                rect.centerY()
                        - (textMetrics.ascent + textMetrics.descent) / 2f,
                draw);
    }
}
