/*
 * Draws a horizontal progress line as a sine wave over a flat track, driven by setTask, finish and
 * hide. setTask switches between an indeterminate sweeping segment and a determinate fill that
 * eases from the percent last shown toward the new target. finish captures the span currently on
 * screen, and each frame then settles that span toward its end position while recolouring and
 * fading it; a posted hideTask later resets the view to IDLE and makes it invisible. onDraw reads
 * the mode, timestamps and ripple phase these calls set, and requests another frame only while
 * animations are enabled and the window is shown.
 */
package com.talverex.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ProgressBar;

import androidx.core.graphics.ColorUtils;

import com.talverex.app.R;
import com.talverex.app.util.WaveMotion;

/** Sine-wave progress indicator with determinate, indeterminate and terminal states. */
public final class PluginWaveProgress extends View {
    /**
     * SUCCESS and FAILURE are the terminal modes; hideTask is posted only on entering them and is
     * removed whenever they are left.
     */
    private static final int IDLE = 0;
    private static final int INDETERMINATE = 1;
    private static final int DETERMINATE = 2;
    private static final int SUCCESS = 3;
    private static final int FAILURE = 4;

    /**
     * Sizes in dp are multiplied by density at draw time, and the amplitude is further capped so
     * the crests fit inside the view's height.
     */
    private static final float WAVELENGTH_DP = 26f;
    private static final float AMPLITUDE_DP = 3.4f;
    private static final float STROKE_DP = 4f;
    private static final float GAP_DP = 4f;
    private static final float RIPPLE_PERIOD_MS = 1000f;
    /**
     * Used as the indeterminate phase when animation is off, so a fixed segment is shown instead
     * of a sweep.
     */
    private static final float STATIC_PHASE = 0.45f;
    /**
     * Each determinate update that crosses one of these values triggers a spoken accessibility
     * announcement.
     */
    private static final int[] MILESTONES = {25, 50, 75, 100};

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * One Runnable instance is kept so that removeCallbacks cancels the same object that
     * postDelayed scheduled.
     */
    private final Runnable hideTask = this::finishTerminal;

    private final float density;
    private final int trackColor;
    private final int accentColor;
    private final int goodColor;
    private final int badColor;

    private int mode = IDLE;
    /**
     * -1 means there is no value (idle or indeterminate); otherwise this holds the clamped target,
     * 0 to 100.
     */
    private int percent = -1;
    /**
     * fromPercent and fillStartedMs define the running fill animation; lastJump is the fractional
     * size of the latest change and feeds the ripple speed.
     */
    private float fromPercent;
    private float lastJump;
    private long fillStartedMs;
    private long modeStartedMs;
    /**
     * Fractions of the span covered by the indeterminate segment in the last frame, written by
     * onDraw and read by finish. The initial 0.3 to 0.5 covers a finish that arrives before
     * anything has been drawn.
     */
    private float segmentStart = 0.3f;
    private float segmentEnd = 0.5f;
    private float terminalFromStart;
    private float terminalFromEnd;
    private long terminalStartedMs;

    /**
     * Zero means there is no previous frame, so the next frame assumes a 16 ms step.
     */
    private long lastFrameMs;
    /**
     * Ripple phase in cycles; the modulo in advanceRipple keeps it below 1.
     */
    private float ripple;
    private CharSequence label = "";
    private boolean animationsEnabled = true;
    private boolean windowVisible = true;

    public PluginWaveProgress(Context context) {
        this(context, null);
    }

    public PluginWaveProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        trackColor = context.getColor(R.color.shell_line_strong);
        accentColor = context.getColor(R.color.shell_accent);
        goodColor = context.getColor(R.color.shell_good);
        badColor = context.getColor(R.color.shell_bad);
        for (Paint paint : new Paint[] {trackPaint, linePaint}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }
        refreshAnimationSetting();
    }

    /** A negative percent selects indeterminate mode. */
    public void setTask(int percent, CharSequence label) {
        // Cancels a pending hide so that a task started while a result is showing is not hidden by
        // the old timer.
        if (mode == SUCCESS || mode == FAILURE) removeCallbacks(hideTask);
        this.label = label == null ? "" : label;
        long now = SystemClock.uptimeMillis();
        // Repeating a negative percent while already indeterminate leaves modeStartedMs alone, so
        // the sweep continues instead of restarting.
        if (percent < 0) {
            if (mode != INDETERMINATE) {
                mode = INDETERMINATE;
                this.percent = -1;
                modeStartedMs = now;
                refreshAnimationSetting();
            }
        } else {
            // Out-of-range input is clamped, so 150 becomes 100 and -0 cannot occur here because
            // negatives took the other branch.
            int target = Math.max(0, Math.min(100, percent));
            // Entering determinate mode from any other mode always fills from 0.
            if (mode != DETERMINATE) {
                fromPercent = 0f;
                this.percent = target;
                lastJump = target / 100f;
                fillStartedMs = now;
                modeStartedMs = now;
                mode = DETERMINATE;
                refreshAnimationSetting();
            } else if (target != this.percent) {
                int previous = this.percent;
                fromPercent = displayedPercent(now);
                lastJump = (target - previous) / 100f;
                this.percent = target;
                fillStartedMs = now;
                announceMilestone(previous, target);
            }
        }
        // Needed because hideNow leaves the view INVISIBLE.
        if (getVisibility() != VISIBLE) setVisibility(VISIBLE);
        invalidate();
    }

    public void finish(boolean success, int percent) {
        // The first result wins; later finish calls are ignored until setTask or hide leaves the
        // terminal mode.
        if (mode == SUCCESS || mode == FAILURE) return;
        refreshAnimationSetting();
        long now = SystemClock.uptimeMillis();
        // Captures the span on screen right now, so the terminal animation starts exactly where
        // the line was.
        if (mode == INDETERMINATE) {
            terminalFromStart = WaveMotion.clamp01(segmentStart);
            terminalFromEnd = Math.max(terminalFromStart, WaveMotion.clamp01(segmentEnd));
        } else if (mode == DETERMINATE) {
            terminalFromStart = 0f;
            terminalFromEnd = displayedPercent(now) / 100f;
        } else {
            terminalFromStart = 0f;
            terminalFromEnd = 0f;
        }
        // A success always ends at 100. A failure ends at the given percent, except that 0 or
        // below also yields 100; finish(false, 40) ends at 40 and finish(false, 0) at 100.
        this.percent = Math.max(0, Math.min(100, success || percent <= 0 ? 100 : percent));
        mode = success ? SUCCESS : FAILURE;
        terminalStartedMs = now;
        label = "";
        if (getVisibility() != VISIBLE) setVisibility(VISIBLE);
        invalidate();
        removeCallbacks(hideTask);
        // The delay comes from WaveMotion.terminalDuration for the current animation setting.
        postDelayed(hideTask, WaveMotion.terminalDuration(success, animationsEnabled));
    }

    public void hide() {
        hideNow();
    }

    public boolean finishing() {
        return mode == SUCCESS || mode == FAILURE;
    }

    public int percent() {
        return percent;
    }

    public boolean indeterminate() {
        return mode == INDETERMINATE;
    }

    private void finishTerminal() {
        // Guards against a stale run after a new task has already replaced the terminal mode.
        if (mode != SUCCESS && mode != FAILURE) return;
        hideNow();
    }

    /**
     * Resets to IDLE and hides the view; segmentStart and segmentEnd are kept for the next finish.
     */
    private void hideNow() {
        removeCallbacks(hideTask);
        mode = IDLE;
        percent = -1;
        fromPercent = 0f;
        lastJump = 0f;
        label = "";
        if (getVisibility() != INVISIBLE) setVisibility(INVISIBLE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refreshAnimationSetting();
        // Starts frame timing afresh so the time spent detached is not counted as one step.
        lastFrameMs = 0;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // A view detached while showing a result is reset to IDLE rather than resuming that result
        // when it is reattached.
        if (mode == SUCCESS || mode == FAILURE) hideNow();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // windowVisible feeds the animate flag in onDraw; frame timing is reset for the same
        // reason as on attach.
        windowVisible = visibility == VISIBLE;
        lastFrameMs = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (mode == IDLE || width <= 0 || height <= 0) return;

        long now = SystemClock.uptimeMillis();
        // The step is clamped to 0 to 64 ms, so after a 200 ms stall the ripple advances by only
        // 64 ms.
        long elapsed = lastFrameMs == 0 ? 16L : Math.max(0L, Math.min(64L, now - lastFrameMs));
        lastFrameMs = now;
        boolean animate = animationsEnabled && windowVisible && isShown();
        // The stroke is never thicker than the view, and the amplitude leaves room for half a
        // stroke above and below. For example, height 10 and stroke 8 allow an amplitude of at
        // most 1.
        float stroke = Math.min(STROKE_DP * density, height);
        trackPaint.setStrokeWidth(stroke);
        linePaint.setStrokeWidth(stroke);
        float amplitude = Math.max(
                0f,
                Math.min(
                        AMPLITUDE_DP * density,
                        (height - stroke) / 2f));
        float centerY = height / 2f;
        float startX = stroke / 2f;
        float endX = width - stroke / 2f;
        float span = Math.max(0f, endX - startX);
        // The gap adds a full stroke width because each round cap reaches half a stroke past its
        // line end, on both the wave and the track.
        float gap = GAP_DP * density + stroke;
        int save = canvas.save();
        // In RTL layouts the canvas is mirrored so progress grows from the right, while all x math
        // below stays left to right.
        if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            canvas.scale(-1f, 1f, width / 2f, 0f);
        }

        trackPaint.setColor(trackColor);
        // Restores full track alpha because the terminal branch lowers it.
        trackPaint.setAlpha(Color.alpha(trackColor));
        if (mode == INDETERMINATE) {
            // The phase is the position within the cycle since the mode began, from 0 up to but
            // not including 1.
            float phase = animate
                    ? ((now - modeStartedMs) % WaveMotion.INDETERMINATE_CYCLE_MS)
                            / (float) WaveMotion.INDETERMINATE_CYCLE_MS
                    : STATIC_PHASE;
            float[] interval = WaveMotion.indeterminateSegment(phase);
            float waveStart = Math.max(startX, startX + span * interval[0]);
            float waveEnd = Math.min(endX, startX + span * interval[1]);
            // Stores the segment as fractions for finish; the span guard avoids dividing by zero
            // on a view too narrow for the stroke.
            if (span > 0f) {
                segmentStart = (waveStart - startX) / span;
                segmentEnd = Math.max(
                        segmentStart,
                        (waveEnd - startX) / span);
            }
            if (animate) advanceRipple(
                    elapsed,
                    WaveMotion.indeterminateRippleSpeed(phase));
            drawTrackAround(
                    canvas, startX, endX, centerY, waveStart, waveEnd, gap);
            linePaint.setColor(accentColor);
            if (waveEnd > waveStart) {
                drawWave(canvas, waveStart, waveEnd, centerY, amplitude);
            }
        } else if (mode == DETERMINATE) {
            float displayed = displayedPercent(now);
            float progressEnd = startX + span * (displayed / 100f);
            if (animate) advanceRipple(
                    elapsed,
                    WaveMotion.determinateRippleSpeed(
                            lastJump,
                            now - fillStartedMs));
            // The track is drawn only to the right of the fill, separated from it by the gap.
            if (progressEnd + gap < endX) {
                canvas.drawLine(
                        progressEnd + gap,
                        centerY,
                        endX,
                        centerY,
                        trackPaint);
            }
            linePaint.setColor(accentColor);
            drawWave(
                    canvas,
                    startX,
                    progressEnd,
                    centerY,
                    amplitude
                            * WaveMotion.determinateAmplitude(displayed / 100f));
        } else {
            boolean success = mode == SUCCESS;
            long sinceTerminal = now - terminalStartedMs;
            float progress = WaveMotion.settle(sinceTerminal, animationsEnabled);
            float trackAlpha = WaveMotion.terminalAlpha(
                    sinceTerminal,
                    success,
                    animationsEnabled);
            float target = success ? 1f : percent / 100f;
            // As progress goes from 0 to 1, the start slides to 0 and the end moves to the target.
            // For example, with terminalFromEnd 0.4 on success and progress 0.5, the end sits at
            // 0.7 of the span.
            float waveStart = startX + span * terminalFromStart * (1f - progress);
            float waveEnd = startX + span * (
                    terminalFromEnd + (target - terminalFromEnd) * progress);
            // Once a success has fully settled the wave covers the whole span, so the track is
            // drawn only before that point or for a failure.
            if (progress < 1f || !success) {
                trackPaint.setAlpha(Math.round(
                        Color.alpha(trackColor) * trackAlpha));
                drawTrackAround(
                        canvas,
                        startX,
                        endX,
                        centerY,
                        waveStart,
                        waveEnd,
                        gap);
            }
            linePaint.setColor(ColorUtils.blendARGB(
                    accentColor,
                    success ? goodColor : badColor,
                    progress));
            linePaint.setAlpha(Math.round(255f * trackAlpha));
            // The ripple slows to a stop as the line settles.
            if (animate) advanceRipple(elapsed, 1f - progress);
            drawWave(
                    canvas,
                    waveStart,
                    waveEnd,
                    centerY,
                    amplitude * (1f - progress));
            // Frames stop once the animated terminal duration has passed or the line has faded out
            // completely.
            animate = animate
                    && sinceTerminal < WaveMotion.terminalDuration(success, true)
                    && trackAlpha > 0f;
        }
        canvas.restoreToCount(save);
        if (animate) postInvalidateOnAnimation();
    }

    private void advanceRipple(long elapsedMs, float speed) {
        // At speed 1 the ripple completes one cycle per second; a 16 ms step adds 0.016.
        ripple = (ripple + elapsedMs / RIPPLE_PERIOD_MS * speed) % 1f;
    }

    private void drawTrackAround(
            Canvas canvas,
            float startX,
            float endX,
            float centerY,
            float waveStart,
            float waveEnd,
            float gap) {
        // With no wave, the whole track is drawn.
        if (waveEnd <= waveStart) {
            canvas.drawLine(startX, centerY, endX, centerY, trackPaint);
            return;
        }
        float leftEnd = waveStart - gap;
        if (leftEnd > startX) {
            canvas.drawLine(startX, centerY, leftEnd, centerY, trackPaint);
        }
        float rightStart = waveEnd + gap;
        if (rightStart < endX) {
            canvas.drawLine(rightStart, centerY, endX, centerY, trackPaint);
        }
    }

    private void drawWave(
            Canvas canvas,
            float startX,
            float endX,
            float centerY,
            float amplitude) {
        if (endX <= startX) return;
        // Amplitudes under half a pixel are drawn as a straight line.
        if (amplitude < 0.5f) {
            canvas.drawLine(startX, centerY, endX, centerY, linePaint);
            return;
        }
        // The path is sampled about every 1.5 dp and never at less than 1 px, bounding the vertex
        // count.
        float step = Math.max(1f, 1.5f * density);
        float taper = WaveMotion.TAPER_DP * density;
        double waveNumber = 2.0 * Math.PI / (WAVELENGTH_DP * density);
        double rippleRadians = 2.0 * Math.PI * ripple;
        path.rewind();
        path.moveTo(startX, centerY);
        for (float x = startX + step; x < endX; x += step) {
            float edge = WaveMotion.taper(x, startX, endX, taper);
            // The phase uses absolute x, so the pattern stays in place while the ends move and
            // only the ripple shifts it; both ends are pinned to centerY by moveTo and the final
            // lineTo.
            float y = centerY + (float) (
                    amplitude * edge * Math.sin(
                            waveNumber * x - rippleRadians));
            path.lineTo(x, y);
        }
        path.lineTo(endX, centerY);
        canvas.drawPath(path, linePaint);
    }

    private float displayedPercent(long now) {
        // Returns 0 whenever there is no determinate value.
        if (mode == IDLE || mode == INDETERMINATE || percent < 0) return 0f;
        // With animations off the target is shown directly.
        if (!animationsEnabled) return percent;
        return Math.max(0f, Math.min(
                100f,
                WaveMotion.fill(
                        fromPercent,
                        percent,
                        now - fillStartedMs)));
    }

    private void announceMilestone(int from, int to) {
        // Only increases count, and at most one announcement is made per update. For example, 10
        // to 80 crosses 25, 50 and 75 but announces "80%" once.
        if (from < 0 || to <= from) return;
        for (int milestone : MILESTONES) {
            if (from < milestone && to >= milestone) {
                announceForAccessibility(description(to));
                return;
            }
        }
    }

    private CharSequence description(int value) {
        if (label.length() == 0) return value + "%";
        return label + " · " + value + "%";
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Lets accessibility services treat the view as a standard progress bar.
        info.setClassName(ProgressBar.class.getName());
        if (mode == DETERMINATE || mode == SUCCESS || mode == FAILURE) {
            int value = Math.max(0, Math.min(100, percent));
            info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(
                    AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_PERCENT,
                    0f,
                    100f,
                    value));
            info.setContentDescription(description(value));
        } else if (mode == INDETERMINATE) {
            info.setContentDescription(label);
        }
    }

    /**
     * An ANIMATOR_DURATION_SCALE of 0 turns animation off; if the setting cannot be read,
     * animation stays enabled.
     */
    private void refreshAnimationSetting() {
        try {
            animationsEnabled = Settings.Global.getFloat(
                    getContext().getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE,
                    1f) > 0f;
        } catch (RuntimeException ignored) {
            animationsEnabled = true;
        }
    }
}
