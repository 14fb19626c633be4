/*
 * Draws a horizontal activity rail in one of four states set through setState: a plain track when
 * idle, a solid warning line on error, a travelling sine-wave segment while running, and a settle
 * animation that widens the last running segment to full width and flattens it. setState records
 * the prior state and a start time, and onDraw derives each frame from the time elapsed since
 * then, requesting new frames only while something moves. The running branch stores its visible
 * segment as width fractions, and the settle branch grows from those fractions.
 */
package com.talverex.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import com.talverex.app.R;

/** Activity rail: plain track when idle, a travelling wave while running, a settle animation and an error line. */
public final class ShellActivityTrack extends View {
    private static final float STROKE_DP = 4f;
    private static final float AMPLITUDE_DP = 3f;
    private static final float WAVELENGTH_DP = 28f;
    private static final float GAP_DP = 4f;
    private static final float SEGMENT_FRACTION = 0.40f;
    private static final long TRAVEL_PERIOD_MS = 2000L;
    private static final long RIPPLE_PERIOD_MS = 1000L;
    private static final long SETTLE_MS = 600L;

    public static final int IDLE = 0;
    public static final int RUNNING = 1;
    public static final int SETTLED = 2;
    public static final int ERROR = 3;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float density;
    private final int trackColor;
    private final int runningColor;
    private final int settledColor;
    private final int errorColor;
    private int state = IDLE;
    /**
     * State held before the current one; the settle animation plays only when this was RUNNING,
     * otherwise SETTLED is drawn straight at its final frame.
     */
    private int previous = IDLE;
    private long stateStartMs;
    /**
     * Visible range of the last drawn running segment, as fractions of the active width; the
     * settle animation starts from this range.
     */
    private float lastSegStart = 0.3f;
    private float lastSegEnd = 0.70000005f;
    private boolean animationsEnabled = true;
    private boolean windowVisible = true;

    public ShellActivityTrack(Context context) {
        this(context, null);
    }

    public ShellActivityTrack(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        trackColor = context.getColor(R.color.shell_line_strong);
        runningColor = context.getColor(R.color.shell_accent);
        settledColor = context.getColor(R.color.shell_good);
        errorColor = context.getColor(R.color.shell_warn);
        for (Paint paint : new Paint[] {trackPaint, linePaint}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }
        trackPaint.setColor(trackColor);
        refreshAnimationSetting();
    }

    public void setState(int state) {
        // Any value other than the three known states becomes IDLE, and setting the current state
        // again keeps the start time, so an animation in progress does not restart.
        int next = state == RUNNING || state == SETTLED || state == ERROR ? state : IDLE;
        if (next == this.state) return;
        previous = this.state;
        this.state = next;
        stateStartMs = SystemClock.uptimeMillis();
        refreshAnimationSetting();
        invalidate();
    }

    public int state() {
        return state;
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Treating the current state as the previous one makes a view re-attached while SETTLED
        // draw the finished line instead of replaying the settle; the new start time also restarts
        // the running travel.
        previous = state;
        stateStartMs = SystemClock.uptimeMillis();
        refreshAnimationSetting();
        invalidate();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        windowVisible = visibility == View.VISIBLE;
        invalidate();
    }

    private void refreshAnimationSetting() {
        try {
            float scale = Settings.Global.getFloat(
                    getContext().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
            // An animator scale of zero turns motion off: running then draws a fixed segment and
            // settled jumps to its end frame; if the setting cannot be read, motion stays on.
            animationsEnabled = scale > 0f;
        } catch (RuntimeException ignored) {
            animationsEnabled = true;
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) return;

        // The stroke is capped at the view height, and the line is inset by half a stroke at each
        // end so the round caps stay inside the bounds.
        float stroke = Math.min(STROKE_DP * density, height);
        trackPaint.setStrokeWidth(stroke);
        linePaint.setStrokeWidth(stroke);
        float midY = height / 2f;
        float startX = stroke / 2f;
        float endX = width - startX;
        float activeWidth = Math.max(0f, endX - startX);
        // Amplitude is capped so the peaks plus half the stroke fit the height; at density 2 and
        // height 12 px the stroke is 8 px and the amplitude is min(6, 2) = 2 px.
        float amplitude = Math.max(0f, Math.min(AMPLITUDE_DP * density, (height - stroke) / 2f));
        boolean animate = animationsEnabled && windowVisible && isShown();
        long now = SystemClock.uptimeMillis();
        if (stateStartMs <= 0L) stateStartMs = now;
        long elapsed = now - stateStartMs;

        canvas.save();
        if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            // Mirroring around the horizontal center makes the segment travel and settle from the
            // right in right-to-left layouts.
            canvas.scale(-1f, 1f, width / 2f, 0f);
        }
        if (state == IDLE) {
            canvas.drawLine(startX, midY, endX, midY, trackPaint);
        } else if (state == ERROR) {
            linePaint.setColor(errorColor);
            canvas.drawLine(startX, midY, endX, midY, linePaint);
        } else if (state == SETTLED) {
            // Grow the last running segment to the full width while flattening the wave.
            float progress = previous == RUNNING && animate ? Math.min(1f, elapsed / (float) SETTLE_MS) : 1f;
            // Quadratic ease-out: progress 0.5 gives eased 0.75, so the segment grows quickly at
            // first and slows into full width.
            float eased = 1f - (1f - progress) * (1f - progress);
            float segStart = startX + activeWidth * lastSegStart * (1f - eased);
            float segEnd = startX + activeWidth * (lastSegEnd + ((1f - lastSegEnd) * eased));
            linePaint.setColor(ColorUtils.blendARGB(runningColor, settledColor, eased));
            if (eased < 1f) drawTrackAround(canvas, startX, endX, midY, segStart, segEnd, stroke);
            // The amplitude shrinks as easing proceeds; once it is below half a pixel, drawWave
            // draws a straight line.
            drawWave(canvas, segStart, segEnd, midY, amplitude * (1f - eased), 0f);
            if (progress < 1f) postInvalidateOnAnimation();
        } else {
            linePaint.setColor(runningColor);
            float segmentWidth = Math.max(0f, activeWidth * SEGMENT_FRACTION);
            // The segment is 40% of the active width and moves from fully off the left edge to
            // fully off the right every 2000 ms; with width 100 and travel 0.5 it spans startX+30
            // to startX+70, and with motion off travel stays at 0.3, giving startX+2 to startX+42.
            float travel = animate ? (elapsed % TRAVEL_PERIOD_MS) / (float) TRAVEL_PERIOD_MS
                    : 0.3f;
            float segmentStart = startX - segmentWidth + ((activeWidth + segmentWidth) * travel);
            float segmentEnd = segmentStart + segmentWidth;
            float visibleStart = Math.max(startX, segmentStart);
            float visibleEnd = Math.min(endX, segmentEnd);
            // Fractions are updated only for a positive width to avoid dividing by zero;
            // lastSegEnd is held at or after lastSegStart, so a segment that is fully off screen
            // settles from a zero-width point.
            if (activeWidth > 0f) {
                lastSegStart = (visibleStart - startX) / activeWidth;
                lastSegEnd = Math.max(lastSegStart, (visibleEnd - startX) / activeWidth);
            }
            float phase = animate ? (elapsed % RIPPLE_PERIOD_MS) / (float) RIPPLE_PERIOD_MS : 0f;
            drawTrackAround(canvas, startX, endX, midY, visibleStart, visibleEnd, stroke);
            if (visibleEnd > visibleStart) drawWave(canvas, visibleStart, visibleEnd, midY, amplitude, phase);
            if (animate) postInvalidateOnAnimation();
        }
        canvas.restore();
    }

    private void drawTrackAround(Canvas canvas, float startX, float endX, float midY,
                                 float segStart, float segEnd, float stroke) {
        // The gap includes a full stroke because the round caps on the track piece and on the
        // segment each reach half a stroke past their ends, which leaves GAP_DP of clear space
        // between them.
        float gap = GAP_DP * density + stroke;
        if (segEnd <= segStart) {
            canvas.drawLine(startX, midY, endX, midY, trackPaint);
            return;
        }
        float leadingEnd = segStart - gap;
        if (leadingEnd > startX) canvas.drawLine(startX, midY, leadingEnd, midY, trackPaint);
        float trailingStart = segEnd + gap;
        if (trailingStart < endX) canvas.drawLine(trailingStart, midY, endX, midY, trackPaint);
    }

    private void drawWave(Canvas canvas, float startX, float endX, float midY, float amplitude, float phase) {
        if (endX <= startX) return;
        if (amplitude < 0.5f) {
            canvas.drawLine(startX, midY, endX, midY, linePaint);
            return;
        }
        float stepPx = Math.max(1f, 1.5f * density);
        path.rewind();
        // The wave is a function of absolute x, so it stays anchored to the view rather than to
        // the segment, and a growing phase angle moves the crests toward larger x.
        double k = 2 * Math.PI / (WAVELENGTH_DP * density);
        double angle = phase * 2 * Math.PI;
        path.moveTo(startX, midY + (float) (amplitude * Math.sin(k * startX - angle)));
        for (float x = startX + stepPx; x < endX; x += stepPx) {
            path.lineTo(x, midY + (float) (amplitude * Math.sin(k * x - angle)));
        }
        path.lineTo(endX, midY + (float) (amplitude * Math.sin(k * endX - angle)));
        canvas.drawPath(path, linePaint);
    }
}
