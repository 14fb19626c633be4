/*
 * Shows a deployment's state as a compact, tappable capsule: a colored dot, a bold label, an
 * optional secondary text, a step counter and a chevron, in one row inside a frame. Callers push a
 * DeployStages.View through render. If the view is not visible, render hides the capsule.
 * Otherwise it picks the background, dot, colors, texts and content description from the view's
 * phase, and fades the capsule in when it first appears. While the phase is RUNNING the dot's
 * alpha pulses; render and attach start the pulse, and hiding, any other phase or detach stop it.
 */
package com.talverex.app.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talverex.app.R;
import com.talverex.app.util.DeployStages;
import com.talverex.app.util.UiText;

import java.util.Locale;

final class DeployCapsule extends FrameLayout {
    private final OnboardingKit kit;
    private final LinearLayout body;
    private final View dot;
    private final TextView label;
    private final TextView sub;
    private final TextView counter;
    private final ImageView chevron;
    /**
     * Starts as the idle view, so the click listener and onAttachedToWindow have a non-null view
     * to check before the first render.
     */
    private DeployStages.View view = DeployStages.idle();
    private Runnable open;
    /**
     * Non-null exactly while an animator drives the dot's alpha; startPulse checks it so it never
     * stacks a second animator.
     */
    private ObjectAnimator pulse;
    /**
     * Share of the display width the capsule may use. With the default 0.62 on a 1080 px display,
     * the cap is round(669.6) = 670 px.
     */
    private float maxWidthFraction = 0.62f;

    DeployCapsule(Context context) {
        super(context);
        kit = new OnboardingKit(context);
        setClickable(true);
        setFocusable(true);
        setMinimumHeight(kit.dp(34));
        body = kit.row();
        body.setPadding(kit.dp(11), 0, kit.dp(10), 0);
        body.setMinimumHeight(kit.dp(34));
        dot = new View(context);
        dot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        body.addView(dot, new LinearLayout.LayoutParams(kit.dp(8), kit.dp(8)));
        label = kit.bold("", 12.5f, R.color.shell_text);
        label.setSingleLine(true);
        body.addView(label, gap(7));
        sub = kit.text("", 12.5f, R.color.shell_text_secondary);
        sub.setSingleLine(true);
        sub.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 gives the secondary text only the space left by the fixed-size
        // children, so its end ellipsis absorbs any overflow instead of the counter or chevron.
        LinearLayout.LayoutParams subParams = gap(5);
        subParams.width = 0;
        subParams.weight = 1;
        body.addView(sub, subParams);
        counter = kit.bold("", 11, R.color.shell_text_muted);
        // Monospace digits keep the counter's width steady as the step number changes.
        counter.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        counter.setSingleLine(true);
        body.addView(counter, gap(6));
        chevron = kit.icon(R.drawable.ic_ui2_chevron, R.color.shell_text_muted, 14);
        LinearLayout.LayoutParams chevronParams = new LinearLayout.LayoutParams(kit.dp(14), kit.dp(14));
        chevronParams.leftMargin = kit.dp(5);
        body.addView(chevron, chevronParams);
        // All children are hidden from accessibility, so services read only the single description
        // that render sets on the capsule.
        for (int index = 0; index < body.getChildCount(); index++) {
            body.getChildAt(index).setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        addView(body, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        // The lambda parameter shadows the field, hence this.view; a tap while the view is not
        // visible does nothing.
        setOnClickListener(view -> {
            if (open != null && this.view.visible()) open.run();
        });
        // Stays hidden until the first visible render; that change of visibility is what triggers
        // the reveal animation.
        setVisibility(GONE);
    }

    private LinearLayout.LayoutParams gap(int left) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = kit.dp(left);
        return params;
    }

    void setOnOpen(Runnable open) {
        this.open = open;
    }

    void setMaxWidthFraction(float fraction) {
        // Clamped to [0.2, 1], so 1.5 becomes 1 and 0.1 becomes 0.2; requestLayout makes onMeasure
        // apply the new cap.
        maxWidthFraction = Math.max(0.2f, Math.min(1f, fraction));
        requestLayout();
    }

    DeployStages.View view() {
        return view;
    }

    void render(DeployStages.View nextView) {
        // A null view is treated as idle, so render(null) hides the capsule.
        view = nextView != null ? nextView : DeployStages.idle();
        if (!view.visible()) {
            // Stops the infinite pulse before hiding, so no animator keeps running on a gone view.
            stopPulse();
            setVisibility(GONE);
            return;
        }
        DeployStages.Phase phase = view.phase;
        int ink = ink(phase);
        int labelColor = ink;
        setBackgroundResource(capsuleBackground(phase));
        dot.setBackgroundResource(dotBackground(phase));
        String text = view.label();
        String sub = subText(view);
        // Screens narrower than 370 dp drop the secondary text entirely, leaving room for the
        // label and counter.
        boolean phoneWidth = getResources().getConfiguration().screenWidthDp < 370;
        UiMotion.crossFadeText(label, text);
        label.setTextColor(getContext().getColor(labelColor));
        UiMotion.crossFadeText(this.sub, sub.isEmpty() ? "" : "\u00b7 " + sub);
        this.sub.setVisibility(sub.isEmpty() || phoneWidth ? GONE : VISIBLE);
        String count = counterText(view);
        UiMotion.crossFadeTimerText(counter, count);
        counter.setVisibility(count.isEmpty() ? GONE : VISIBLE);
        // The chevron stays muted while running and takes the phase color otherwise.
        chevron.setImageTintList(ColorStateList.valueOf(getContext().getColor(
                phase == DeployStages.Phase.RUNNING ? R.color.shell_text_muted : ink)));
        setContentDescription(description(view));
        // Read before setVisibility, so the reveal runs only on a hidden-to-visible change and not
        // on every update.
        boolean appearing = getVisibility() != VISIBLE;
        setVisibility(VISIBLE);
        if (appearing) {
            UiMotion.reveal(this);
        }
        if (phase == DeployStages.Phase.RUNNING) {
            startPulse();
        } else {
            stopPulse();
        }
    }

    /**
     * The secondary text is empty for any phase not listed, and an empty value hides the text view
     * in render.
     */
    static String subText(DeployStages.View view) {
        return switch (view.phase) {
            case RUNNING -> view.sub();
            case FAILED, UNREADY, PENDING -> UiText.choose("点此查看", "View details");
            default -> "";
        };
    }

    /**
     * Turns the zero-based index into a one-based count: current 2 with total 5 gives "3/5". A
     * negative index or any phase other than RUNNING gives "", which hides the counter.
     */
    static String counterText(DeployStages.View view) {
        if (view.phase != DeployStages.Phase.RUNNING || view.current < 0) return "";
        return (view.current + 1) + "/" + view.total();
    }

    /**
     * Only a running view adds its secondary text. With the English template, title "Runtime",
     * label "Deploying" and sub "pulling" give "Runtime: Deploying, pulling. Tap for details".
     */
    static String description(DeployStages.View view) {
        String sub = view.phase == DeployStages.Phase.RUNNING ? view.sub() : "";
        if (sub.isEmpty()) {
            return String.format(Locale.ROOT,
                    UiText.choose("%1$s：%2$s，点按查看详情", "%1$s: %2$s. Tap for details"),
                    view.title(), view.label());
        }
        return String.format(Locale.ROOT,
                UiText.choose("%1$s：%2$s，%3$s，点按查看详情", "%1$s: %2$s, %3$s. Tap for details"),
                view.title(), view.label(), sub);
    }

    /**
     * FAILED and PENDING share the bad color. Unlisted phases, including RUNNING, fall back to the
     * normal text color; the two background helpers below follow the same phase grouping.
     */
    static int ink(DeployStages.Phase phase) {
        return switch (phase) {
            case FAILED, PENDING -> R.color.shell_bad;
            case UNREADY -> R.color.shell_warn;
            case SUCCEEDED -> R.color.shell_good;
            default -> R.color.shell_text;
        };
    }

    static int capsuleBackground(DeployStages.Phase phase) {
        return switch (phase) {
            case FAILED, PENDING -> R.drawable.bg_onb_capsule_bad;
            case UNREADY -> R.drawable.bg_onb_capsule_warn;
            case SUCCEEDED -> R.drawable.bg_onb_capsule_done;
            default -> R.drawable.bg_onb_capsule_run;
        };
    }

    static int dotBackground(DeployStages.Phase phase) {
        return switch (phase) {
            case FAILED, PENDING -> R.drawable.bg_onb_dot_bad;
            case UNREADY -> R.drawable.bg_onb_dot_warn;
            case SUCCEEDED -> R.drawable.bg_onb_dot_done;
            default -> R.drawable.bg_onb_dot_run;
        };
    }

    private void startPulse() {
        // Skips if a pulse already exists, if the view is detached or if animations are disabled;
        // onAttachedToWindow retries the detached case later.
        if (pulse != null || !isAttachedToWindow() || !UiMotion.animationsEnabled(getContext())) return;
        // The alpha goes 1 → 0.35 → 1 over 1.6 s and ends where it starts, so the endless repeats
        // join without a jump.
        pulse = ObjectAnimator.ofFloat(dot, View.ALPHA, 1f, 0.35f, 1f);
        pulse.setDuration(1_600);
        pulse.setRepeatCount(ObjectAnimator.INFINITE);
        pulse.setInterpolator(new AccelerateDecelerateInterpolator());
        pulse.start();
    }

    private void stopPulse() {
        if (pulse != null) pulse.cancel();
        pulse = null;
        // Cancel leaves the dot at whatever alpha it had reached, so full opacity is restored
        // explicitly.
        dot.setAlpha(1f);
    }

    boolean pulsing() {
        return pulse != null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching stopped the pulse, so it is restarted here if the capsule is still visible and
        // running.
        if (view.phase == DeployStages.Phase.RUNNING && getVisibility() == VISIBLE) startPulse();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the infinite animator before the view leaves the window.
        stopPulse();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // An unspecified width, or any limit wider than the cap, becomes AT_MOST cap. With the
        // default fraction on a 1080 px display, an exact 900 px spec becomes at most 670 px;
        // narrower specs pass through unchanged.
        int cap = Math.round(getResources().getDisplayMetrics().widthPixels * maxWidthFraction);
        if (MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED || MeasureSpec.getSize(widthSpec) > cap) {
            widthSpec = MeasureSpec.makeMeasureSpec(cap, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthSpec, heightSpec);
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        // Accessibility services announce the capsule as a button.
        return Button.class.getName();
    }

    /**
     * Scales sp to pixels with the current display metrics, which include the user's font scale.
     */
    static float spToPx(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics());
    }
}
