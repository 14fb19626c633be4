package com.talverex.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

/** Indeterminate spinner: an arc turning over a circular track. */
final class BootSpinnerView extends View {
    private static final long TURN_MS = 1000L;
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    BootSpinnerView(Context context) {
        super(context);
        for (Paint paint : new Paint[] {track, arc}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }
        setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void setColors(int trackArgb, int arcArgb) {
        track.setColor(trackArgb);
        arc.setColor(arcArgb);
        invalidate();
    }

    void setStrokeWidth(float px) {
        track.setStrokeWidth(px);
        arc.setStrokeWidth(px);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = arc.getStrokeWidth() / 2f;
        oval.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawOval(oval, track);
        float start = (SystemClock.uptimeMillis() % TURN_MS) * 360f / TURN_MS;
        canvas.drawArc(oval, start - 90f, 90f, false, arc);
        if (isShown()) postInvalidateOnAnimation();
    }
}
