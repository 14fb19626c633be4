/*
 * Draws a rounded task progress rail whose look is chosen by a mode field that setTask and finish
 * change. Timing is not driven by animators: setTask and finish record uptime stamps in
 * modeStartedMs and fillStartedMs, and onDraw samples the clock on each frame and asks for the
 * next frame while motion is needed. The system animator duration scale decides whether motion is
 * shown at all. finish posts a delayed fade or hide, hideNow returns everything to IDLE and GONE,
 * and a later setTask cancels any pending removal.
 */
package com.talverex.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.widget.ProgressBar;

import com.talverex.app.R;

/**
 * A compact task progress rail.
 *
 * <p>Unknown work breathes in place. Known work fills to the latest percentage with a short eased
 * transition, and an internal sheen moves across the fill while animations are enabled. Terminal
 * states show a success or failure fill, hold briefly, then fade away. */
public final class PluginTaskProgress extends View {

    /**
     * IDLE draws nothing; SUCCESS and FAILURE are terminal, so further finish calls are ignored
     * until hideNow or setTask moves the view out of them.
     */
    private static final int IDLE = 0;
    private static final int INDETERMINATE = 1;
    private static final int DETERMINATE = 2;
    private static final int SUCCESS = 3;
    private static final int FAILURE = 4;

    /**
     * The terminal fade is posted at hold + FILL_MS so the fill transition ends first; for example
     * success waits 700 + 240 = 940 ms, then fades over 240 ms.
     */
    private static final long FILL_MS = 240L;
    private static final long FADE_MS = 240L;
    private static final long BREATHE_MS = 2_000L;
    private static final long SHEEN_MS = 2_200L;
    private static final long SUCCESS_HOLD_MS = 700L;
    private static final long FAILURE_HOLD_MS = 900L;

    /**
     * Thresholds for spoken announcements; only upward moves within DETERMINATE mode are checked
     * against them.
     */
    private static final int[] MILESTONES = {25, 50, 75, 100};

    /** Band widths and sheen travel, as fractions of the view or fill width. */
    private static final float STATIC_BAND_FRACTION = 0.34f;
    private static final float BREATHE_WIDTH_FRACTION = 0.26f;
    private static final float SHEEN_WIDTH_FRACTION = 0.58f;
    /**
     * The sheen's left edge starts at -0.65 fill widths and moves 1.653 fill widths, ending near
     * 1.003, so a band 0.58 wide begins fully left of the fill and ends just past its right edge.
     */
    private static final float SHEEN_START_FRACTION = -0.65f;
    private static final float SHEEN_TRAVEL_FRACTION = 1.6529999f;

    /**
     * One paint shared by all draw steps; each step sets its own shader, color and alpha, and the
     * helpers reset alpha or shader when they finish.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path fillClip = new Path();
    /**
     * Ease-out curve applied to the 0..1 fill progress in displayedPercent.
     */
    private final Interpolator fillEase = new PathInterpolator(0.22f, 1.00f, 0.36f, 1.00f);

    private int mode = IDLE;
    /**
     * -1 means no known percentage, and percent() returns it as is.
     */
    private int percent = -1;
    /**
     * Start of the current fill transition, taken from the value on screen when the target
     * changed.
     */
    private int fromPercent;
    private CharSequence label = "";
    private long modeStartedMs;
    private long fillStartedMs;
    private boolean animationsEnabled = true;

    private LinearGradient sheenShader;
    /**
     * Width the cached gradient was built for; -1 forces a rebuild on the next sheen draw.
     */
    private int sheenShaderWidth = -1;

    private final int trackColor;
    private final int accentColor;
    private final int goodColor;
    private final int badColor;
    private final int sheenColor;

    /**
     * Held in a field so removeCallbacks receives the same instance that postDelayed queued.
     */
    private final Runnable fadeOutTask = this::fadeOut;
    /** Reduced-motion terminal removal has no animation end callback, so it uses one explicit
     * hold rather than sampling the clock through empty frames. */
    private final Runnable finishTerminalTask = this::finishTerminal;

    public PluginTaskProgress(Context context) {
        this(context, null);
    }

    public PluginTaskProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackColor = context.getColor(R.color.shell_raised);
        accentColor = context.getColor(R.color.shell_accent);
        goodColor = context.getColor(R.color.shell_good);
        badColor = context.getColor(R.color.shell_bad);
        sheenColor = context.getColor(R.color.shell_sheen);
        refreshAnimationSetting();
    }

    /** Updates the visible task. Negative percentages render as unknown work; other values are
     * clamped to 0..100. */
    public void setTask(int nextPercent, CharSequence nextLabel) {
        // A new task during the terminal hold or fade cancels the pending removal and restores
        // full opacity, so the rail does not disappear under the new task.
        if (mode == SUCCESS || mode == FAILURE) {
            animate().cancel();
            removeCallbacks(fadeOutTask);
            removeCallbacks(finishTerminalTask);
            setAlpha(1f);
        }
        label = nextLabel == null ? "" : nextLabel;
        long now = SystemClock.uptimeMillis();
        // Only the switch into INDETERMINATE resets the breathing clock, so repeated unknown
        // updates keep one continuous pulse.
        if (nextPercent < 0) {
            if (mode != INDETERMINATE) {
                mode = INDETERMINATE;
                percent = -1;
                modeStartedMs = now;
                refreshAnimationSetting();
            }
        } else {
            int target = Math.max(0, Math.min(100, nextPercent));
            // Entering DETERMINATE from another mode fills from 0; after unknown work, setTask(40)
            // eases from 0 to 40 over FILL_MS.
            if (mode != DETERMINATE) {
                mode = DETERMINATE;
                fromPercent = 0;
                percent = target;
                fillStartedMs = now;
                modeStartedMs = now;
                refreshAnimationSetting();
            } else if (target != percent) {
                int previous = percent;
                fromPercent = Math.round(displayedPercent(now));
                percent = target;
                fillStartedMs = now;
                announceMilestone(previous, target);
            }
        }
        if (getVisibility() != VISIBLE) setVisibility(VISIBLE);
        invalidate();
    }

    /** Plays the terminal rail state, stays on screen long enough to read, then fades away. */
    public void finish(boolean success, int finalPercent) {
        // Repeated finish calls return early, so only one removal is posted.
        if (mode == SUCCESS || mode == FAILURE) return;
        refreshAnimationSetting();
        long now = SystemClock.uptimeMillis();
        fromPercent = Math.round(displayedPercent(now));
        percent = success ? 100 : Math.max(0, Math.min(100, finalPercent));
        // A failure at 0% would leave the rail empty, so it is filled fully in the failure color
        // instead.
        if (!success && percent <= 0) percent = 100;
        fillStartedMs = now;
        mode = success ? SUCCESS : FAILURE;
        label = "";
        sheenShader = null;
        sheenShaderWidth = -1;
        if (getVisibility() != VISIBLE) setVisibility(VISIBLE);
        invalidate();
        long hold = success ? SUCCESS_HOLD_MS : FAILURE_HOLD_MS;
        // With motion off there is no fill transition or fade to wait for, so the rail is hidden
        // after the hold alone.
        if (animationsEnabled) {
            postDelayed(fadeOutTask, hold + FILL_MS);
        } else {
            postDelayed(finishTerminalTask, hold);
        }
    }

    public void hide() {
        hideNow();
    }

    public boolean finishing() {
        return mode == SUCCESS || mode == FAILURE;
    }

    private void finishTerminal() {
        // Does nothing unless the rail is still terminal, so a callback that outlived a newer task
        // leaves that task on screen.
        if (mode != SUCCESS && mode != FAILURE) return;
        hideNow();
    }

    private void fadeOut() {
        if (mode != SUCCESS && mode != FAILURE) return;
        // The fade ends in finishTerminal, which resets state only after alpha reaches 0.
        animate().alpha(0f).setDuration(FADE_MS).withEndAction(this::finishTerminal).start();
    }

    /**
     * Cancels every pending removal and restores alpha first, so a hidden view comes back opaque
     * on the next setTask.
     */
    private void hideNow() {
        animate().cancel();
        removeCallbacks(fadeOutTask);
        removeCallbacks(finishTerminalTask);
        setAlpha(1f);
        mode = IDLE;
        percent = -1;
        fromPercent = 0;
        label = "";
        sheenShader = null;
        sheenShaderWidth = -1;
        if (getVisibility() != GONE) setVisibility(GONE);
    }

    public int percent() {
        return percent;
    }

    public boolean indeterminate() {
        return mode == INDETERMINATE;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refreshAnimationSetting();
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // A terminal rail is cleared at once on detach, so a reattached view does not show a
        // finished task; the cached gradient is dropped in every mode.
        if (mode == SUCCESS || mode == FAILURE) hideNow();
        sheenShader = null;
        sheenShaderWidth = -1;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Redrawing here restarts the frame loop, which stops requesting frames while isShown is
        // false.
        if (visibility == VISIBLE) invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // A zero-size view requests no further frame, so drawing resumes only on the next
        // invalidate.
        if (mode == IDLE || width <= 0 || height <= 0) return;

        long now = SystemClock.uptimeMillis();
        // A radius of half the height gives fully rounded ends on the track and the fill.
        float corner = height / 2f;
        paint.setShader(null);
        paint.setAlpha(255);
        paint.setColor(trackColor);
        canvas.drawRoundRect(0f, 0f, width, height, corner, corner, paint);

        if (mode == SUCCESS || mode == FAILURE) {
            float visual = displayedPercent(now);
            float fillWidth = width * visual / 100f;
            // Fills narrower than half a pixel are not drawn.
            if (fillWidth > 0.5f) {
                rect.set(0f, 0f, fillWidth, height);
                paint.setColor(mode == SUCCESS ? goodColor : badColor);
                paint.setAlpha(255);
                canvas.drawRoundRect(rect, corner, corner, paint);
            }
            // Terminal frames are requested only until the fill transition ends; the fade
            // afterwards changes view alpha and needs no redraw.
            if (animationsEnabled && isShown() && now < fillStartedMs + FILL_MS) {
                postInvalidateOnAnimation();
            }
            return;
        }

        if (mode == INDETERMINATE) {
            drawBreathing(canvas, width, height, corner, now);
            if (animationsEnabled && isShown()) postInvalidateOnAnimation();
            return;
        }

        float visual = displayedPercent(now);
        float fillWidth = width * visual / 100f;
        if (fillWidth > 0.5f) {
            rect.set(0f, 0f, fillWidth, height);
            paint.setColor(accentColor);
            paint.setAlpha(255);
            canvas.drawRoundRect(rect, corner, corner, paint);
            if (animationsEnabled && isShown()) {
                drawSheen(canvas, fillWidth, height, corner, now);
            }
        }
        if (animationsEnabled && isShown()) postInvalidateOnAnimation();
    }

    private void drawBreathing(Canvas canvas, int width, int height, float corner, long now) {
        float widthFraction;
        int alpha;
        if (!animationsEnabled) {
            // Reduced motion: a fixed band at a steady mid alpha.
            widthFraction = STATIC_BAND_FRACTION;
            alpha = Math.round(0.55f * 255f);
        } else {
            long elapsed = (now - modeStartedMs) % BREATHE_MS;
            // phase rises and falls 0 to 1 to 0 as a raised cosine every 2000 ms; the band spans
            // 0.26*0.82 ≈ 0.213 to 0.26*1.22 ≈ 0.317 of the width, and alpha runs from 82 to 235.
            float phase = 0.5f - (float) Math.cos(elapsed / (float) BREATHE_MS * Math.PI * 2.0) * 0.5f;
            widthFraction = BREATHE_WIDTH_FRACTION * (0.82f + phase * 0.4f);
            alpha = Math.round((0.32f + phase * 0.6f) * 255f);
        }
        float bandWidth = width * widthFraction;
        float center = width / 2f;
        paint.setShader(null);
        paint.setColor(accentColor);
        paint.setAlpha(alpha);
        // The band is centered and never moves sideways; only its width and alpha change.
        rect.set(center - bandWidth / 2f, 0f, center + bandWidth / 2f, height);
        canvas.drawRoundRect(rect, corner, corner, paint);
        paint.setAlpha(255);
    }

    private void drawSheen(Canvas canvas, float fillWidth, int height, float corner, long now) {
        // The highlight scales with the fill, so a 200 px fill gets a 116 px band; the gradient is
        // rebuilt only when the rounded width changes, as it does during fill transitions.
        float sheenWidth = Math.max(1f, fillWidth * SHEEN_WIDTH_FRACTION);
        int shaderWidth = Math.max(1, Math.round(sheenWidth));
        if (sheenShader == null || sheenShaderWidth != shaderWidth) {
            // Keep the transparent end on the shine's RGB instead of black; interpolation under
            // clamp otherwise cannot invent a pale highlight from the middle of the bar.
            int transparentSheen = sheenColor & 0x00ffffff;
            sheenShader = new LinearGradient(0f, 0f, shaderWidth, 0f,
                    new int[] {transparentSheen, sheenColor, transparentSheen},
                    new float[] {0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
            sheenShaderWidth = shaderWidth;
        }
        // One pass every 2200 ms, timed from modeStartedMs, so x is a position measured in fill
        // widths.
        long elapsed = (now - modeStartedMs) % SHEEN_MS;
        float x = (SHEEN_START_FRACTION
                + (elapsed / (float) SHEEN_MS) * SHEEN_TRAVEL_FRACTION) * fillWidth;
        fillClip.reset();
        fillClip.addRoundRect(0f, 0f, fillWidth, height, corner, corner, Path.Direction.CW);
        canvas.save();
        // Clipping to the rounded fill keeps the sheen off the track, and translating moves the
        // fixed 0..shaderWidth gradient together with the rectangle.
        canvas.clipPath(fillClip);
        canvas.translate(x, 0f);
        paint.setShader(sheenShader);
        paint.setAlpha(255);
        canvas.drawRect(0f, 0f, sheenWidth, height, paint);
        canvas.restore();
        paint.setShader(null);
    }

    private float displayedPercent(long now) {
        if (mode == IDLE || mode == INDETERMINATE || percent < 0) return 0f;
        // With motion off the target shows at once.
        if (!animationsEnabled) return percent;
        float progress = (now - fillStartedMs) / (float) FILL_MS;
        if (progress <= 0f) return fromPercent;
        if (progress >= 1f) return percent;
        // Halfway through, progress 0.5 is eased before scaling, so 20 to 60 lands past the linear
        // 40.
        return fromPercent + (percent - fromPercent) * fillEase.getInterpolation(progress);
    }

    private void announceMilestone(int previous, int next) {
        // Downward or unchanged moves stay silent, and a jump over several milestones speaks once,
        // so 10 to 80 crosses 25 and announces only the 80% text.
        if (previous < 0 || next <= previous) return;
        for (int milestone : MILESTONES) {
            if (previous < milestone && next >= milestone) {
                announceForAccessibility(description(next));
                return;
            }
        }
    }

    private CharSequence description(int value) {
        // The label is joined with a middle dot, for example "Sync · 50%"; an empty label gives
        // just "50%".
        return label.length() == 0 ? value + "%" : label + " · " + value + "%";
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Reporting as ProgressBar lets accessibility services treat the view as a progress
        // control; the value is the drawn percent, so a transition reports intermediate values.
        info.setClassName(ProgressBar.class.getName());
        if (mode == DETERMINATE || mode == SUCCESS || mode == FAILURE) {
            int visible = Math.max(0, Math.min(100, Math.round(displayedPercent(
                    SystemClock.uptimeMillis()))));
            info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(
                    AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_PERCENT, 0f, 100f, visible));
            info.setContentDescription(description(visible));
        } else if (mode == INDETERMINATE) {
            info.setContentDescription(label);
        }
    }

    private void refreshAnimationSetting() {
        try {
            float scale = Settings.Global.getFloat(
                    getContext().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
            // A scale of 0 means animations are off in system settings; if the setting cannot be
            // read, animations stay enabled.
            animationsEnabled = scale > 0f;
        } catch (RuntimeException e) {
            animationsEnabled = true;
        }
    }
}
