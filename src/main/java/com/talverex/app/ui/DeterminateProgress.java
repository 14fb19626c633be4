/*
 * Renders one progress attempt as either a horizontal bar or a drawn ring, with a title row,
 * optional detail text, a cancel button and an end-state icon. Each progress and terminal call
 * first asks the ProgressState held in state to accept the transition, and the first setPercent,
 * setIndeterminate or terminal call moves it out of IDLE. Percent changes flow through
 * renderPercent and animateTo into both the bar and RingView. complete, fail and cancelled show a
 * terminal icon and hide cancelling until reset clears everything for the next attempt.
 */
package com.talverex.app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talverex.app.R;
import com.talverex.app.util.ProgressState;
import com.talverex.app.util.UiText;

import java.util.Locale;

/**
 * Reusable determinate progress surface with a small explicit state machine.
 * Reset starts the next attempt.
 */
final class DeterminateProgress extends LinearLayout {
    /**
     * Duration of each fill animation between two shown percents; a jump from 40 to 75 and one
     * from 0 to 100 both take 200 ms.
     */
    private static final long FILL_MS = 200L;

    /**
     * BAR shows the horizontal bar plus the value text in the title row; RING hides that text and
     * shows the percent inside the drawn circle instead.
     */
    enum Mode { BAR, RING }

    private final ProgressState state = new ProgressState();
    private final Mode mode;
    private final TextView label;
    private final TextView value;
    private final ProgressBar bar;
    private final FrameLayout ringHost;
    private final RingView ring;
    private final TextView ringValue;
    private final TextView detail;
    private final LinearLayout cancelRow;
    private final TextView cancel;
    /**
     * Status icon at the start of the title row, hidden until a terminal call sets its image, tint
     * and description.
     */
    private final ImageView terminal;
    /**
     * Run by requestCancel; reset clears it, so each attempt needs its own setCancelAction call.
     */
    private Runnable cancelAction;
    /**
     * Mirrors the bar's indeterminate flag; while true the percent text stays blank and the
     * accessibility description omits the percent.
     */
    private boolean indeterminate;
    private ValueAnimator fillAnimator;
    /**
     * Percent currently drawn, which can trail state.percent() while fillAnimator runs; the next
     * animation starts from here.
     */
    private int shownPercent;

    DeterminateProgress(Context c) { this(c, Mode.BAR); }

    DeterminateProgress(Context c, Mode requested) {
        super(c);
        // A null mode falls back to BAR.
        mode = requested == null ? Mode.BAR : requested;
        setOrientation(VERTICAL);
        LinearLayout row = new LinearLayout(c);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        terminal = new ImageView(c);
        terminal.setVisibility(GONE);
        // The icon is skipped by accessibility services; outcomes reach them through the
        // live-region label and announce.
        terminal.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(terminal, new LayoutParams(dp(20), dp(20)));
        label = new TextView(c);
        label.setTextSize(14);
        label.setTypeface(label.getTypeface(), android.graphics.Typeface.BOLD);
        label.setIncludeFontPadding(false);
        label.setTextColor(c.getColor(R.color.shell_text));
        // A polite live region lets accessibility services read label changes without interrupting
        // current speech.
        label.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        lp.leftMargin = dp(6);
        row.addView(label, lp);
        value = new TextView(c);
        value.setTextSize(13);
        value.setIncludeFontPadding(false);
        value.setGravity(Gravity.END);
        value.setTextColor(c.getColor(R.color.shell_text_secondary));
        value.setTypeface(android.graphics.Typeface.MONOSPACE);
        row.addView(value);
        if (mode == Mode.RING) value.setVisibility(GONE);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        bar = new ProgressBar(c, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setProgressTintList(ColorStateList.valueOf(c.getColor(R.color.shell_accent)));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(c.getColor(R.color.shell_raised)));
        LayoutParams barLp = new LayoutParams(LayoutParams.MATCH_PARENT, dp(6));
        barLp.topMargin = dp(10);
        bar.setLayoutParams(barLp);
        // Only the view for the chosen mode joins the layout; the other stays a detached field, so
        // shared code can keep updating both bar and ring without branching on mode.
        if (mode == Mode.BAR) addView(bar); else bar.setVisibility(GONE);

        ringHost = new FrameLayout(c);
        ring = new RingView(c);
        ringHost.addView(ring, new FrameLayout.LayoutParams(dp(56), dp(56)));
        ringValue = new TextView(c);
        ringValue.setTextSize(12);
        ringValue.setTypeface(android.graphics.Typeface.MONOSPACE);
        ringValue.setIncludeFontPadding(false);
        ringValue.setTextColor(c.getColor(R.color.shell_text));
        ringValue.setGravity(Gravity.CENTER);
        ringHost.addView(ringValue, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ringHost.setVisibility(mode == Mode.RING ? VISIBLE : GONE);
        if (mode == Mode.RING) {
            LayoutParams ringLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ringLp.topMargin = dp(10);
            ringLp.gravity = Gravity.CENTER_HORIZONTAL;
            addView(ringHost, ringLp);
        }

        detail = new TextView(c);
        detail.setTextSize(12.5f);
        detail.setIncludeFontPadding(false);
        detail.setLineSpacing(dp(2), 1f);
        detail.setTextColor(c.getColor(R.color.shell_text_secondary));
        detail.setVisibility(GONE);
        LayoutParams detailLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        detailLp.topMargin = dp(6);
        addView(detail, detailLp);

        cancelRow = new LinearLayout(c);
        cancelRow.setOrientation(HORIZONTAL);
        cancelRow.setGravity(Gravity.END);
        cancel = new TextView(c);
        cancel.setTextSize(13);
        cancel.setTypeface(cancel.getTypeface(), android.graphics.Typeface.BOLD);
        cancel.setIncludeFontPadding(false);
        cancel.setTextColor(c.getColor(R.color.shell_accent));
        cancel.setBackgroundResource(R.drawable.bg_action_plain);
        cancel.setGravity(Gravity.CENTER);
        cancel.setMinHeight(dp(40));
        cancel.setPadding(dp(10), 0, dp(10), 0);
        // Clicks go through requestCancel so the state can gate repeated taps.
        cancel.setOnClickListener(v -> requestCancel());
        cancelRow.addView(cancel);
        LayoutParams cancelLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        cancelLp.topMargin = dp(4);
        cancelRow.setVisibility(GONE);
        addView(cancelRow, cancelLp);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    Mode mode() { return mode; }

    ProgressState.Phase phase() { return state.phase(); }

    int percent() { return state.percent(); }

    boolean running() { return state.running(); }

    void setLabel(CharSequence text) { label.setText(text == null ? "" : text); }

    void setDetail(CharSequence text) {
        CharSequence safe = text == null ? "" : text;
        detail.setText(safe);
        detail.setVisibility(safe.length() == 0 ? GONE : VISIBLE);
    }

    void setPercent(int requested) {
        // The && means start() is tried only from IDLE, so the first report of an attempt starts
        // it and later reports skip this.
        boolean started = state.phase() == ProgressState.Phase.IDLE && state.start();
        // If the state is not running, for example after a terminal call, the report is dropped
        // without touching any view.
        if (!state.running()) return;
        // A cancel action set before the attempt started was kept hidden by showCancel; it is
        // revealed now.
        if (started && cancelAction != null) showCancel();
        if (indeterminate) { indeterminate = false; bar.setIndeterminate(false); updateIndeterminateVisibility(); }
        // Rendering is forced on the starting call even if report() returns false, so the first
        // value, even an unchanged 0, replaces the blank text.
        if (state.report(requested) || started) renderPercent();
    }

    void setIndeterminate() {
        // Starts an idle attempt the same way setPercent does, revealing a pending cancel action.
        if (state.phase() == ProgressState.Phase.IDLE && state.start() && cancelAction != null) showCancel();
        // Repeated calls while already indeterminate are no-ops.
        if (!state.running() || indeterminate) return;
        indeterminate = true;
        bar.setIndeterminate(true);
        updateIndeterminateVisibility();
    }

    void setCancelAction(CharSequence text, Runnable action) {
        cancelAction = action;
        cancel.setText(text == null ? UiText.text("取消") : text);
        // showCancel makes the row visible only while running, so calling this before the first
        // progress call defers the button until the attempt starts.
        showCancel();
    }

    void complete(CharSequence finalText) {
        // Starting from IDLE first lets a job that never reported progress still end in the
        // completed state.
        if (state.phase() == ProgressState.Phase.IDLE) state.start();
        if (!state.complete()) return;
        if (finalText != null) label.setText(finalText);
        stopAnimations();
        indeterminate = false;
        bar.setIndeterminate(false);
        // The bar and ring fill to 100 even on a direct completion, but renderValues leaves the
        // percent text blank because the phase is no longer RUNNING.
        animateTo(100);
        terminal.setImageResource(R.drawable.ic_onb_check);
        terminal.setImageTintList(ColorStateList.valueOf(getContext().getColor(R.color.shell_good)));
        terminal.setVisibility(VISIBLE);
        terminal.setContentDescription(UiText.text("已完成"));
        cancelRow.setVisibility(GONE);
        updateIndeterminateVisibility();
        announce(finalText);
    }

    void fail(CharSequence finalText) {
        if (state.phase() == ProgressState.Phase.IDLE) state.start();
        // Unlike complete, no fill runs here, so the bar and ring keep the last shown percent and
        // RingView draws that arc in the failure color.
        if (!state.fail()) return;
        if (finalText != null) label.setText(finalText);
        stopAnimations();
        indeterminate = false;
        bar.setIndeterminate(false);
        terminal.setImageResource(R.drawable.ic_onb_alert);
        terminal.setImageTintList(ColorStateList.valueOf(getContext().getColor(R.color.shell_bad)));
        terminal.setVisibility(VISIBLE);
        terminal.setContentDescription(UiText.text("失败"));
        cancelRow.setVisibility(GONE);
        updateIndeterminateVisibility();
        announce(finalText);
    }

    void cancelled(CharSequence finalText) {
        if (state.phase() == ProgressState.Phase.IDLE) state.start();
        // Same sequence as fail but with a muted tint; the bar also stays at its last shown
        // percent.
        if (!state.cancelled()) return;
        if (finalText != null) label.setText(finalText);
        stopAnimations();
        indeterminate = false;
        bar.setIndeterminate(false);
        terminal.setImageResource(R.drawable.ic_onb_alert);
        terminal.setImageTintList(ColorStateList.valueOf(getContext().getColor(R.color.shell_text_muted)));
        terminal.setVisibility(VISIBLE);
        terminal.setContentDescription(UiText.text("已取消"));
        cancelRow.setVisibility(GONE);
        updateIndeterminateVisibility();
        announce(finalText);
    }

    /**
     * Returns every view to its constructed look and clears the cancel action for the next
     * attempt. The animator is stopped first so a late frame cannot rewrite the zeroed values.
     */
    void reset() {
        stopAnimations();
        state.reset();
        indeterminate = false;
        bar.setIndeterminate(false);
        bar.setProgress(0);
        ring.setProgress(0);
        shownPercent = 0;
        value.setText("");
        ringValue.setText("");
        value.setVisibility(mode == Mode.BAR ? VISIBLE : GONE);
        ringValue.setVisibility(mode == Mode.RING ? VISIBLE : GONE);
        label.setText("");
        setDetail("");
        terminal.setVisibility(GONE);
        cancelRow.setVisibility(GONE);
        cancel.setEnabled(true);
        cancel.setStateDescription(null);
        cancelAction = null;
    }

    @Override protected void onDetachedFromWindow() {
        // Cancelling the animator here keeps its update listener from driving views that are no
        // longer attached.
        stopAnimations();
        super.onDetachedFromWindow();
    }

    private void requestCancel() {
        // A refused request leaves the button untouched, which also keeps repeated taps from
        // rerunning the action.
        if (!state.requestCancel()) return;
        // The button stays disabled until reset; showCancel also keeps it disabled once a cancel
        // has been requested.
        cancel.setEnabled(false);
        cancel.setText(UiText.choose("正在取消…", "Cancelling…"));
        cancel.setStateDescription(UiText.choose("等待当前作业收尾", "Waiting for the task to stop"));
        // The action runs only after the button already shows its cancelling text.
        Runnable action = cancelAction;
        if (action != null) action.run();
    }

    boolean cancelVisible() { return cancelRow.getVisibility() == VISIBLE; }

    boolean terminalVisible() { return terminal.getVisibility() == VISIBLE; }

    CharSequence valueText() { return (mode == Mode.BAR ? value : ringValue).getText(); }

    CharSequence cancelText() { return cancel.getText(); }

    private void renderPercent() {
        int target = state.percent();
        // With animations off the target is drawn at once; otherwise animateTo interpolates from
        // shownPercent.
        if (!UiMotion.animationsEnabled(getContext())) {
            shownPercent = target;
            bar.setProgress(shownPercent);
            ring.setProgress(shownPercent);
            renderValues(shownPercent);
            return;
        }
        animateTo(target);
    }

    private void animateTo(int target) {
        // Cancelling an older animator stops its listener from writing; the new fill starts from
        // whatever percent it last reached.
        stopAnimations();
        if (!UiMotion.animationsEnabled(getContext()) || target == shownPercent) {
            shownPercent = target;
            bar.setProgress(shownPercent);
            ring.setProgress(shownPercent);
            renderValues(shownPercent);
            return;
        }
        // For example shownPercent 40 and target 75 yield integer frames from 40 to 75 over
        // FILL_MS, each pushed to the bar, the ring and the percent text.
        fillAnimator = ValueAnimator.ofInt(shownPercent, target);
        fillAnimator.setDuration(FILL_MS);
        fillAnimator.setInterpolator(UiMotion.standard());
        fillAnimator.addUpdateListener(animation -> {
            shownPercent = (Integer) animation.getAnimatedValue();
            bar.setProgress(shownPercent);
            ring.setProgress(shownPercent);
            renderValues(shownPercent);
        });
        fillAnimator.start();
    }

    private void showCancel() {
        // Enabled only while running with no cancel already requested, and visible only while
        // running.
        cancel.setEnabled(state.running() && !state.cancelRequested());
        cancelRow.setVisibility(state.running() ? VISIBLE : GONE);
    }

    private void stopAnimations() {
        if (fillAnimator != null) {
            fillAnimator.cancel();
            fillAnimator = null;
        }
    }

    private void renderValues(int shown) {
        // The text is blank outside RUNNING or while indeterminate, which is why terminal states
        // show no percent.
        if (state.phase() != ProgressState.Phase.RUNNING || indeterminate) {
            value.setText("");
            ringValue.setText("");
            return;
        }
        // Clamped to 0..100 and formatted with Locale.ROOT so digits stay ASCII; 130 shows as 100%
        // and -5 as 0%.
        String text = String.format(Locale.ROOT, "%d%%", Math.max(0, Math.min(100, shown)));
        value.setText(text);
        ringValue.setText(text);
    }

    private void updateIndeterminateVisibility() {
        // A value text shows only for a running, determinate attempt, and only the one matching
        // the mode.
        boolean running = state.running() && !indeterminate;
        value.setVisibility(running && mode == Mode.BAR ? VISIBLE : GONE);
        ringValue.setVisibility(running && mode == Mode.RING ? VISIBLE : GONE);
        if (indeterminate) {
            value.setText("");
            ringValue.setText("");
        }
    }

    private void announce(CharSequence finalText) {
        // Announcing needs non-empty text and an attached view.
        if (finalText != null && finalText.length() != 0 && isAttachedToWindow()) {
            announceForAccessibility(finalText);
        }
    }

    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // While running, a label of Syncing at 42 percent gives Syncing 42%; while indeterminate
        // the description is the label alone.
        if (state.running()) info.setContentDescription(label.getText() + (indeterminate
            ? "" : " " + String.format(Locale.ROOT, "%d%%", Math.max(0, state.percent()))));
    }

    /**
     * Converts dp to pixels rounding to nearest; at density 2.75, dp(6) is 16.5 and rounds to 17.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    /**
     * A non-static inner class, so onDraw can read the outer state to pick its colors.
     */
    private final class RingView extends android.view.View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private int progress;

        RingView(Context c) {
            super(c);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(dp(4));
        }

        void setProgress(int p) {
            // Clamped to 0..100 before the redraw.
            progress = Math.max(0, Math.min(100, p));
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            // Insetting by the full stroke width keeps the rounded stroke inside the view bounds.
            float inset = paint.getStrokeWidth();
            rect.set(inset, inset, getWidth() - inset, getHeight() - inset);
            boolean complete = state.phase() == ProgressState.Phase.COMPLETED;
            paint.setColor(getContext().getColor(complete ? R.color.shell_good : R.color.shell_raised));
            // Full track circle, drawn in the success color once completed.
            canvas.drawArc(rect, -90f, 360f, false, paint);
            paint.setColor(getContext().getColor(state.phase() == ProgressState.Phase.FAILED
                    ? R.color.shell_bad : (complete ? R.color.shell_good : R.color.shell_accent)));
            // The sweep starts at the top (-90 degrees) and runs clockwise; progress 25 sweeps 90
            // degrees.
            canvas.drawArc(rect, -90f, 360f * progress / 100f, false, paint);
        }
    }
}
