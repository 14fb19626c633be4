/*
 * Runs onboarding entry animations: content children fade and slide in with staggered delays, the
 * footer rises, progress segments scale out sideways, and single views pop with an overshoot.
 * Delays, durations and slide direction come from OnboardingMotionPlan. Kind NONE skips the
 * animation in content, footer, segments and pop. Enter and pop cancel any running animation and
 * reset the start values first, so repeated calls restart from the same pose.
 */
package com.talverex.app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;

import com.talverex.app.util.OnboardingMotionPlan;

final class OnboardingMotion {

    private OnboardingMotion() {
    }

    static void content(ViewGroup parent, OnboardingMotionPlan.Kind direction) {
        if (parent == null || direction == OnboardingMotionPlan.Kind.NONE) {
            return;
        }
        float density = parent.getResources().getDisplayMetrics().density;
        // The offset is 20dp times the plan's sign for this direction and layout direction. With a
        // sign of -1 and density 2.0, children start 40 px to the left.
        float horizontal = 20f * OnboardingMotionPlan.slideSign(
                direction, parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                * density;
        // INTRO content rises from 14dp below its place, and other directions from only 4dp.
        float vertical = (direction == OnboardingMotionPlan.Kind.INTRO ? 14f : 4f)
                * density;
        long duration = OnboardingMotionPlan.duration(direction);
        for (int index = 0; index < parent.getChildCount(); index++) {
            View child = parent.getChildAt(index);
            // Hidden children are skipped but still advance the index, so each visible child's
            // delay keeps its position in the parent.
            if (child != null && child.getVisibility() == View.VISIBLE) {
                enter(child, horizontal, vertical,
                        OnboardingMotionPlan.delay(direction, index), duration);
            }
        }
    }

    /** 底部区域的入场动画，只做纵向位移。 */
    static void footer(View view, OnboardingMotionPlan.Kind direction) {
        if (view == null || direction == OnboardingMotionPlan.Kind.NONE) {
            return;
        }
        float density = view.getResources().getDisplayMetrics().density;
        // The footer only rises 10dp, with a 110 ms delay on INTRO and no delay otherwise.
        enter(view, 0f, 10f * density,
                direction == OnboardingMotionPlan.Kind.INTRO ? 110L : 0L,
                OnboardingMotionPlan.duration(direction));
    }

    // 进度段按横向缩放展开；RTL 布局下以右边缘为轴心。
    static void segments(ViewGroup dots, OnboardingMotionPlan.Kind direction,
            int previous, int current) {
        if (dots == null || direction == OnboardingMotionPlan.Kind.NONE) {
            return;
        }
        int[] range = OnboardingMotionPlan.filledSegments(direction, previous, current);
        final boolean rtl = dots.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        // The start is clamped to 0 and the end to the child count, so an out-of-range result is
        // clipped. The delay index is still measured from range[0].
        for (int selected = Math.max(0, range[0]);
             selected <= range[1] && selected < dots.getChildCount(); selected++) {
            View dot = dots.getChildAt(selected);
            int delayIndex = selected - range[0];
            final boolean finalRtl = rtl;
            // A dot's width can be 0 before layout, so the pivot is set again on its first layout
            // change, and the listener then removes itself.
            dot.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right,
                        int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    view.removeOnLayoutChangeListener(this);
                    view.setPivotX(finalRtl ? view.getWidth() : 0f);
                }
            });
            dot.setPivotX(rtl ? dot.getWidth() : 0f);
            dot.setScaleX(0f);
            dot.animate()
                    .scaleX(1f)
                    .setStartDelay(delayIndex * 70L)
                    .setDuration(320L)
                    .setInterpolator(UiMotion.standard())
                    .start();
        }
    }

    // INTRO 时延迟更久再弹出，其余方向延迟较短。
    static void pop(View view, OnboardingMotionPlan.Kind direction) {
        if (direction == OnboardingMotionPlan.Kind.NONE) {
            return;
        }
        pop(view, direction == OnboardingMotionPlan.Kind.INTRO ? 120L : 60L);
    }

    /** 仅在系统动画开启时立即弹出。 */
    static void popIfEnabled(View view) {
        if (view != null && UiMotion.animationsEnabled(view.getContext())) {
            pop(view, 0L);
        }
    }

    /**
     * Scales from 60% to full size over 260 ms. The overshoot interpolator briefly grows it past
     * 100% before it settles.
     */
    private static void pop(View view, long delay) {
        if (view == null) {
            return;
        }
        view.animate().cancel();
        view.setScaleX(0.6f);
        view.setScaleY(0.6f);
        view.animate()
                .scaleX(1f)
                .scaleY(1f)
                .setStartDelay(delay)
                .setDuration(260L)
                .setInterpolator(new OvershootInterpolator(2.2f))
                .start();
    }

    private static void enter(View view, float translationX, float translationY,
            long delay, long duration) {
        view.animate().cancel();
        view.setAlpha(0f);
        view.setTranslationX(translationX);
        view.setTranslationY(translationY);
        view.animate()
                .alpha(1f)
                .translationX(0f)
                .translationY(0f)
                .setStartDelay(delay)
                .setDuration(duration)
                .setInterpolator(UiMotion.standard())
                .withEndAction(() -> {
                    view.setAlpha(1f);
                    view.setTranslationX(0f);
                    view.setTranslationY(0f);
                })
                .start();
    }
}
