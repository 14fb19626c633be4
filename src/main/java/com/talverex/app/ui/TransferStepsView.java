/*
 * Draws a horizontal track of transfer steps: one circle per step, a connector between neighbours,
 * and an ellipsized label under each. setSteps replaces the arrays and asks for a new measure and
 * a redraw. onMeasure fixes the height from the node size and the font. onDraw splits the width
 * into equal segments, mirrored in RTL, and picks each node's look and the colour of the connector
 * into it from its Step value.
 */
package com.talverex.app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import com.talverex.app.R;
import com.talverex.app.util.TransferListModel;

/** Draws a row of transfer step nodes joined by connectors, with a label under each. */
final class TransferStepsView extends View {
    /**
     * Radius, gap and stroke are in pixels, scaled by screen density at construction.
     */
    private final float radius;
    private final float gap;
    private final float stroke;
    /**
     * Colours are resolved once from the constructing context, so a later theme change needs a new
     * view.
     */
    private final int accent;
    private final int warn;
    private final int bad;
    private final int todo;
    private final int surface;
    private final int onAccent;
    private final int textColor;
    private final int muted;
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint stroke_ = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mark = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Empty defaults make onDraw return at once until setSteps is called.
     */
    private TransferListModel.Step[] steps = new TransferListModel.Step[0];
    private String[] labels = new String[0];

    TransferStepsView(android.content.Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        radius = 11f * density;
        gap = 8f * density;
        stroke = 2f * density;
        accent = context.getColor(R.color.shell_accent);
        warn = context.getColor(R.color.shell_warn);
        bad = context.getColor(R.color.shell_bad);
        todo = context.getColor(R.color.shell_line_strong);
        surface = context.getColor(R.color.shell_surface);
        onAccent = context.getColor(R.color.shell_on_accent);
        textColor = context.getColor(R.color.shell_text);
        muted = context.getColor(R.color.shell_text_muted);
        line.setStrokeWidth(stroke);
        line.setStrokeCap(Paint.Cap.ROUND);
        stroke_.setStyle(Paint.Style.STROKE);
        stroke_.setStrokeWidth(stroke);
        mark.setStyle(Paint.Style.STROKE);
        mark.setStrokeWidth(2.4f * density);
        mark.setStrokeCap(Paint.Cap.ROUND);
        mark.setStrokeJoin(Paint.Join.ROUND);
        text.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 12f, getResources().getDisplayMetrics()));
        text.setTextAlign(Paint.Align.CENTER);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    void setSteps(TransferListModel.Step[] steps, String[] labels, CharSequence description) {
        // Both arrays are kept by reference. labels may be shorter than steps, and onDraw uses
        // empty text for the missing ones.
        this.steps = steps;
        this.labels = labels;
        setContentDescription(description);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        Paint.FontMetrics metrics = text.getFontMetrics();
        // Circle diameter plus gap plus one text line plus 2 px of slack. At density 2 with a 32
        // px line, that is 44 + 16 + 32 + 2 = 94, before padding.
        int height = Math.round(radius * 2f + gap + (metrics.descent - metrics.ascent) + 2f);
        // The width simply takes what the parent offers; only the height has content-based sizing.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthSpec);
        setMeasuredDimension(width, resolveSize(height + getPaddingTop() + getPaddingBottom(), heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = steps.length;
        if (count == 0) return;
        float usable = getWidth() - getPaddingLeft() - getPaddingRight();
        // For example, 300 px usable with 3 steps gives segment 100 and centres at 50, 150 and 250
        // past the left padding.
        float segment = usable / count;
        float centerY = getPaddingTop() + radius;
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        float[] centers = new float[count];
        for (int index = 0; index < count; index += 1) {
            // In RTL, step 0 takes the rightmost slot.
            int visual = rtl ? count - 1 - index : index;
            centers[index] = getPaddingLeft() + visual * segment + segment / 2f;
        }
        for (int index = 1; index < count; index += 1) {
            boolean passed = steps[index] != TransferListModel.Step.TODO;
            line.setColor(passed ? accent : todo);
            // Each end stops radius plus half the gap short of a centre, so the line never touches
            // the circles. In RTL the previous node lies to the right, so the signs flip.
            float from = centers[index - 1] + (rtl ? -radius - gap / 2f : radius + gap / 2f);
            float to = centers[index] + (rtl ? radius + gap / 2f : -radius - gap / 2f);
            canvas.drawLine(from, centerY, to, centerY, line);
        }
        Paint.FontMetrics metrics = text.getFontMetrics();
        // The ascent is negative, so subtracting it places the top of the text one gap below the
        // circles.
        float textY = centerY + radius + gap - metrics.ascent;
        for (int index = 0; index < count; index += 1) {
            drawNode(canvas, steps[index], centers[index], centerY);
            boolean active = steps[index] != TransferListModel.Step.TODO;
            text.setColor(steps[index] == TransferListModel.Step.FAILED ? bad
                    : active ? textColor : muted);
            text.setFakeBoldText(steps[index] == TransferListModel.Step.CURRENT
                    || steps[index] == TransferListModel.Step.PAUSED
                    || steps[index] == TransferListModel.Step.FAILED);
            String label = index < labels.length ? labels[index] : "";
            CharSequence fitted = TextUtils.ellipsize(
                    label, text, segment - 4f, TextUtils.TruncateAt.END);
            canvas.drawText(fitted.toString(), centers[index], textY, text);
        }
    }

    private void drawNode(Canvas canvas, TransferListModel.Step step, float x, float y) {
        switch (step) {
            case DONE:
                fill.setColor(accent);
                canvas.drawCircle(x, y, radius, fill);
                mark.setColor(onAccent);
                path.reset();
                // Tick points are fractions of the radius, so the check mark scales with the node.
                path.moveTo(x - radius * 0.42f, y + radius * 0.02f);
                path.lineTo(x - radius * 0.10f, y + radius * 0.34f);
                path.lineTo(x + radius * 0.44f, y - radius * 0.30f);
                canvas.drawPath(path, mark);
                break;
            case CURRENT:
            case PAUSED:
                int color = step == TransferListModel.Step.PAUSED ? warn : accent;
                fill.setColor(surface);
                canvas.drawCircle(x, y, radius, fill);
                stroke_.setColor(color);
                // The ring is inset by half the stroke so the stroke stays inside the node's
                // radius.
                canvas.drawCircle(x, y, radius - stroke / 2f, stroke_);
                fill.setColor(color);
                // The inner dot is 38% of the radius, in the warn colour when paused and the
                // accent colour when current.
                canvas.drawCircle(x, y, radius * 0.38f, fill);
                break;
            case FAILED:
                fill.setColor(bad);
                canvas.drawCircle(x, y, radius, fill);
                mark.setColor(surface);
                // Each arm of the cross reaches 0.34 of the radius from the centre in both
                // directions.
                float delta = radius * 0.34f;
                canvas.drawLine(x - delta, y - delta, x + delta, y + delta, mark);
                canvas.drawLine(x + delta, y - delta, x - delta, y + delta, mark);
                break;
            case TODO:
                fill.setColor(surface);
                canvas.drawCircle(x, y, radius, fill);
                stroke_.setColor(todo);
                canvas.drawCircle(x, y, radius - stroke / 2f, stroke_);
                break;
            default:
                break;
        }
    }
}
