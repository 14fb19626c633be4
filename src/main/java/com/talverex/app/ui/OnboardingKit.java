/*
 * Builds the onboarding screens' views in code from one Context: density-scaled sizes, a set of
 * text styles, buttons, tone-colored pills and hints, cards, and deploy stage progress views. A
 * kit reads the display density once when it is constructed, and it keeps one segment-motion
 * tracker that every segment bar it creates shares. Tone links the parts: tone() maps deploy
 * phases to tones, and tones map to color and drawable resources. The nested FlowRow and Grid view
 * groups do wrapping and two-column layout. Both skip GONE children and rely on onMeasure running
 * before onLayout.
 */
package com.talverex.app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.talverex.app.R;
import com.talverex.app.util.DeployStages;
import com.talverex.app.util.StageSegmentMotion;
import com.talverex.app.util.UiText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shared building blocks for the onboarding screens: one density source, one typography ladder,
 * one set of button styles, and the card, pill, hint and stage-progress renderers.
 */
final class OnboardingKit {
    /** Semantic tone — the one vocabulary every pill, status icon and hint is derived from. */
    enum Tone { NEUTRAL, ACCENT, GOOD, WARN, BAD }

    final Context context;
    /**
     * Captured once in the constructor, so a kit keeps the density it was created with; the
     * configuration-based checks below read live values instead.
     */
    private final float density;
    /** Motion state shared by the segment bars this kit builds. */
    private final StageSegmentMotion.Tracker segmentMotion = new StageSegmentMotion.Tracker();

    OnboardingKit(Context context) {
        this.context = context;
        density = context.getResources().getDisplayMetrics().density;
    }

    /** dp → px. */
    int dp(float value) {
        // Rounds to the nearest pixel: at density 2.625, dp(3) is 7.875 and becomes 8, and dp(16)
        // is 42.
        return Math.round(value * density);
    }

    /** Wide layouts (600dp and up) place button bars at the content edge instead of
     *  stretching full-width. */
    boolean wide() {
        // Reads the current configuration on every call, so the result follows configuration
        // changes made after the kit was built.
        return context.getResources().getConfiguration().screenWidthDp >= 600;
    }

    /** Short screens (known height of 480dp or less) get the tight ladder. */
    boolean shortScreen() {
        Configuration configuration = context.getResources().getConfiguration();
        // A screenHeightDp of 0 means the height is undefined, so unknown heights are treated as
        // tall rather than short.
        return configuration.screenHeightDp > 0 && configuration.screenHeightDp <= 480;
    }

    int color(int resId) {
        return context.getColor(resId);
    }

    // ---- Semantic tone resolution ----

    static int toneColor(Tone tone) {
        // Returns a color resource id, not a resolved color; callers pass it through color().
        // NEUTRAL and any unlisted tone fall to the muted text color. A null tone throws
        // NullPointerException from the switch.
        switch (tone) {
            case ACCENT:
                return R.color.shell_accent;
            case GOOD:
                return R.color.shell_good;
            case WARN:
                return R.color.shell_warn;
            case BAD:
                return R.color.shell_bad;
            default:
                return R.color.shell_text_muted;
        }
    }

    /** Deploy phase -> tone; a null phase counts as idle. */
    static Tone tone(DeployStages.Phase phase) {
        // Null is replaced with IDLE before the switch, so the switch never sees null. FAILED and
        // PENDING share BAD, and IDLE or any other phase falls to NEUTRAL.
        switch (phase == null ? DeployStages.Phase.IDLE : phase) {
            case SUCCEEDED:
                return Tone.GOOD;
            case RUNNING:
                return Tone.ACCENT;
            case UNREADY:
                return Tone.WARN;
            case FAILED:
            case PENDING:
                return Tone.BAD;
            default:
                return Tone.NEUTRAL;
        }
    }

    // ---- Base containers ----

    LinearLayout column() {
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    LinearLayout row() {
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.HORIZONTAL);
        // Rows center children vertically by default; hint() and stageList() reset this to TOP so
        // icons align with the first text line.
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    // ---- Typography ladder ----

    TextView text(CharSequence value, float sp, int colorRes) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color(colorRes));
        // Font padding is off and a fixed 3dp of extra line spacing is added; heading and lead
        // replace that spacing with their own values.
        view.setIncludeFontPadding(false);
        view.setLineSpacing(dp(3), 1f);
        return view;
    }

    TextView bold(CharSequence value, float sp, int colorRes) {
        TextView view = text(value, sp, colorRes);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /** Accent micro-label above titles. */
    TextView eyebrow(CharSequence value) {
        TextView view = bold(value, 12, R.color.shell_accent);
        view.setLetterSpacing(0.12f);
        return view;
    }

    /** Page heading: one style, two sizes (the wide variant is larger unless the screen is
     *  short). */
    TextView heading(CharSequence value, boolean wideVariant) {
        // Example: a wide layout on a tall screen gets 29sp, a wide layout on a short screen drops
        // back to 24sp, and the narrow variant is always 24sp.
        float sp = wideVariant ? (shortScreen() ? 24f : 29f) : 24f;
        TextView view = bold(value, sp, R.color.shell_text);
        view.setLineSpacing(dp(2), 1f);
        view.setAccessibilityHeading(true);
        return view;
    }

    TextView lead(CharSequence value) {
        TextView view = text(value, 15, R.color.shell_text_secondary);
        view.setLineSpacing(dp(4), 1f);
        return view;
    }

    TextView fine(CharSequence value) {
        return text(value, 12, R.color.shell_text_muted);
    }

    /** Group/card heading inside a step or card: smaller than the page heading, marked as an
     *  accessibility heading. */
    TextView section(CharSequence value) {
        // Uses the same muted color as fine() but bold, with slight letter spacing, so it reads as
        // a label rather than a title.
        TextView view = bold(value, 12.5f, R.color.shell_text_muted);
        view.setLetterSpacing(0.04f);
        view.setAccessibilityHeading(true);
        return view;
    }

    // ---- Layout helpers ----

    static LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    LinearLayout.LayoutParams topMargin(int dp) {
        LinearLayout.LayoutParams params = matchWrap();
        // The argument is in dp and is converted here, so callers pass design units, not pixels.
        params.topMargin = dp(dp);
        return params;
    }

    <T extends View> T add(LinearLayout parent, T child, int topDp) {
        // Always uses match-width, wrap-height params, so the child stretches across the
        // LinearLayout and only its top margin varies.
        parent.addView(child, topMargin(topDp));
        return child;
    }

    // ---- Buttons (one geometry, four styles) ----

    Button primary(CharSequence label, View.OnClickListener listener) {
        Button button = baseButton(label, listener);
        button.setBackgroundResource(R.drawable.bg_btn_primary);
        button.setTextColor(context.getColorStateList(R.color.button_primary_text));
        // Both setMinHeight (TextView) and setMinimumHeight (View) are set because each enforces
        // its own minimum during measure; setting only one would leave the other's default in
        // force.
        int height = dp(shortScreen() ? 44 : 52);
        button.setMinHeight(height);
        button.setMinimumHeight(height);
        return button;
    }

    Button secondary(CharSequence label, View.OnClickListener listener) {
        Button button = baseButton(label, listener);
        button.setBackgroundResource(R.drawable.bg_btn);
        button.setTextColor(context.getColorStateList(R.color.button_text));
        // Secondary is shorter than primary (46 versus 52dp, or 40 versus 44 on short screens), so
        // it ranks visually below the main action.
        int height = dp(shortScreen() ? 40 : 46);
        button.setMinHeight(height);
        button.setMinimumHeight(height);
        return button;
    }

    /** Text-weight action: tertiary escapes ("cancel", ghost toggles). */
    Button ghost(CharSequence label, View.OnClickListener listener) {
        Button button = baseButton(label, listener);
        button.setBackgroundResource(R.drawable.bg_onb_ghost);
        button.setTextColor(context.getColorStateList(R.color.action_text));
        button.setMinHeight(dp(40));
        button.setMinimumHeight(dp(40));
        // Zero vertical padding and 10dp sides keep the ghost button tight around its label.
        button.setPadding(dp(10), 0, dp(10), 0);
        return button;
    }

    /** In-card compact actions: primary or secondary style with compact geometry. */
    Button small(CharSequence label, boolean primary, View.OnClickListener listener) {
        // Builds a full primary or secondary button, then overrides size, height and padding.
        // Because these calls come later, the 38dp minimum replaces the 44 to 52dp set by the
        // style method.
        Button button = primary ? primary(label, listener) : secondary(label, listener);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        button.setMinHeight(dp(38));
        button.setMinimumHeight(dp(38));
        button.setPadding(dp(12), 0, dp(12), 0);
        return button;
    }

    /** AppCompat-tinted base shared by every button style. */
    private Button baseButton(CharSequence label, View.OnClickListener listener) {
        AppCompatButton button = new AppCompatButton(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setIncludeFontPadding(false);
        button.setGravity(Gravity.CENTER);
        // Minimum widths are zeroed so buttons shrink to their label; buttonBar raises the minimum
        // to 168dp on wide screens.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(18), dp(6), dp(18), dp(6));
        // Removes the default press elevation animation from the button.
        button.setStateListAnimator(null);
        // A null listener is allowed and simply leaves the button without a click handler.
        if (listener != null) {
            button.setOnClickListener(listener);
        }
        PressFeedback.attach(button, PressFeedback.Variant.BUTTON);
        return button;
    }

    /** Action bar: stacked full-width on phones, trailing-aligned wrap row (in reverse order)
     *  on wide screens. */
    ViewGroup buttonBar(View... buttons) {
        // Phone path: a vertical stack in argument order. The first added button gets no top
        // margin and later ones get 8dp. Null entries are skipped, and the margin depends on how
        // many children were already added.
        if (!wide()) {
            LinearLayout stack = column();
            for (View button : buttons) {
                if (button != null) {
                    stack.addView(button, topMargin(stack.getChildCount() == 0 ? 0 : 8));
                }
            }
            return stack;
        }
        // Trailing-aligned row: text buttons keep a minimum width.
        FlowRow row = new FlowRow(context, dp(8), dp(8), Gravity.END);
        // Iterates backwards, so the last argument becomes the first child. With end gravity on
        // one LTR line, buttonBar(a, b) lays out as [b, a] with a at the trailing edge.
        for (int i = buttons.length - 1; i >= 0; i--) {
            View button = buttons[i];
            if (button == null) {
                continue;
            }
            if (button instanceof TextView) {
                ((TextView) button).setMinWidth(dp(168));
            }
            row.addView(button, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return row;
    }

    /** Start-aligned wrap row for tool actions; primary decisions go in buttonBar. */
    ViewGroup actionRow(View... buttons) {
        // Keeps argument order with a 6dp gap and start alignment, and skips nulls like buttonBar.
        FlowRow row = new FlowRow(context, dp(6), dp(6), Gravity.START);
        for (View button : buttons) {
            if (button != null) {
                row.addView(button, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        return row;
    }

    // ---- Status vocabulary (ONE component for pills everywhere) ----

    TextView pill(CharSequence value, Tone tone) {
        TextView view = bold(value, 11.5f, toneColor(tone));
        if (tone == Tone.NEUTRAL) {
            view.setTextColor(color(R.color.shell_text_muted));
        }
        view.setBackgroundResource(pillBackground(tone));
        view.setPadding(dp(9), dp(3), dp(9), dp(3));
        // One line with end ellipsis, so a long label is truncated instead of growing the pill's
        // height.
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    static int pillBackground(Tone tone) {
        switch (tone) {
            case ACCENT:
                return R.drawable.bg_onb_pill_accent;
            case GOOD:
                return R.drawable.bg_onb_pill_good;
            case WARN:
                return R.drawable.bg_onb_pill_warn;
            case BAD:
                return R.drawable.bg_onb_pill_bad;
            default:
                return R.drawable.bg_onb_pill_neutral;
        }
    }

    /** Inline tinted notice row (hints/warnings inside cards). */
    LinearLayout hint(CharSequence message, Tone tone) {
        LinearLayout row = row();
        row.setGravity(Gravity.TOP);
        // Only BAD and WARN get their own styles. NEUTRAL, ACCENT and GOOD all share the info
        // background, the accent-tinted info glyph and secondary text color; a GOOD hint therefore
        // looks like an info hint.
        row.setBackgroundResource(tone == Tone.BAD ? R.drawable.bg_onb_hint_bad
                : tone == Tone.WARN ? R.drawable.bg_onb_hint_warn : R.drawable.bg_onb_hint_info);
        row.setPadding(dp(12), dp(10), dp(12), dp(10));
        int colorRes = tone == Tone.BAD ? R.color.shell_bad
                : tone == Tone.WARN ? R.color.shell_warn : R.color.shell_accent;
        ImageView glyph = icon(tone == Tone.BAD || tone == Tone.WARN ? R.drawable.ic_onb_alert
                : R.drawable.ic_onb_info, colorRes, 16);
        // The glyph is a fixed 16dp square, nudged down 1dp to line up with the first text line
        // under TOP gravity.
        LinearLayout.LayoutParams glyphParams = new LinearLayout.LayoutParams(dp(16), dp(16));
        glyphParams.topMargin = dp(1);
        row.addView(glyph, glyphParams);
        TextView body = text(message, 13, tone == Tone.BAD ? R.color.shell_bad
                : tone == Tone.WARN ? R.color.shell_warn : R.color.shell_text_secondary);
        LinearLayout.LayoutParams bodyParams =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        bodyParams.leftMargin = dp(8);
        row.addView(body, bodyParams);
        return row;
    }

    // ---- Icons & cards ----

    /** Monoline glyph, never announced (decorative by default). */
    ImageView icon(int drawableRes, int tintRes, int sizeDp) {
        // Callers size the glyph through the layout params they add it with, as hint() and
        // iconBox() do.
        ImageView view = new ImageView(context);
        view.setImageResource(drawableRes);
        view.setImageTintList(ColorStateList.valueOf(color(tintRes)));
        // Hidden from accessibility, so any meaning must come from nearby text or the parent's
        // content description.
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return view;
    }

    /** Symbol tile: a centered glyph on a tinted square. */
    FrameLayout iconBox(int drawableRes, boolean good, int boxDp, int glyphDp) {
        FrameLayout box = new FrameLayout(context);
        box.setBackgroundResource(good ? R.drawable.bg_onb_icon_good : R.drawable.bg_onb_icon);
        ImageView glyph = icon(drawableRes,
                good ? R.color.shell_good : R.color.shell_accent, glyphDp);
        box.addView(glyph, new FrameLayout.LayoutParams(dp(glyphDp), dp(glyphDp), Gravity.CENTER));
        // The box sets LinearLayout params on itself, so it is meant for a LinearLayout parent;
        // adding it with explicit params replaces these.
        box.setLayoutParams(new LinearLayout.LayoutParams(dp(boxDp), dp(boxDp)));
        box.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return box;
    }

    /** Stepped card: flat surface with generous padding. */
    LinearLayout card() {
        LinearLayout card = column();
        card.setBackgroundResource(R.drawable.bg_onb_perm);
        card.setPadding(dp(16), dp(16), dp(16), dp(16));
        return card;
    }

    LinearLayout cardHeader(CharSequence title, TextView trailing) {
        LinearLayout header = row();
        header.addView(bold(title, 15.5f, R.color.shell_text),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        if (trailing != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = dp(10);
            // The trailing view, often a pill, sits after a 10dp gap and keeps its wrapped width
            // while the weighted title takes the rest.
            header.addView(trailing, params);
        }
        return header;
    }

    /** Error-report panel: one box, one style, copyable. */
    TextView messageBox(CharSequence message, Tone tone) {
        // Any tone other than WARN gets the BAD color and background, so NEUTRAL, ACCENT and GOOD
        // messages still render as errors.
        TextView box = text(message, 13,
                tone == Tone.WARN ? R.color.shell_warn : R.color.shell_bad);
        box.setBackgroundResource(tone == Tone.WARN
                ? R.drawable.bg_onb_hint_warn : R.drawable.bg_onb_hint_bad);
        box.setPadding(dp(12), dp(12), dp(12), dp(12));
        // Selectable text lets the user copy the error report.
        box.setTextIsSelectable(true);
        return box;
    }

    // ---- Stage progress ----

    /** Filled-over-track segment bar for the staged-progress card, described by its
     *  completed/total count. */
    View segmentBar(DeployStages.View stages) {
        // Every bar built by this kit receives the same segmentMotion tracker, so motion state
        // carries across bars that this kit creates.
        View bar = new StageSegmentBar(
                context, segmentMotion, stages, density);
        // Formatted with Locale.ROOT so the counts use plain digits whatever the device locale.
        // The sentence comes from the template returned by UiText.choose.
        bar.setContentDescription(String.format(Locale.ROOT,
                UiText.choose("已完成 %1$d / %2$d 个阶段", "%1$d of %2$d stages completed"),
                stages.completed(), stages.total()));
        return bar;
    }

    /** True when the deploy is running and the stage at index is the current one. */
    static boolean running(DeployStages.View stages, int index) {
        // The bounds check makes an out-of-range index return false instead of throwing. Example:
        // with phase RUNNING and steps[2] == CURRENT, index 2 is true; with the same steps and
        // phase FAILED it is false.
        return stages.phase == DeployStages.Phase.RUNNING
                && index >= 0 && index < stages.steps.length
                && stages.steps[index] == DeployStages.Step.CURRENT;
    }

    // ---- Stage rail: done/current/failed/pending, one row per stage ----

    LinearLayout stageList(DeployStages.View stages) {
        LinearLayout rail = column();
        List<DeployStages.Stage> list = stages.stages;
        // Walks the stage list and reads steps at the same index, so steps must be at least as
        // long as the list or the array access throws.
        for (int index = 0; index < list.size(); index++) {
            DeployStages.Step step = stages.steps[index];
            LinearLayout row = row();
            row.setGravity(Gravity.TOP);
            row.setPadding(0, dp(6), 0, dp(6));

            FrameLayout dot = new FrameLayout(context);
            int bg;
            int glyph;
            switch (step) {
                case DONE:
                    // A finished stage uses the good background only when the whole deploy
                    // succeeded; otherwise it uses the plain done background.
                    bg = stages.phase == DeployStages.Phase.SUCCEEDED
                            ? R.drawable.bg_onb_step_good : R.drawable.bg_onb_step_done;
                    glyph = R.drawable.ic_onb_check;
                    break;
                case CURRENT:
                    bg = R.drawable.bg_onb_step_cur;
                    // A glyph of 0 means no icon is drawn in the dot.
                    glyph = 0;
                    break;
                case FAILED:
                    bg = R.drawable.bg_onb_step_bad;
                    glyph = R.drawable.ic_onb_x;
                    break;
                default:
                    bg = R.drawable.bg_onb_step_todo;
                    glyph = 0;
            }
            // A running stage gets no dot background because the spinner draws its own track in
            // that space.
            if (!running(stages, index)) {
                dot.setBackgroundResource(bg);
            }
            if (running(stages, index)) {
                // Running stage: spinner over a translucent accent track.
                BootSpinnerView spinner = new BootSpinnerView(context);
                int accent = color(R.color.shell_accent);
                // Keeps the accent's RGB and forces alpha to 0x40. For example, an accent of
                // 0xFF3366FF gives a track of 0x403366FF behind the full accent arc.
                spinner.setColors((accent & 0x00FFFFFF) | 0x40000000, accent);
                spinner.setStrokeWidth(dp(2));
                dot.addView(spinner, new FrameLayout.LayoutParams(
                        dp(18), dp(18), Gravity.CENTER));
            } else if (glyph != 0) {
                dot.addView(icon(glyph, R.color.shell_on_accent, 12),
                        new FrameLayout.LayoutParams(dp(12), dp(12), Gravity.CENTER));
            } else if (step == DeployStages.Step.CURRENT) {
                // Current but not running: a static dot.
                View ring = new View(context);
                // Reached when the step is CURRENT but the deploy phase is not RUNNING, for
                // example FAILED or UNREADY; a small static dot stands in for the spinner.
                ring.setBackgroundResource(R.drawable.bg_onb_dot_run);
                dot.addView(ring, new FrameLayout.LayoutParams(dp(6), dp(6), Gravity.CENTER));
            }
            // The dot is 18dp, matching the spinner size, and sits 1dp lower to line up with the
            // label's first line.
            LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dp(18), dp(18));
            dotParams.topMargin = dp(1);
            row.addView(dot, dotParams);

            // Failed stages use the bad color, the current stage uses full text color, done stages
            // use secondary, and the rest use muted. Only current and failed labels are also made
            // bold below.
            int textColor = step == DeployStages.Step.FAILED ? R.color.shell_bad
                    : step == DeployStages.Step.CURRENT ? R.color.shell_text
                    : step == DeployStages.Step.DONE ? R.color.shell_text_secondary
                    : R.color.shell_text_muted;
            TextView label = text(list.get(index).title(), 13, textColor);
            if (step == DeployStages.Step.CURRENT || step == DeployStages.Step.FAILED) {
                label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            }
            LinearLayout.LayoutParams labelParams =
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            labelParams.leftMargin = dp(10);
            row.addView(label, labelParams);
            // The row speaks as one unit, for example a title followed by "Done". The dot and
            // label are hidden below so screen readers do not announce them twice.
            row.setContentDescription(String.format(Locale.ROOT,
                    UiText.choose("%1$s：%2$s", "%1$s: %2$s"),
                    list.get(index).title(), stepWord(step)));
            row.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            dot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            rail.addView(row);
        }
        return rail;
    }

    /**
     * Any step other than DONE, CURRENT or FAILED is described as waiting.
     */
    static String stepWord(DeployStages.Step step) {
        switch (step) {
            case DONE:
                return UiText.choose("已完成", "Done");
            case CURRENT:
                return UiText.choose("进行中", "In progress");
            case FAILED:
                return UiText.choose("未完成", "Not completed");
            default:
                return UiText.choose("等待中", "Waiting");
        }
    }

    /**
     * Wrapping row: children flow in order and wrap when a line is full. Each line is packed
     * to the left or right edge according to the gravity, flipped under RTL.
     */
    static final class FlowRow extends ViewGroup {
        private final int hGap;
        private final int vGap;
        private final int gravity;

        FlowRow(Context context, int hGap, int vGap, int gravity) {
            super(context);
            this.hGap = hGap;
            this.vGap = vGap;
            this.gravity = gravity;
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Line width available to children after horizontal padding.
            int maxWidth = MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight();
            int x = 0;
            int y = 0;
            int lineHeight = 0;
            int used = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                // Each child may be at most one line wide and is free to pick its own height.
                child.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                // The x > 0 guard keeps the first child of a line on that line even if it is wider
                // than maxWidth, so no line is empty. Example: with maxWidth 300, hGap 8 and three
                // 120px children, x goes 128 then 256; the third child would reach 376, so it
                // wraps, giving lines [120, 120] and [120] with used = 248.
                if (x > 0 && x + childWidth > maxWidth) {
                    y += lineHeight + vGap;
                    x = 0;
                    lineHeight = 0;
                }
                x += childWidth + hGap;
                // Subtracting hGap removes the trailing gap, so used is the widest line's true
                // content width.
                used = Math.max(used, x - hGap);
                lineHeight = Math.max(lineHeight, childHeight);
            }
            // Only the last line's height is added here because earlier lines were already added
            // into y when they wrapped. With no visible children, the height is just the padding.
            int contentHeight = y + lineHeight + getPaddingTop() + getPaddingBottom();
            // EXACTLY and AT_MOST take the offered width; otherwise the longest line (capped at
            // the available width) plus padding.
            int width = MeasureSpec.getMode(widthSpec) == MeasureSpec.EXACTLY
                    ? MeasureSpec.getSize(widthSpec)
                    : Math.min(maxWidth, used) + getPaddingLeft() + getPaddingRight();
            setMeasuredDimension(MeasureSpec.getMode(widthSpec) == MeasureSpec.AT_MOST
                    ? MeasureSpec.getSize(widthSpec) : width, contentHeight);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Repeats the wrapping rule from onMeasure against the final width, so lines break at
            // the same points when the laid-out width matches the measured one.
            int maxWidth = right - left - getPaddingLeft() - getPaddingRight();
            // Both END and RIGHT count as end-aligned; START, LEFT, CENTER and the rest pack from
            // the left.
            boolean endAligned = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.END
                    || (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT;
            if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                endAligned = !endAligned; // gravity constants describe LTR; flip under RTL
            }
            List<View> line = new ArrayList<>();
            int y = getPaddingTop();
            int x = 0;
            int lineHeight = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                int childWidth = child.getMeasuredWidth();
                if (x > 0 && x + childWidth > maxWidth) {
                    // x - hGap is the finished line's width without its trailing gap, which
                    // place() needs for end alignment.
                    place(line, y, x - hGap, maxWidth, endAligned);
                    line.clear();
                    y += lineHeight + vGap;
                    x = 0;
                    lineHeight = 0;
                }
                line.add(child);
                x += childWidth + hGap;
                lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
            }
            // Flushes the last line. With no visible children the list is empty and place() lays
            // out nothing.
            place(line, y, x - hGap, maxWidth, endAligned);
        }

        /** Lays one line top-aligned at y, starting at the left edge or, when end-aligned,
         *  pushed right by the unused width. */
        private void place(List<View> line, int y, int used,
                int maxWidth, boolean endAligned) {
            // The shift is the unused width: with maxWidth 300 and used 248, an end-aligned line
            // starts 52px in. Math.max keeps a single overlong child from getting a negative
            // offset.
            int startX = getPaddingLeft() + (endAligned ? Math.max(0, maxWidth - used) : 0);
            int x = startX;
            for (View child : line) {
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                // Children are top-aligned at y with their measured sizes, so shorter children in
                // a line are not centered.
                child.layout(x, y, x + childWidth, y + childHeight);
                x += childWidth + hGap;
            }
        }
    }

    /**
     * Two-column grid when the width fits two minimum columns, otherwise one column. Children
     * tagged wide, and a trailing unpaired child, span the full width. Columns mirror under RTL.
     */
    static final class Grid extends ViewGroup {
        private final int gap;
        private final int minColumn;
        /**
         * Set during onMeasure and read by onLayout, so layout always uses the column count from
         * the last measure pass.
         */
        private int columns = 1;

        Grid(Context context, int gap, int minColumn) {
            super(context);
            this.gap = gap;
            this.minColumn = minColumn;
        }

        /** Marks a child that must span the full grid width. */
        static void setWide(View child, boolean wide) {
            // Passing false clears the tag to null, so wide() treats it the same as never tagged.
            child.setTag(R.id.onb_grid_wide, wide ? Boolean.TRUE : null);
        }

        private static boolean wide(View child) {
            return Boolean.TRUE.equals(child.getTag(R.id.onb_grid_wide));
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int available = MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight();
            // Two columns need room for two minimum columns plus the gap. Example: with minColumn
            // 200 and gap 12, 412px gives two 200px columns, but 411px gives one column.
            columns = available >= minColumn * 2 + gap ? 2 : 1;
            // Integer division drops an odd pixel, so two columns plus the gap can be 1px short of
            // available.
            int column = columns == 2 ? (available - gap) / 2 : available;
            int total = 0;
            int rowHeight = 0;
            // A trailing unpaired child spans the full width.
            int visible = 0;
            // The number of visible children is counted first so the last one can be identified
            // and made full width when it would otherwise sit alone.
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i).getVisibility() == GONE) {
                    continue;
                }
                visible++;
            }
            boolean rowOpen = false;
            int seen = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                seen++;
                // A child spans the full width when there is one column, when it is tagged wide,
                // or when it is the last visible child and no half-row is waiting for it.
                boolean spanAll = columns == 1 || wide(child)
                        || (!rowOpen && seen == visible);
                // A spanning child that arrives while a left-column child is waiting closes that
                // row first, leaving the waiting child alone in its row.
                if (spanAll && rowOpen) {
                    total += rowHeight + gap;
                    rowOpen = false;
                    rowHeight = 0;
                }
                child.measure(MeasureSpec.makeMeasureSpec(
                        spanAll ? available : column, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
                // Example with children A, B, C in two columns: A opens a row, B closes it and
                // adds its height plus gap, and C is last with no open row, so it spans. With A, W
                // (wide), B, C: A's row is closed alone before W, W spans, then B and C pair up.
                if (spanAll || rowOpen) {
                    total += rowHeight + gap;
                    rowOpen = false;
                    rowHeight = 0;
                } else {
                    rowOpen = true;
                }
            }
            if (rowOpen) {
                total += rowHeight + gap;
            }
            // Each closed row added a trailing gap, so one gap is removed when there are rows.
            // Width is always the offered size, whatever the spec mode.
            setMeasuredDimension(MeasureSpec.getSize(widthSpec),
                    total - (total > 0 ? gap : 0) + getPaddingTop() + getPaddingBottom());
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int width = right - left - getPaddingLeft() - getPaddingRight();
            // Column width is recomputed from the real bounds, but the column count comes from the
            // last onMeasure.
            int column = columns == 2 ? (width - gap) / 2 : width;
            int y = getPaddingTop();
            int visible = 0;
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i).getVisibility() != GONE) {
                    visible++;
                }
            }
            // Left/right coordinates do not flip by themselves; mirror rows under RTL.
            boolean rtl = getLayoutDirection() == android.util.LayoutDirection.RTL;
            List<View> rowChildren = new ArrayList<>(2);
            boolean rowOpen = false;
            int seen = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                seen++;
                // Uses the same span rule and order as onMeasure so layout rows match the heights
                // that were measured.
                boolean spanAll = columns == 1 || wide(child)
                        || (!rowOpen && seen == visible);
                if (spanAll && rowOpen) {
                    y += layoutRow(rowChildren, y, column, width, rtl);
                    rowChildren.clear();
                    rowOpen = false;
                }
                rowChildren.add(child);
                if (spanAll || rowOpen) {
                    y += layoutRow(rowChildren, y, column, width, rtl);
                    rowChildren.clear();
                    rowOpen = false;
                } else {
                    rowOpen = true;
                }
            }
            // Flush a trailing open row, mirroring onMeasure.
            if (!rowChildren.isEmpty()) {
                layoutRow(rowChildren, y, column, width, rtl);
            }
        }

        /** Tallest child fixes the row height so the row reads as one aligned band. Column
         *  offsets mirror under RTL so start/end follow the reading direction. */
        private int layoutRow(List<View> rowChildren, int y, int column, int width, boolean rtl) {
            int rowHeight = 0;
            for (View child : rowChildren) {
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            }
            int height = rowHeight + gap;
            for (int i = 0; i < rowChildren.size(); i++) {
                View child = rowChildren.get(i);
                // Whether a child spans is decided by row size here: any row holding one child is
                // laid out across the full width.
                boolean spanAll = rowChildren.size() == 1;
                int childWidth = spanAll ? width : column;
                int offset = getPaddingLeft() + (i == 0 || spanAll ? 0 : column + gap);
                // Mirrors the offset from the right edge. Example: with no padding, width 412,
                // column 200 and gap 12, the second child's offset of 212 gives startX 0 and the
                // first child's offset of 0 gives 212, so the first child ends up on the right.
                int startX = rtl ? getPaddingLeft() + width - (offset - getPaddingLeft())
                        - childWidth : offset;
                // Every child is laid out at the row height, so shorter children are stretched to
                // match the tallest in their row.
                child.layout(startX, y, startX + childWidth, y + rowHeight);
            }
            // Returns the row height plus gap so the caller can advance y to the next row.
            return height;
        }
    }

}
