/*
 * Draws a row of equal rounded segments, one per deploy step, and fills each one by a fraction and
 * color that a motion tracker reports over time. The constructor works out for each step whether
 * it is filled, its color from the overall phase, and whether it is running, then hands the flags
 * and colors to the tracker under a key. onDraw asks the tracker for each segment's current
 * fraction and color, clips the fill to that fraction, and lays a moving light band over fully
 * filled running steps. New frames are requested only while something moves and the window is
 * shown.
 */
package com.talverex.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.talverex.app.R;
import com.talverex.app.util.DeployStages;
import com.talverex.app.util.StageSegmentMotion;

/**
 * 按 {@link DeployStages.View} 的步骤序列画一排段：每段先画轨道色，再按
 * {@link StageSegmentMotion.Tracker} 给出的填充比例与颜色着色；进行中的段在填满后
 * 掠过一道亮带。
 */
final class StageSegmentBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final StageSegmentMotion.Tracker tracker;
    private final boolean[] shimmer;
    /**
     * Read once at construction; with motion off, onDraw draws the end state and never keeps
     * requesting frames.
     */
    private final boolean animate;
    private final int track;
    private final int heightPx;
    private final float gapPx;
    private final float radiusPx;
    private boolean windowVisible = true;

    StageSegmentBar(Context context, StageSegmentMotion.Tracker tracker,
                    DeployStages.View stageView, float density) {
        super(context);
        this.tracker = tracker;
        animate = UiMotion.animationsEnabled(context);
        track = ContextCompat.getColor(context, R.color.shell_raised);
        heightPx = Math.round(6f * density);
        gapPx = 3f * density;
        radiusPx = gapPx;
        int count = stageView.total();
        boolean[] filled = new boolean[count];
        int[] colors = new int[count];
        shimmer = new boolean[count];
        for (int i = 0; i < count; i++) {
            DeployStages.Step step = stageView.steps[i];
            filled[i] = StageSegmentMotion.filled(step);
            colors[i] = ContextCompat.getColor(context,
                    colorRes(stageView, step));
            // 正在进行的步骤才画亮带。
            shimmer[i] = OnboardingKit.running(stageView, i);
        }
        // 槽键由任务 id 与模式组成。
        tracker.update(stageView.taskId + ":" + stageView.mode.name(),
                filled, colors, SystemClock.uptimeMillis());
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    private static int colorRes(DeployStages.View stageView, DeployStages.Step step) {
        // Phase overrides the step: a succeeded run paints every segment good and an unready one
        // paints every segment warn; otherwise only the FAILED step is bad and the rest use the
        // accent.
        switch (stageView.phase) {
            case SUCCEEDED:
                return R.color.shell_good;
            case UNREADY:
                return R.color.shell_warn;
            default:
                return step == DeployStages.Step.FAILED
                        ? R.color.shell_bad : R.color.shell_accent;
        }
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width follows the parent spec, and height asks for 6 dp but yields to an exact or
        // smaller limit from the parent.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(heightPx, heightMeasureSpec));
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = tracker.size();
        if (count == 0) return;
        // 动画关闭时把时间推后 60 秒，直接画出过渡结束后的状态。
        long now = SystemClock.uptimeMillis() + (animate ? 0L : 60000L);
        float height = getHeight();
        float width = getWidth();
        // Segments share the width the gaps leave: at 300 px wide with four segments and 3 px
        // gaps, each is (300 - 9) / 4 = 72.75 px.
        float segmentWidth = (width - gapPx * (count - 1)) / count;
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        boolean runningAny = false;
        boolean effectiveAnimate = animate && windowVisible && isShown();
        for (int i = 0; i < count; i++) {
            // In right-to-left layouts, step 0 takes the rightmost slot.
            int slot = rtl ? count - 1 - i : i;
            float left = slot * (segmentWidth + gapPx);
            rect.set(left, 0f, left + segmentWidth, height);
            paint.setColor(track);
            canvas.drawRoundRect(rect, radiusPx, radiusPx, paint);
            float fraction = tracker.fillFraction(i, now);
            if (fraction <= 0f) continue;
            int fillColor = tracker.displayColor(i, now);
            paint.setColor(fillColor);
            canvas.save();
            // The full rounded shape is clipped rather than drawn narrower, so a partial fill
            // keeps its rounded starting corners and ends in a straight edge; in right-to-left
            // layouts it grows from the right.
            if (rtl) {
                canvas.clipRect(left + segmentWidth * (1f - fraction), 0f,
                        left + segmentWidth, height);
            } else {
                canvas.clipRect(left, 0f, left + segmentWidth * fraction, height);
            }
            canvas.drawRoundRect(rect, radiusPx, radiusPx, paint);
            canvas.restore();
            // The band appears only over a fully filled running step, and only when motion is on
            // and the view is shown.
            if (effectiveAnimate && shimmer[i] && fraction >= 1f) {
                drawShimmer(canvas, left, segmentWidth, height, now, rtl);
                runningAny = true;
            }
        }
        // Frames continue while a band is drawn or the tracker reports a transition in progress,
        // and they stop once the view is detached.
        if (effectiveAnimate && (runningAny || tracker.animating(now)) && isAttachedToWindow()) {
            postInvalidateOnAnimation();
        }
    }

    /** 某槽是否带亮带。 */
    boolean shimmering(int index) {
        return index >= 0 && index < shimmer.length && shimmer[index];
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        windowVisible = visibility == View.VISIBLE;
        invalidate();
    }

    /** 在已填满的段上画一道移动的亮带。 */
    private void drawShimmer(Canvas canvas, float left, float segmentWidth, float height,
                             long now, boolean rtl) {
        float position = StageSegmentMotion.shimmerCenter(now);
        // The band position is mirrored so that it sweeps in reading direction.
        if (rtl) position = 1f - position;
        float center = left + segmentWidth * position;
        // The band spans 45% of the segment; CLAMP keeps the transparent ends of the gradient
        // outside it, and the clip keeps it within this segment.
        float half = segmentWidth * 0.45f / 2f;
        glow.setShader(new LinearGradient(center - half, 0f, center + half, 0f,
                new int[] {0x00FFFFFF, 0x66FFFFFF, 0x00FFFFFF},
                null, Shader.TileMode.CLAMP));
        canvas.save();
        canvas.clipRect(left, 0f, left + segmentWidth, height);
        canvas.drawRoundRect(rect, radiusPx, radiusPx, glow);
        canvas.restore();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Requests a first frame after attaching; onDraw then decides whether to keep going.
        if (animate) postInvalidateOnAnimation();
    }
}
