/*
 * Runs a four-step first-run wizard (welcome, purpose, permissions, finish) that checks the
 * device, starts the runtime deployment, collects usage goals and permissions, and then opens the
 * home screen. Every navigation goes through show(), which clamps and gates the step, saves it,
 * redraws the toolbar and step indicators, and calls render() to rebuild the content and footer
 * through that step's builder. Deployment progress reaches onDeploy() from the DeployMonitor
 * callback and from a one-second poll. onDeploy() refreshes the capsule or card and calls
 * render(false), which skips the rebuild when renderKey() is unchanged. The step, the chosen goals
 * and the deploy-started flag live in one private preferences file, so a new launch or a
 * recreation resumes where the user left off. buildShell() must run before the first show(),
 * because show() and render() do nothing while content is null.
 */
package com.talverex.app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;

import com.talverex.app.R;
import com.talverex.app.core.BackupTask;
import com.talverex.app.core.ConfigStore;
import com.talverex.app.core.DiagnosticLog;
import com.talverex.app.core.EnvironmentAccess;
import com.talverex.app.core.HarnessController;
import com.talverex.app.util.BackupTaskKinds;
import com.talverex.app.util.DeployStages;
import com.talverex.app.util.DeviceSupportReport;
import com.talverex.app.util.LogCompactor;
import com.talverex.app.util.MaintenanceErrorText;
import com.talverex.app.util.MaintenanceFooterPolicy;
import com.talverex.app.util.OnboardingMotionPlan;
import com.talverex.app.util.PermissionGoals;
import com.talverex.app.util.UiStateText;
import com.talverex.app.util.UiText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/** Four-step first-run wizard. */
public final class OnboardingActivity extends AppCompatActivity {
    /**
     * Step indices in display order. clamp() depends on WELCOME being the lowest and FINISH the
     * highest. updateChrome() uses them as child positions in the step list, and STEPS is the
     * total shown in the "n / 4" counters.
     */
    static final int WELCOME = 0;
    static final int GOALS = 1;
    static final int PERMS = 2;
    static final int FINISH = 3;
    static final int STEPS = 4;
    /**
     * Preferences file name. savedGoals(Context) also reads it statically, so goals stored here
     * can be read without an activity instance.
     */
    static final String PREFS = "dsha-onboarding";
    static final String KEY_GOALS = "goals";
    static final String KEY_DEPLOY_STARTED = "deploy_started";
    /**
     * KEY_STEP keeps the last shown step in preferences across launches. STATE_STEP and
     * STATE_GOALS carry the same data in the instance-state bundle across recreation.
     */
    private static final String KEY_STEP = "step";
    private static final String STATE_STEP = "onboarding_step";
    private static final String STATE_GOALS = "onboarding_goals";
    /**
     * Finish-step states computed by finishState(). They pick the title and copy in buildFinish(),
     * the message box in runtimeCard() and the footer model in buildFinishFooter(), and they are
     * part of the finish render key.
     */
    private static final int F_IDLE = 0;
    private static final int F_RUNNING = 1;
    private static final int F_READY = 2;
    private static final int F_FAILED = 3;
    private static final int F_PENDING = 4;
    private static final int F_UNREADY = 5;
    OnboardingKit kit;
    DeployMonitor monitor;
    PermissionPanel panel;
    /**
     * Chosen goals in insertion order. Loading always puts "base" first. PermissionPanel receives
     * this same set instance in onCreate, so a toggle here is seen by the panel without copying.
     */
    final Set<String> goals = new LinkedHashSet<>();
    int step;
    /**
     * Latest deployment snapshot. It is never null: onCreate overwrites it from the monitor and
     * onDeploy substitutes an idle view for a null input.
     */
    DeployStages.View deploy = DeployStages.idle();
    /**
     * The width-capped content and footer columns. render() empties and refills them on every step
     * change or forced rebuild.
     */
    Capped content;
    Capped footer;

    private ScrollView scroll;
    private LinearLayout stepsBar;
    private LinearLayout stepList;
    private View brand;
    private View back;
    private TextView counter;
    private TextView sideCounter;
    private DeployCapsule capsule;
    private DeployCard card;
    private DeviceSupportReport support;
    /**
     * Key of the last rendered state. Clearing it to "" guarantees the next comparison in render()
     * differs.
     */
    private String renderedKey = "";
    /**
     * True when the activity was rebuilt from a saved bundle. The motion plan receives it so a
     * restored step can be treated differently from a fresh entry.
     */
    private boolean recreated;
    /**
     * False until the first show() call, which tells the motion plan that this is the first
     * presentation.
     */
    private boolean shownOnce;
    private boolean spaceLow;
    private long spaceRequired;
    /**
     * -1 marks usable space as unknown. measureSpace() never reports low space in that case, and
     * size() displays it as "Unknown".
     */
    private long spaceUsable = -1L;
    /**
     * Formats a byte count for display. Negative values, used as "unknown", become a fixed word
     * instead of being passed to Formatter.
     */
    private String size(long bytes) {
        if (bytes < 0L) return UiText.choose("未知", "Unknown");
        return Formatter.formatFileSize(this, bytes);
    }

    /**
     * Created disabled. show() enables it only when the step is past WELCOME, so on the first step
     * the back press is not consumed here and goes to the dispatcher's other handling.
     */
    private final OnBackPressedCallback backStep =
            new OnBackPressedCallback(false) {
                @Override
                public void handleOnBackPressed() {
                    // Same effect as the toolbar back button. show() clamps the result, so this
                    // can never go below WELCOME.
                    show(step - 1);
                }
            };

    /**
     * Main-thread handler that runs the poll and is shared by onStart and onStop.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Once a second, re-reads the monitor's current state and feeds it to onDeploy, then
     * reschedules itself. It stops rescheduling once the activity is finishing or destroyed. A
     * tick that changes nothing stays cheap: onDeploy skips the capsule and card for the same
     * snapshot instance, and render(false) skips an unchanged key.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (isFinishing() || isDestroyed()) return;
            if (monitor != null) onDeploy(monitor.current());
            ui.postDelayed(this, 1_000L);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConfigStore config = new ConfigStore(this);
        // Only a welcomed install whose environment is ready skips the wizard.
        if (config.isWelcomed()
                && OnboardingEnvironment.readyForMain(this)) {
            openMain(FirstRunWebStart.mainIntent(this, false));
            return;
        }

        // The kit must exist before buildShell(), which uses it for every view and dimension.
        kit = new OnboardingKit(this);
        ArrayList<String> savedGoals =
                savedInstanceState == null
                        ? null
                        : savedInstanceState.getStringArrayList(STATE_GOALS);
        // On recreation, goals are rebuilt from the bundle list by walking
        // PermissionGoals.goals(). Unknown strings are dropped, order follows that list and "base"
        // is forced first. For example, a saved list of ["bg", "x"] yields base, bg, assuming "bg"
        // is one of the known goals.
        if (savedGoals != null) {
            goals.add("base");
            for (String goal : PermissionGoals.goals()) {
                if (savedGoals.contains(goal)) goals.add(goal);
            }
        } else {
            // Fresh start: goals come from preferences via savedGoals(), which applies the same
            // filtering.
            goals.addAll(savedGoals(this));
        }
        // Recorded once here. show() only reads it when passing it to the motion plan.
        recreated = savedInstanceState != null;
        if (savedInstanceState != null) {
            // A restored step is clamped, so a corrupt bundle value such as 9 becomes FINISH.
            step = clamp(savedInstanceState.getInt(STATE_STEP, WELCOME));
        } else if (config.isWelcomed() || deployStarted()) {
            // Resume the saved step once welcomed or deployment has started;
            // without a saved step fall forward to finish or purpose.
            step = clamp(prefs().getInt(KEY_STEP,
                    config.isWelcomed() ? FINISH : GOALS));
        }
        // This runs after both branches above, so even a step restored from the bundle falls back
        // to WELCOME while the install is neither welcomed nor deploying.
        if (!(config.isWelcomed() || deployStarted())) step = WELCOME;
        // Registered with the activity as lifecycle owner, so the callback is only active while
        // the activity is started.
        getOnBackPressedDispatcher().addCallback(this, backStep);
        // buildShell() assigns content, footer, scroll and the chrome views. Everything below, and
        // show() in particular, depends on them.
        setContentView(buildShell());
        PressFeedback.attachButtons(findViewById(android.R.id.content));

        // The panel shares the live goals set, so its recommended counts follow toggles made on
        // the purpose step.
        panel = new PermissionPanel(this, goals, false);
        // Read the deployment state before the first render so a restored step
        // never flashes idle copy while deployment runs.
        monitor = new DeployMonitor(this, this, result -> runOnUiThread(() -> onDeploy(result)));
        deploy = monitor.current();
        // Exactly one of these exists: the capsule on narrow layouts and the card on wide ones, as
        // built in buildShell().
        if (capsule != null) capsule.render(deploy);
        if (card != null) card.render(deploy);

        // The first display is not animated. That skips the accessibility announcement, and the
        // scroll is still reset to the top.
        show(step, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Picks up permissions changed in system Settings while away.
        if (panel != null) panel.refresh();
        // Only the permission and finish steps show grant state. render(false) rebuilds only when
        // the key changed, and both of those keys include grant counts or flags.
        if (content != null && (step == PERMS || step == FINISH)) render(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The goals are copied into an ArrayList because the bundle stores lists, not sets. They
        // are written before super so both entries are present whatever the superclass adds.
        outState.putInt(STATE_STEP, step);
        outState.putStringArrayList(STATE_GOALS, new ArrayList<>(goals));
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds the static frame: a top bar, a step bar on narrow screens, a scrolling content area
     * and a footer. On wide screens that column sits beside the side panel. Some fields are set
     * only by one branch: capsule and stepsBar on narrow, stepList, sideCounter and card on wide.
     * Later code therefore null-checks them.
     */
    private View buildShell() {
        boolean wide = kit.wide();
        boolean shortLandscape = kit.shortScreen();
        int pad = kit.dp(wide ? 28 : 20);

        LinearLayout column = kit.column();
        column.setBackgroundColor(kit.color(R.color.shell_bg));

        LinearLayout top = kit.row();
        // A shorter toolbar on short landscape screens leaves more height for the scrolling
        // content.
        top.setMinimumHeight(kit.dp(shortLandscape ? 40 : 52));
        top.setPadding(kit.dp(wide ? 12 : 8), kit.dp(shortLandscape ? 2 : 4), kit.dp(wide ? 22 : 16), kit.dp(2));

        // On phones the DSHA mark shares the back button's slot.
        FrameLayout brandSlot = new FrameLayout(this);
        // The slot keeps a minimum width so the counter and capsule do not shift when the back
        // button changes visibility.
        brandSlot.setMinimumWidth(kit.dp(wide ? 48 : 64));
        back = backButton();
        brandSlot.addView(back, new FrameLayout.LayoutParams(kit.dp(48), kit.dp(48), Gravity.CENTER_VERTICAL));
        // The mark is always kept in brand but is attached only on narrow layouts. updateChrome()
        // toggles its visibility only when not wide, so the detached instance is never touched on
        // wide screens.
        TextView mark = kit.bold("DSHA", 18, R.color.shell_text);
        mark.setPadding(kit.dp(10), 0, 0, 0);
        brand = mark;
        if (!wide) {
            brandSlot.addView(mark, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        }
        top.addView(brandSlot, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Phones show the compact deployment capsule in the toolbar.
        FrameLayout capsuleSlot = new FrameLayout(this);
        if (!wide) {
            capsule = new DeployCapsule(this);
            capsule.setMaxWidthFraction(0.62f);
            capsule.setOnOpen(this::openTaskSheet);
            capsuleSlot.addView(capsule,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        // A weight of 1 makes this slot fill the middle of the bar, which pushes the counter to
        // the end. On wide screens it stays empty and only acts as that spacer.
        top.addView(capsuleSlot, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        counter = kit.text("", 11.5f, R.color.shell_text_muted);
        counter.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        counter.setGravity(Gravity.END);
        counter.setMinWidth(kit.dp(40));
        top.addView(counter);
        column.addView(top, OnboardingKit.matchWrap());

        if (!wide) {
            stepsBar = kit.row();
            stepsBar.setPadding(kit.dp(20), kit.dp(2), kit.dp(20), kit.dp(4));
            // The segments are hidden from accessibility because the counter's content description
            // already reports the step number.
            stepsBar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            column.addView(stepsBar, OnboardingKit.matchWrap());
        }

        scroll = new ScrollView(this);
        // fillViewport lets short step content stretch to the full scroll height instead of
        // collapsing.
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        FrameLayout contentFrame = new FrameLayout(this);
        contentFrame.setPadding(pad, kit.dp(shortLandscape ? 2 : wide ? 8 : 10), pad, kit.dp(wide ? 24 : 22));
        content = new Capped(this);
        contentFrame.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        scroll.addView(contentFrame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A zero height with weight 1 gives the scroll area all the height left between the top
        // bar and the footer, so the footer stays pinned at the bottom.
        column.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        FrameLayout footerSlot = new FrameLayout(this);
        footerSlot.setBackgroundResource(R.drawable.bg_onb_footer);
        footerSlot.setPadding(pad, kit.dp(shortLandscape ? 7 : wide ? 12 : 10), pad, kit.dp(shortLandscape ? 7 : wide ? 14 : 12));
        footer = new Capped(this);
        footerSlot.addView(footer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        column.addView(footerSlot, OnboardingKit.matchWrap());

        // Narrow layouts use the column as the whole screen. Only wide layouts add the side panel
        // and a 1dp divider in front of it.
        if (!wide) return column;

        LinearLayout shell = kit.row();
        shell.setBackgroundColor(kit.color(R.color.shell_bg));
        // The side panel width comes from sideWidth(). contentWidthDp() repeats the same rule in
        // dp, so the two have to change together.
        shell.addView(buildSide(), new LinearLayout.LayoutParams(sideWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
        View line = new View(this);
        line.setBackgroundColor(kit.color(R.color.shell_line));
        shell.addView(line, new LinearLayout.LayoutParams(kit.dp(1), ViewGroup.LayoutParams.MATCH_PARENT));
        shell.addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        return shell;
    }

    /**
     * Builds the toolbar back button. It has the same effect as the system back callback and
     * carries a localized content description for screen readers.
     */
    private View backButton() {
        AppCompatImageButton button = new AppCompatImageButton(this);
        button.setImageResource(R.drawable.ic_ui_back);
        // Tint the back glyph to the text color.
        button.setImageTintList(ColorStateList.valueOf(kit.color(R.color.shell_text)));
        button.setBackgroundResource(R.drawable.bg_onb_ghost);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setPadding(kit.dp(12), kit.dp(12), kit.dp(12), kit.dp(12));
        button.setContentDescription(UiText.choose("返回上一步", "Back to the previous step"));
        // Same path as the system back callback. show() clamps and gates the target step.
        button.setOnClickListener(view -> show(step - 1));
        return button;
    }

    /**
     * Builds the wide-screen side panel: the brand, the step counter, the step list, the pinned
     * deployment card and a footnote held at the bottom by a weighted spacer. updateChrome()
     * refills stepList and sideCounter on every step change.
     */
    private View buildSide() {
        boolean shortLandscape = kit.shortScreen();
        ScrollView scroller = new ScrollView(this);
        scroller.setFillViewport(true);
        scroller.setBackgroundColor(kit.color(R.color.shell_surface));
        LinearLayout side = kit.column();
        side.setPadding(kit.dp(18), kit.dp(shortLandscape ? 14 : 22), kit.dp(18), kit.dp(18));

        int gap = shortLandscape ? 12 : 18;
        side.addView(kit.bold("DSHA", 22, R.color.shell_text));
        sideCounter = kit.text("", 12.5f, R.color.shell_text_muted);
        kit.add(side, sideCounter, 4);

        stepList = kit.column();
        kit.add(side, stepList, gap);

        // Pinned deployment card.
        card = new DeployCard(this);
        card.setOnOpen(this::openTaskSheet);
        kit.add(side, card, gap);

        // Weighted spacer pushes the footnote to the bottom.
        View flex = new View(this);
        side.addView(flex, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        TextView note = kit.fine(UiText.choose("授权全部可选，可随时在 设置 → 设备能力授权 中修改。", "All permissions are optional and can be changed anytime in Settings → Device permissions."));
        kit.add(side, note, gap);
        scroller.addView(side, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return scroller;
    }

    /**
     * The side panel width is the larger of 240 and 30% of the screen width, both scaled through
     * kit.dp. For example, a 1000dp screen gives 300 and a 700dp screen gives 240, because 30% of
     * it (210) is below the minimum.
     */
    private int sideWidth() {
        int widthDp = kit.dp(getResources().getConfiguration().screenWidthDp);
        return Math.max(kit.dp(240), Math.round(widthDp * 0.30f));
    }

    /**
     * Estimates the content column width in dp from the same numbers as the layout. On wide
     * screens it subtracts the side panel, the 1dp divider and 2 × 28dp of padding (57 in total).
     * On narrow screens it subtracts 2 × 20dp of padding. For example, a 1200dp wide screen gives
     * 1200 − 360 − 57 = 783, so a preferred 680 is returned as is. The result is never negative.
     */
    int contentWidthDp(int preferredDp) {
        int available = getResources().getConfiguration().screenWidthDp;
        if (kit.wide()) available = available - Math.max(240, Math.round(available * 0.30f)) - 57;
        else available = available - 40;
        return Math.min(preferredDp, Math.max(0, available));
    }

    /**
     * Any value other than the first three, including out-of-range ones, is named as the finish
     * step.
     */
    static String stepName(int value) {
        switch (value) {
            case WELCOME:
                return UiText.choose("欢迎", "Welcome");
            case GOALS:
                return UiText.choose("用途", "Purpose");
            case PERMS:
                return UiText.choose("授权", "Permissions");
            default:
                return UiText.choose("完成", "Finish");
        }
    }

    /**
     * Builds one row of the side step list. The dot and label styles depend on whether the row
     * comes before, at or after the current step.
     */
    private View stepRow(int value) {
        LinearLayout row = kit.row();
        row.setPadding(kit.dp(10), kit.dp(8), kit.dp(10), kit.dp(8));
        boolean done = value < step;
        boolean current = value == step;
        if (current) row.setBackgroundResource(R.drawable.bg_onb_step_row_cur);

        FrameLayout dot = new FrameLayout(this);
        dot.setBackgroundResource(done ? R.drawable.bg_onb_step_done
                : current ? R.drawable.bg_onb_step_cur : R.drawable.bg_onb_step_todo);
        if (done) {
            dot.addView(kit.icon(R.drawable.ic_onb_check, R.color.shell_on_accent, 13),
                    new FrameLayout.LayoutParams(kit.dp(13), kit.dp(13), Gravity.CENTER));
        } else {
            // Rows not yet done show their 1-based number, so the GOALS row reads "2".
            TextView number = kit.bold(String.valueOf(value + 1), 11,
                    current ? R.color.shell_accent : R.color.shell_text_muted);
            number.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            dot.addView(number, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        row.addView(dot, new LinearLayout.LayoutParams(kit.dp(24), kit.dp(24)));

        TextView label = current
                ? kit.bold(stepName(value), 14, R.color.shell_text)
                : kit.text(stepName(value), 14, R.color.shell_text_muted);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        labelParams.leftMargin = kit.dp(10);
        row.addView(label, labelParams);

        String state = done
                ? UiText.choose("已完成", "Done")
                : UiText.choose(current ? "当前步骤" : "未开始", current ? "Current step" : "Not started");
        // The row reads as one accessibility node with its position, name and state, for example
        // "Step 2: Purpose, Current step". The dot and label below are hidden so they are not read
        // twice.
        row.setContentDescription(String.format(Locale.ROOT, UiText.choose("第 %1$d 步：%2$s，%3$s", "Step %1$d: %2$s, %3$s"), value + 1, stepName(value), state));
        row.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        dot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return row;
    }

    /**
     * Redraws the chrome for the current step. On wide screens the back button turns INVISIBLE on
     * the first step so its slot keeps its space. On narrow screens it turns GONE so the brand
     * mark, which shares that slot, shows only on the welcome step.
     */
    private void updateChrome(OnboardingMotionPlan.Kind motion, int previous) {
        boolean wide = kit.wide();
        back.setVisibility(step > 0 ? View.VISIBLE : wide ? View.INVISIBLE : View.GONE);
        if (!wide) brand.setVisibility(step == WELCOME ? View.VISIBLE : View.GONE);
        counter.setText((step + 1) + " / " + STEPS);
        counter.setContentDescription(String.format(Locale.ROOT, UiText.choose("第 %1$d 步，共 %2$d 步", "Step %1$d of %2$d"), step + 1, STEPS));

        // The bar is rebuilt on every call. Segments up to and including the current step are
        // filled, so step index 2 fills three of the four.
        if (stepsBar != null) {
            stepsBar.removeAllViews();
            for (int value = 0; value < STEPS; value++) {
                View segment = new View(this);
                segment.setBackgroundResource(value <= step ? R.drawable.bg_onb_seg_done : R.drawable.bg_onb_seg_todo);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, kit.dp(3), 1f);
                if (value > 0) params.leftMargin = kit.dp(4);
                stepsBar.addView(segment, params);
            }
            // Motion runs only after the new segments exist, using the previous and current steps
            // to animate the change.
            OnboardingMotion.segments(stepsBar, motion, previous, step);
        }
        if (stepList != null) {
            stepList.removeAllViews();
            for (int value = 0; value < STEPS; value++) {
                kit.add(stepList, stepRow(value), value == 0 ? 0 : 3);
            }
            // Child positions equal step indices because rows are added in order 0 to 3. Child 0
            // of a row is its dot, which is what gets the pop animation.
            View active = stepList.getChildAt(step);
            if (active instanceof ViewGroup) {
                OnboardingMotion.pop(((ViewGroup) active).getChildAt(0), motion);
            }
            // The side counter shows the same 1-based position as the toolbar counter.
            sideCounter.setText(String.format(Locale.ROOT, UiText.choose("首次引导 · %1$d / %2$d", "Setup · %1$d / %2$d"), step + 1, STEPS));
        }
    }

    void show(int value) { show(value, true); }

    /**
     * Central navigation path. It ignores calls before the shell exists or after the activity is
     * finishing, clamps the target and applies the welcome gate. It then saves the step, toggles
     * back handling, redraws the chrome, forces a rebuild, and finally runs the content and footer
     * motion and the accessibility announcement.
     */
    private void show(int value, boolean animate) {
        if (content == null || isFinishing() || isDestroyed()) return;
        int target = clamp(value);
        // Later steps stay locked until welcomed or deployment has started.
        if (target > WELCOME && !new ConfigStore(this).isWelcomed() && !deployStarted()) target = WELCOME;
        // changed and previous are taken after gating, so a blocked jump back to WELCOME from
        // WELCOME counts as unchanged.
        boolean changed = target != step;
        int previous = step;
        // The motion plan gets the animation setting, the recreation flag, whether this is the
        // first show, and both step indices.
        OnboardingMotionPlan.Kind motion = OnboardingMotionPlan.choose(UiMotion.animationsEnabled(this),
                recreated, !shownOnce, previous, target);
        shownOnce = true;
        step = target;
        try {
            // apply() writes asynchronously. A failure is ignored, as the comment below explains.
            prefs().edit().putInt(KEY_STEP, step).apply();
        } catch (RuntimeException ignored) {
            // Recreation still works through the saved bundle.
        }
        backStep.setEnabled(step > WELCOME);
        // Free space is re-measured only when entering the welcome step. Other steps keep the last
        // spaceLow value.
        if (step == WELCOME) measureSpace();
        updateChrome(motion, previous);

        // render(true) rebuilds whatever the key is and then stores the new key. Clearing the key
        // first also guarantees that a render(false) in between cannot match the old value.
        renderedKey = "";
        render(true);

        // Re-showing the same step with animation keeps the scroll position. A real step change or
        // the first non-animated show always starts at the top.
        if (changed || !animate) scroll.scrollTo(0, 0);
        OnboardingMotion.content(content, motion);
        OnboardingMotion.footer(footer, motion);
        // Only user navigation is announced. The initial non-animated show in onCreate stays
        // silent.
        if (animate) {
            content.announceForAccessibility(String.format(
                    Locale.ROOT,
                    UiText.choose("第 %1$d 步，共 %2$d 步：%3$s", "Step %1$d of %2$d: %3$s"),
                    step + 1,
                    STEPS,
                    stepName(step)));
        }
    }

    /**
     * Rebuilds the content and footer for the current step. Unless forced, it returns early when
     * renderKey() matches the last rendered key, which keeps one-second poll ticks from recreating
     * views and losing focus.
     */
    void render(boolean force) {
        if (content == null || isFinishing() || isDestroyed()) return;
        String key = renderKey();
        if (!force && key.equals(renderedKey)) return;
        renderedKey = key;

        // Welcome keeps the 680dp measure; the permission list widens so
        // its two-column rows aren't starved. Applied before the rebuild so the
        // views are measured against the already-correct cap.
        content.setMax(kit.dp(step == PERMS ? 980 : 680));
        footer.setMax(kit.dp(step == PERMS ? 980 : 680));
        // Both columns are emptied before the builder runs, because each builder only adds views.
        content.removeAllViews();
        footer.removeAllViews();
        // FINISH shares the default branch, so an unexpected step value still renders the finish
        // page.
        switch (step) {
            case WELCOME:
                buildWelcome();
                break;
            case GOALS:
                buildGoals();
                break;
            case PERMS:
                buildPerms();
                break;
            case FINISH:
            default:
                buildFinish();
                break;
        }
    }

    /** Key on every state that changes the rendered step, so an unchanged
     *  poll tick does not rebuild it. */
    private String renderKey() {
        // The key starts with the step and the UI language, so a language switch always triggers a
        // rebuild. Each step then appends only the state its builder reads. The welcome step, for
        // example, appends three booleans such as "false", "true", "false" for low space, started
        // and environment ready.
        StringBuilder key = new StringBuilder();
        key.append(step).append('|').append(UiText.language());
        switch (step) {
            case WELCOME:
                key.append(lowSpace()).append(started()).append(environmentReady());
                break;
            case GOALS:
                // The purpose step depends only on whether deployment is running (for the hint)
                // and on the recommended count (for the footer label).
                key.append(deploy.phase == DeployStages.Phase.RUNNING).append(PermissionGoals.recommendedCount(goals));
                break;
            case PERMS:
                // A TreeSet sorts the goals, so the same selection made in a different order gives
                // the same key.
                key.append(granted() > 0).append(panel == null ? 0 : panel.recommendedDone()).append(new TreeSet<>(goals));
                break;
            default:
                // The finish step depends on the finish state, the current stage, the detail text,
                // the last stage and every permission flag through grantedKey().
                key.append(finishState()).append(deploy.current).append(deploy.detail)
                        .append(deploy.lastStage).append(grantedKey());
        }
        return key.toString();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Callbacks are removed before posting, so a repeated onStart cannot start a second
        // polling chain.
        ui.removeCallbacks(poll);
        ui.postDelayed(poll, 1_000L);
    }

    @Override
    protected void onStop() {
        // Polling stops while invisible. The monitor callback still reaches onDeploy, which
        // returns early if the activity is finishing.
        ui.removeCallbacks(poll);
        super.onStop();
    }

    /**
     * Applies a new deployment snapshot. It is called from the monitor callback on the UI thread
     * and from the poll. It refreshes the capsule and card, holds the screen on while deployment
     * runs, tells the panel whether the environment is ready, announces phase changes, and
     * re-renders only if the key changed.
     */
    void onDeploy(DeployStages.View next) {
        if (content == null || isFinishing() || isDestroyed()) return;
        DeployStages.Phase previous = deploy.phase;
        // The same view instance means nothing changed for the capsule and card.
        boolean unchanged = next != null && next == deploy;
        // A null snapshot counts as idle, which keeps deploy non-null for every reader.
        deploy = next == null ? DeployStages.idle() : next;
        if (capsule != null && !unchanged) capsule.render(deploy);
        if (card != null && !unchanged) card.render(deploy);
        // The window stays awake only during the RUNNING phase. Every other phase, including
        // PENDING, clears the flag.
        if (deploy.phase == DeployStages.Phase.RUNNING) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (panel != null) panel.setEnvironmentReady(environmentReady());
        // Announces only a phase transition that has a visible label, so repeated ticks within one
        // phase stay silent.
        if (previous != deploy.phase && deploy.visible()) {
            content.announceForAccessibility(deploy.label());
        }
        render(false);
    }

    /**
     * Persistent flag that unlocks the later steps before welcome is recorded. Any preferences
     * error reads as not started.
     */
    boolean deployStarted() {
        try {
            return prefs().getBoolean(KEY_DEPLOY_STARTED, false);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Uses commit(), a synchronous write, unlike the apply() calls elsewhere. The flag is
     * therefore on disk before deployment is launched. Failures are recorded, not thrown.
     */
    private void markDeployStarted() {
        try {
            prefs().edit().putBoolean(KEY_DEPLOY_STARTED, true).commit();
        } catch (RuntimeException error) {
            record("DEPLOY_STARTED", error);
        }
    }

    /**
     * Any phase other than IDLE counts as started, including FAILED and UNREADY.
     */
    boolean started() {
        return deploy.phase != DeployStages.Phase.IDLE;
    }

    /**
     * Ready requires the monitor to report a ready environment and no maintenance running or
     * pending, so a redeploy over a ready environment reads as not ready until it ends.
     */
    boolean environmentReady() {
        return monitor != null && monitor.environmentReady()
                && deploy.phase != DeployStages.Phase.RUNNING
                && deploy.phase != DeployStages.Phase.PENDING;
    }

    /**
     * The panel's granted count. A missing panel or an exception counts as zero.
     */
    int granted() {
        try {
            return panel == null ? 0 : panel.grantedCount();
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    /**
     * Concatenates the second column of each summary row ("1" marks an enabled permission in
     * grantsCard). Flipping any single permission therefore changes the finish render key. Errors
     * leave a partial string.
     */
    private String grantedKey() {
        StringBuilder builder = new StringBuilder();
        try {
            if (panel != null) {
                for (String[] row : panel.summary()) builder.append(row[1]);
            }
        } catch (RuntimeException ignored) {
        }
        return builder.toString();
    }

    /**
     * Opened from the capsule or the card. enterLimited is passed as the action the sheet can use
     * to enter the home screen during maintenance.
     */
    void openTaskSheet() {
        if (monitor == null || isFinishing() || isDestroyed()) return;
        try {
            DeployTaskSheet.show(this, monitor, true, this::enterLimited);
        } catch (RuntimeException error) { record("TASK_SHEET", error); }
    }

    /**
     * Marks the install welcomed before leaving, so onCreate skips the wizard on the next launch
     * once the environment is ready.
     */
    void enterMain() {
        new ConfigStore(this).setWelcomed(true);
        openMain(FirstRunWebStart.mainIntent(this, true));
    }

    /**
     * Enters the home screen in limited mode when maintenance is busy or pending or the
     * environment is not ready. In that case it also stores the limited-entry key on the
     * controller's config. limited starts true, so if any of these checks throws, the home screen
     * still opens limited. The decision is passed on as the "limited_entry" extra.
     */
    void enterLimited() {
        ConfigStore config = new ConfigStore(this);
        config.setWelcomed(true);
        boolean limited = true;
        try {
            HarnessController controller = HarnessController.get(this);
            BackupTask task = BackupTask.get(this);
            limited = task.maintenanceBusy() || task.pendingMaintenance()
                    || !controller.isEnvironmentReady();
            if (limited) controller.config().allowLimitedEntry(
                    EnvironmentAccess.limitedEntryKey(controller));
        } catch (RuntimeException error) {
            record("LIMITED_ENTRY", error);
        }
        Intent intent = FirstRunWebStart.mainIntent(this, false);
        intent.putExtra("limited_entry", limited);
        openMain(intent);
    }

    /**
     * NEW_TASK together with CLEAR_TASK replaces the whole task, so back from the home screen
     * cannot return to the wizard. finish() runs only after startActivity succeeds. On failure the
     * user stays here and sees a toast.
     */
    private void openMain(Intent intent) {
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {
            startActivity(intent);
            finish();
        } catch (RuntimeException error) {
            record("OPEN_MAIN", error);
            toast(UiText.choose("无法打开主界面，请重试。", "Could not open the home screen. Please try again."));
        }
    }

    /**
     * Toast failures are swallowed, so a message never becomes a crash in the path that reported
     * it.
     */
    void toast(CharSequence message) {
        try {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Only the operation name, prefixed with ONBOARDING_, and the exception's simple class name
     * are recorded, not its message.
     */
    void record(String operation, Throwable error) {
        try {
            DiagnosticLog.record(this, "ONBOARDING_" + operation,
                    error.getClass().getSimpleName());
        } catch (RuntimeException ignored) {
            // Diagnostics must never turn one action failure into a second crash.
        }
    }

    /**
     * Opens the wizard's private preferences file on every call. All reads and writes in this
     * class go through here or through the static savedGoals().
     */
    SharedPreferences prefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /**
     * Loads the goals from preferences. "base" is always included first and stored values are
     * filtered through PermissionGoals.goals() in that list's order. A missing set or a read error
     * leaves just "base".
     */
    static Set<String> savedGoals(Context context) {
        Set<String> result = new LinkedHashSet<>();
        result.add("base");
        try {
            Set<String> saved = context.getSharedPreferences(PREFS, MODE_PRIVATE)
                    .getStringSet(KEY_GOALS, null);
            if (saved != null) {
                for (String goal : PermissionGoals.goals()) {
                    if (saved.contains(goal)) result.add(goal);
                }
            }
        } catch (RuntimeException ignored) {
        }
        return result;
    }

    /**
     * The set is copied before storing, and apply() writes in the background. On failure the
     * choice lasts only for this session.
     */
    void saveGoals() {
        try {
            prefs().edit().putStringSet(KEY_GOALS, new LinkedHashSet<>(goals)).apply();
        } catch (RuntimeException ignored) {
            // The in-memory choice still drives this session.
        }
    }

    /**
     * Clamps any index into WELCOME..FINISH, so -1 becomes 0 and 7 becomes 3.
     */
    static int clamp(int value) {
        return Math.max(WELCOME, Math.min(FINISH, value));
    }

    /**
     * spaceLow is set only when nothing is installed, no deployment has started, the environment
     * is not ready, the required size is known and positive, and the usable size is known and
     * smaller. For example, 2 GB required with 1 GB usable on a fresh install is low. Usable -1
     * (unknown) never is.
     */
    private void measureSpace() {
        spaceRequired = OnboardingEnvironment.requiredBytes(this);
        spaceUsable = OnboardingEnvironment.usableBytes(this);
        // Space only matters before anything is installed or deploying.
        spaceLow = !OnboardingEnvironment.installed(this) && !started() && !environmentReady()
                && spaceRequired > 0L && spaceUsable >= 0L && spaceUsable < spaceRequired;
    }

    private boolean lowSpace() {
        return spaceLow;
    }

    // --- Step 0: welcome -------------------------------------------------

    private void buildWelcome() {
        // Builds the welcome step: intro copy and a feature list, a pre-deployment check (a grid
        // on wide screens, a tappable summary on narrow ones), hints for blocking, risk or low
        // space, and a footer whose primary action depends on that state.
        content.addView(kit.eyebrow(getString(R.string.welcome_eyebrow0)));
        kit.add(content, kit.heading(getString(R.string.ui2_welcome_title0), true), kit.shortScreen() ? 6 : 12);
        kit.add(content, kit.lead(getString(R.string.ui2_welcome_lead0)), 10);
        TextView badge = kit.bold(getString(R.string.ui2_offline_badge, "0.2.2-rc.1"), 12, R.color.shell_accent);
        badge.setBackgroundResource(R.drawable.bg_onb_pill_accent);
        badge.setPadding(kit.dp(11), kit.dp(6), kit.dp(11), kit.dp(6));
        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        badgeParams.topMargin = kit.dp(14);
        content.addView(badge, badgeParams);
        kit.add(content, features(), kit.wide() ? 22 : 14);

        // The device support report is sampled once and cached. startDeploy() and copySupport()
        // reuse it.
        if (support == null) support = DeviceSupportProbe.sample(this);
        boolean blocked = support.blocksDeploy();
        boolean risk = support.gate == DeviceSupportReport.Gate.RISK;
        boolean advise = support.gate == DeviceSupportReport.Gate.ADVISE;
        kit.add(content, kit.section(UiText.choose("部署前检查", "Pre-deployment check")), kit.wide() ? 22 : 16);
        // Wide screens show every check tile inline. Narrow screens show a one-line summary that
        // opens the same grid in a dialog.
        if (kit.wide()) {
            kit.add(content, checkGrid(blocked, risk, advise), 8);
        } else {
            kit.add(content, checkSummary(blocked, risk, advise), 8);
        }
        if (blocked) {
            kit.add(content, kit.hint(support.hint(), OnboardingKit.Tone.BAD), 12);
        } else if (risk || advise) {
            kit.add(content, kit.hint(support.hint(), OnboardingKit.Tone.WARN), 12);
        }
        // The low-space warning replaces the accent info hint, and that hint also needs a wide
        // screen and no blocking.
        if (spaceLow) {
            kit.add(content, kit.hint(String.format(Locale.ROOT,
                    UiText.choose("可用空间不足：部署约需 %1$s，当前可用 %2$s。清理空间后点「重新检查」。",
                            "Not enough free space: deployment needs about %1$s and %2$s is available. Free up space, then tap Check again."),
                    size(spaceRequired), size(spaceUsable)), OnboardingKit.Tone.BAD), 12);
        } else if (!blocked && kit.wide()) {
            kit.add(content, kit.hint(UiText.choose("内置 Ubuntu 与运行组件将部署到应用私有目录。部署在后台进行，期间可以继续完成引导。",
                    "Ubuntu and runtime components are deployed to the app’s private storage in the background, so you can keep going."),
                    OnboardingKit.Tone.ACCENT), 14);
        }
        if (kit.wide()) {
            kit.add(content, dataRow(), 14);
            kit.add(content, kit.fine(getString(R.string.ui2_online_notice)), 14);
        }

        // The first matching case wins: a blocked device gets a disabled button, low space gets a
        // re-check, an install that is neither started nor ready gets "Start deployment", and
        // anything else gets "Continue". For example, a deployment that is already running is
        // started, so it gets "Continue".
        Button primary;
        if (blocked) {
            primary = kit.primary(UiText.choose("无法部署", "Cannot deploy"), view -> { });
            primary.setEnabled(false);
        } else if (spaceLow) {
            primary = kit.primary(UiText.choose("重新检查", "Check again"), view -> recheckSpace());
        } else if (!started() && !environmentReady()) {
            primary = kit.primary(UiText.choose("开始部署", "Start deployment"), view -> startDeploy());
        } else {
            primary = kit.primary(UiText.choose("继续", "Continue"), view -> {
                // Continue also sets the started flag, because the show() gate needs it when the
                // install is not yet welcomed. This covers an environment that is ready without
                // that flag having been set.
                markDeployStarted();
                show(GOALS);
            });
        }
        // The WebView button exists only when the report asks for it. Otherwise null is passed to
        // buttonBar.
        Button webView = support.openWebViewSettings
                ? kit.secondary(UiText.choose("打开 WebView 设置", "Open WebView settings"), view -> {
                    if (!DeviceSupportProbe.openWebViewSettings(this, support)) {
                        toast(UiText.choose("打不开系统 WebView 设置。", "Could not open WebView settings."));
                    }
                })
                : null;
        Button copy = kit.ghost(UiText.choose("复制给支持", "Copy for support"), view -> {
            DeviceSupportProbe.copy(this, support);
            toast(UiText.choose("已复制本机环境摘要。", "Copied the device summary."));
        });
        footer.addView(kit.buttonBar(primary, webView, copy), OnboardingKit.matchWrap());
    }

    /**
     * Lays the three features out side by side only if the estimated content width reaches 620dp.
     * For example, a 1000dp wide screen gives 643 and uses a row, a 900dp one gives 573 and a
     * phone at 360dp gives 320, and both of those stack in a column.
     */
    private View features() {
        // Side by side only when the content column is wide enough.
        boolean across = contentWidthDp(680) >= 620;
        LinearLayout list = across ? kit.row() : kit.column();
        if (across) list.setGravity(Gravity.TOP);
        int[] icons = {R.drawable.ic_onb_chat, R.drawable.ic_terminal, R.drawable.ic_onb_grid};
        int[] titles = {R.string.ui2_w1_0, R.string.ui2_w1_1, R.string.ui2_w1_2};
        int[] details = {R.string.ui2_ws1_0, R.string.ui2_ws1_1, R.string.ui2_ws1_2};
        // The three arrays are parallel and indexed together, so they must keep the same length
        // and order.
        for (int index = 0; index < 3; index++) {
            LinearLayout item = across ? kit.column() : kit.row();
            item.addView(kit.iconBox(icons[index], false, 38, 19));
            LinearLayout text = kit.column();
            text.addView(kit.bold(getString(titles[index]), 15, R.color.shell_text));
            kit.add(text, kit.text(getString(details[index]), 12.5f, R.color.shell_text_muted), 3);
            LinearLayout.LayoutParams textParams = across
                    ? OnboardingKit.matchWrap()
                    : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            if (across) textParams.topMargin = kit.dp(8);
            else textParams.leftMargin = kit.dp(12);
            item.addView(text, textParams);
            item.setScreenReaderFocusable(true);
            LinearLayout.LayoutParams itemParams = across
                    ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    : OnboardingKit.matchWrap();
            if (index > 0) {
                if (across) itemParams.leftMargin = kit.dp(12);
                else itemParams.topMargin = kit.dp(12);
            }
            list.addView(item, itemParams);
        }
        return list;
    }

    /**
     * Builds the six check tiles. Each tile is marked bad by the flag that affects it. The
     * architecture tile shows the first supported ABI, or "unknown" when the list is empty.
     */
    private View checkGrid(boolean blocked, boolean risk, boolean advise) {
        OnboardingKit.Grid grid = new OnboardingKit.Grid(this, kit.dp(8), kit.dp(120));
        grid.addView(tile(UiText.choose("设备架构", "Architecture"),
                Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "unknown", blocked));
        grid.addView(tile(UiText.choose("系统与版本", "System"),
                String.format(Locale.ROOT, UiText.choose("Android %s", "Android %s"), Build.VERSION.RELEASE), false));
        grid.addView(tile(UiText.choose("可用空间", "Free space"), size(spaceUsable), spaceLow));
        grid.addView(tile(UiText.choose("安装方式", "Installation"),
                UiText.choose("随包离线部署", "Bundled offline runtime"), false));
        grid.addView(tile(UiText.choose("网页内核", "Browser engine"), support.webViewLabel,
                blocked || risk || advise));
        grid.addView(tile(UiText.choose("支持结论", "Support"), support.conclusion(), blocked || risk));
        return grid;
    }

    private View checkSummary(boolean blocked, boolean risk, boolean advise) {
        LinearLayout row = kit.row();
        row.setBackgroundResource(blocked ? R.drawable.bg_onb_tile_bad : R.drawable.bg_onb_tile);
        row.setPadding(kit.dp(14), kit.dp(12), kit.dp(12), kit.dp(12));
        row.setMinimumHeight(kit.dp(56));
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout textColumn = kit.column();
        // The summary line joins the support conclusion, the Android release and the WebView
        // label. Its color is red when blocked, warning for risk or advise, and normal otherwise.
        textColumn.addView(kit.bold(support.conclusion() + " · "
                        + String.format(Locale.ROOT, UiText.choose("Android %s", "Android %s"), Build.VERSION.RELEASE)
                        + " · " + support.webViewLabel, 14.5f,
                blocked ? R.color.shell_bad : !risk && !advise ? R.color.shell_text : R.color.shell_warn));
        kit.add(textColumn, kit.text(spaceLow
                ? UiText.choose("可用空间不足，点此查看详情", "Not enough space. Tap for details.")
                : UiText.choose("点此查看架构、空间与网页内核", "Tap for architecture, space and WebView."),
                12.5f, R.color.shell_text_muted), 3);
        row.addView(textColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(kit.icon(R.drawable.ic_ui2_chevron, R.color.shell_text_muted, 18),
                new LinearLayout.LayoutParams(kit.dp(18), kit.dp(18)));
        row.setClickable(true);
        row.setFocusable(true);
        row.setAccessibilityDelegate(OnboardingRoles.BUTTON);
        // The click reuses the flags captured when the row was built. A later change shows up only
        // after the step is re-rendered.
        row.setOnClickListener(view -> showCheckDialog(blocked, risk, advise));
        return row;
    }

    /**
     * Shows the full check grid, the matching hint and the online notice in a scrolling dialog. A
     * failure to show it is recorded instead of propagating.
     */
    private void showCheckDialog(boolean blocked, boolean risk, boolean advise) {
        LinearLayout body = kit.column();
        int pad = kit.dp(20);
        body.setPadding(pad, kit.dp(4), pad, kit.dp(8));
        body.addView(checkGrid(blocked, risk, advise));
        if (blocked) {
            kit.add(body, kit.hint(support.hint(), OnboardingKit.Tone.BAD), 12);
        } else if (risk || advise) {
            kit.add(body, kit.hint(support.hint(), OnboardingKit.Tone.WARN), 12);
        }
        if (spaceLow) {
            kit.add(body, kit.hint(String.format(Locale.ROOT,
                    UiText.choose("可用空间不足：部署约需 %1$s，当前可用 %2$s。",
                            "Not enough free space: deployment needs about %1$s and %2$s is available."),
                    size(spaceRequired), size(spaceUsable)), OnboardingKit.Tone.BAD), 12);
        } else {
            kit.add(body, kit.hint(UiText.choose("内置 Ubuntu 与运行组件将部署到应用私有目录。部署在后台进行。",
                    "Ubuntu and runtime components are deployed to the app’s private storage in the background."),
                    OnboardingKit.Tone.ACCENT), 12);
        }
        kit.add(body, kit.fine(getString(R.string.ui2_online_notice)), 10);
        ScrollView scroller = new ScrollView(this);
        scroller.addView(body);
        try {
            new DshaDialogBuilder(this)
                    .setTitle(UiText.choose("部署前检查", "Pre-deployment check"))
                    .setView(scroller)
                    .setPositiveButton(UiText.choose("知道了", "Got it"), null)
                    .show();
        } catch (RuntimeException error) {
            record("SUPPORT_DIALOG", error);
        }
    }

    /**
     * Builds one check tile. Its value is limited to three lines ending in an ellipsis, so a long
     * WebView label cannot stretch the grid row.
     */
    private View tile(String label, String value, boolean bad) {
        LinearLayout tile = kit.column();
        tile.setBackgroundResource(bad ? R.drawable.bg_onb_tile_bad : R.drawable.bg_onb_tile);
        tile.setPadding(kit.dp(13), kit.dp(11), kit.dp(13), kit.dp(11));
        tile.addView(kit.text(label, 11, R.color.shell_text_muted));
        TextView valueView = kit.bold(value, 14.5f, bad ? R.color.shell_bad : R.color.shell_text);
        valueView.setMaxLines(3);
        valueView.setEllipsize(TextUtils.TruncateAt.END);
        kit.add(tile, valueView, 4);
        tile.setScreenReaderFocusable(true);
        return tile;
    }

    /**
     * Builds a tappable row that opens the data dialog. It is announced as a button through the
     * shared accessibility delegate.
     */
    private View dataRow() {
        LinearLayout row = kit.row();
        row.setBackgroundResource(R.drawable.bg_onb_linkrow);
        row.setPadding(kit.dp(14), kit.dp(12), kit.dp(12), kit.dp(12));
        row.setMinimumHeight(kit.dp(56));
        FrameLayout iconSlot = new FrameLayout(this);
        iconSlot.addView(kit.icon(R.drawable.ic_ui_shield, R.color.shell_accent, 22),
                new FrameLayout.LayoutParams(kit.dp(22), kit.dp(22), Gravity.CENTER));
        row.addView(iconSlot, new LinearLayout.LayoutParams(kit.dp(38), kit.dp(38)));
        LinearLayout textColumn = kit.column();
        textColumn.addView(kit.bold(UiText.choose("权限由你决定，数据有处可寻", "Your permissions, your data"),
                14.5f, R.color.shell_text));
        kit.add(textColumn, kit.text(getString(R.string.ui2_welcome_lead2), 12.5f, R.color.shell_text_muted), 3);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        textParams.leftMargin = kit.dp(12);
        textParams.rightMargin = kit.dp(8);
        row.addView(textColumn, textParams);
        row.addView(kit.icon(R.drawable.ic_ui2_chevron, R.color.shell_text_muted, 18),
                new LinearLayout.LayoutParams(kit.dp(18), kit.dp(18)));
        row.setClickable(true);
        row.setFocusable(true);
        row.setAccessibilityDelegate(OnboardingRoles.BUTTON);
        row.setOnClickListener(view -> showDataDialog());
        return row;
    }

    /**
     * Lists three title and detail pairs in a scrolling dialog, each followed by a 1dp divider.
     * The pairs are read from a fixed 3 × 2 resource table.
     */
    private void showDataDialog() {
        LinearLayout body = kit.column();
        int pad = kit.dp(24);
        body.setPadding(pad, kit.dp(4), pad, kit.dp(8));
        body.addView(kit.lead(getString(R.string.ui2_welcome_lead2)));
        int[][] entries = {{R.string.ui2_w2_0, R.string.ui2_ws2_0}, {R.string.ui2_w2_1, R.string.ui2_ws2_1},
                {R.string.ui2_w2_2, R.string.ui2_ws2_2}};
        for (int index = 0; index < 3; index++) {
            int[] entry = entries[index];
            LinearLayout row = kit.row();
            row.setGravity(Gravity.TOP);
            row.setPadding(0, kit.dp(10), 0, kit.dp(10));
            row.addView(kit.bold(getString(entry[0]), 13.5f, R.color.shell_text),
                    new LinearLayout.LayoutParams(kit.dp(96), ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            detailParams.leftMargin = kit.dp(10);
            row.addView(kit.text(getString(entry[1]), 13.5f, R.color.shell_text_secondary), detailParams);
            row.setScreenReaderFocusable(true);
            kit.add(body, row, 8);
            View line = new View(this);
            line.setBackgroundColor(kit.color(R.color.shell_line));
            body.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, kit.dp(1)));
        }
        kit.add(body, kit.fine(getString(R.string.ui2_online_notice)), 14);
        ScrollView scroller = new ScrollView(this);
        scroller.addView(body);
        try {
            new DshaDialogBuilder(this)
                    .setTitle(UiText.choose("权限由你决定，数据有处可寻", "Your permissions, your data"))
                    .setView(scroller)
                    .setPositiveButton(UiText.choose("知道了", "Got it"), null)
                    .show();
        } catch (RuntimeException error) {
            record("DATA_DIALOG", error);
        }
    }

    /**
     * Re-measures space, forces a rebuild of the welcome step so the button and hints match the
     * new result, and announces the outcome.
     */
    private void recheckSpace() {
        measureSpace();
        renderedKey = "";
        render(true);
        content.announceForAccessibility(spaceLow
                ? UiText.choose("可用空间仍不足。", "There is still not enough free space.")
                : UiText.choose("空间检查已通过。", "The space check passed."));
    }

    /**
     * Order matters here. Space is measured and support sampled first. A blocked device or low
     * space only re-renders and returns. Otherwise the started flag is written before launching,
     * so the later steps unlock even if the launch fails or is refused. The wizard then always
     * moves on to the purpose step.
     */
    private void startDeploy() {
        measureSpace();
        if (support == null) support = DeviceSupportProbe.sample(this);
        if (support.blocksDeploy()) {
            renderedKey = "";
            render(true);
            content.announceForAccessibility(support.conclusion());
            return;
        }
        if (spaceLow) {
            recheckSpace();
            return;
        }
        markDeployStarted();
        boolean launched;
        try {
            // A thrown launch is recorded and treated like a refused one, which leads to the toast
            // below.
            launched = RuntimeMaintenanceStarter.startInitialDeploy(this);
        } catch (RuntimeException error) {
            record("START_DEPLOY", error);
            launched = false;
        }
        // Asks the monitor to re-read right away, so the new phase appears without waiting for the
        // poll.
        if (monitor != null) monitor.refreshNow();
        if (launched) {
            content.announceForAccessibility(UiText.choose("运行环境部署已开始", "Runtime deployment started"));
        } else {
            toast(UiText.choose("部署没有重新启动：可能已在进行或已尝试过。可在第 4 步查看结果。",
                    "Deployment was not restarted: it may already be running or was attempted. Check step 4 for the result."));
        }
        show(GOALS);
    }

    // --- Step 1: purpose -------------------------------------------------

    private void buildGoals() {
        // Builds the purpose step: a grid of five goal rows, a progress hint while deployment
        // runs, and a footer that depends on how many permissions the selection recommends.
        content.addView(kit.eyebrow(UiText.choose("第 2 步 · 用途", "Step 2 · Purpose")));
        kit.add(content, kit.heading(UiText.choose("你想用 DSHA 做什么？", "What will you use DSHA for?"), false), 10);
        kit.add(content, kit.lead(UiText.choose("可多选。只用来推荐下一步的授权，不会自动申请任何权限。",
                "Choose any. This only recommends permissions on the next step; nothing is requested automatically.")), 8);
        OnboardingKit.Grid grid = new OnboardingKit.Grid(this, kit.dp(10), kit.dp(290));
        grid.setContentDescription(UiText.choose("用途（可多选）", "Purposes (multiple choice)"));
        // Each entry is a goal key, a title and a description. The keys must match the names used
        // by PermissionGoals, and "base" is the locked row that is always selected.
        String[][] entries = {
                {"base",
                        UiText.choose("对话、写代码、用终端", "Chat, code and use the terminal"),
                        UiText.choose("无需任何设备授权", "No device permission needed")},
                {"files",
                        UiText.choose("读写手机里的文件", "Work with files on the phone"),
                        UiText.choose("推荐：存储读写", "Recommended: storage access")},
                {"screen",
                        UiText.choose("让 AI 操作手机屏幕", "Let AI operate the screen"),
                        UiText.choose("推荐：无障碍 · 悬浮窗 · 通知", "Recommended: accessibility · overlay · notifications")},
                {"shell",
                        UiText.choose("执行设备命令", "Run device commands"),
                        UiText.choose("推荐：Stellar（Shizuku 兼容层）", "Recommended: Stellar (Shizuku compatibility layer)")},
                {"bg",
                        UiText.choose("长时间在后台运行", "Keep running in the background"),
                        UiText.choose("推荐：电池优化 · 通知", "Recommended: battery optimization · notifications")}};
        int[] icons = {R.drawable.ic_onb_chat, R.drawable.ic_onb_folder, R.drawable.ic_onb_hand, R.drawable.ic_terminal,
                R.drawable.ic_onb_battery};
        // Five entries are paired by index with the five icons above.
        for (int index = 0; index < 5; index++) {
            String[] entry = entries[index];
            grid.addView(goal(entry[0], entry[1], entry[2], icons[index]));
        }
        kit.add(content, grid, 18);
        if (deploy.phase == DeployStages.Phase.RUNNING) {
            kit.add(content, kit.hint(kit.wide()
                    ? UiText.choose("运行环境正在后台部署，左侧可查看进度。",
                            "The runtime is deploying in the background; see progress on the left.")
                    : UiText.choose("运行环境正在后台部署，点顶部胶囊可查看进度。",
                            "The runtime is deploying in the background; tap the top capsule for progress."),
                    OnboardingKit.Tone.ACCENT), 14);
        }
        renderGoalsFooter();
    }

    /**
     * Builds one goal row. The "base" row is locked: always shown selected, dimmed, and not
     * clickable. Other rows toggle their key in goals, save the set, redraw their check box and
     * rebuild the footer.
     */
    private View goal(String key, String title, String description, int icon) {
        boolean locked = "base".equals(key);
        LinearLayout row = kit.row();
        row.setBackgroundResource(R.drawable.bg_onb_goal);
        row.setPadding(kit.dp(14), kit.dp(13), kit.dp(14), kit.dp(13));
        row.setMinimumHeight(kit.dp(64));

        FrameLayout check = new FrameLayout(this);
        ImageView mark = kit.icon(R.drawable.ic_onb_check, R.color.shell_on_accent, 14);
        check.addView(mark, new FrameLayout.LayoutParams(kit.dp(14), kit.dp(14), Gravity.CENTER));
        row.addView(check, new LinearLayout.LayoutParams(kit.dp(22), kit.dp(22)));

        LinearLayout textColumn = kit.column();
        textColumn.addView(kit.bold(title, 15, R.color.shell_text));
        kit.add(textColumn, kit.text(description, 12.5f, R.color.shell_text_muted), 2);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        textParams.leftMargin = kit.dp(12);
        textParams.rightMargin = kit.dp(12);
        row.addView(textColumn, textParams);
        row.addView(kit.iconBox(icon, false, 34, 18));

        // Reused for the initial state and after each toggle, so the selected state, check box
        // background and mark visibility always agree with goals.
        Runnable refresh = () -> {
            boolean selected = locked || goals.contains(key);
            row.setSelected(selected);
            check.setBackground(checkBox(selected));
            mark.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        };
        refresh.run();
        row.setAlpha(locked ? 0.78f : 1f);
        row.setContentDescription(String.format(Locale.ROOT, UiText.choose("%1$s，%2$s", "%1$s, %2$s"), title, description));
        row.setAccessibilityDelegate(OnboardingRoles.checkbox(locked));
        row.setFocusable(true);
        if (!locked) {
            row.setClickable(true);
            row.setOnClickListener(view -> {
                // remove() returns false when the key was absent, in which case it is added. One
                // line does the toggle both ways.
                if (!goals.remove(key)) goals.add(key);
                saveGoals();
                refresh.run();
                // Pop only when the goal was added.
                if (goals.contains(key)) OnboardingMotion.popIfEnabled(check);
                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
                // Only the footer is rebuilt here. The goals render key includes the recommended
                // count, so a toggle that changes it also makes the next onDeploy or poll tick
                // rebuild the whole step.
                renderGoalsFooter();
            });
        }
        return row;
    }

    /**
     * With no recommended permissions, the primary button skips straight to FINISH and the
     * secondary one offers PERMS. Otherwise the primary goes to PERMS with the count in its label,
     * and the secondary skips to FINISH.
     */
    private void renderGoalsFooter() {
        footer.removeAllViews();
        int recommended = PermissionGoals.recommendedCount(goals);
        if (recommended == 0) {
            footer.addView(kit.buttonBar(
                    kit.primary(UiText.choose("无需授权，下一步", "No permissions needed · Next"), view -> show(FINISH)),
                    kit.secondary(UiText.choose("仍然查看可选授权", "Review optional permissions"), view -> show(PERMS))),
                    OnboardingKit.matchWrap());
            return;
        }
        String label = String.format(Locale.ROOT,
                UiText.choose("下一步：开启 %d 项推荐授权", "Next: enable %d recommended permissions"),
                recommended);
        footer.addView(kit.buttonBar(
                kit.primary(label, view -> show(PERMS)),
                kit.secondary(UiText.choose("跳过授权，稍后在设置中开启", "Skip permissions for now"), view -> show(FINISH))),
                OnboardingKit.matchWrap());
    }

    // --- Step 2: permissions --------------------------------------------

    private void buildPerms() {
        // Builds the permission step around the shared panel view. If the panel is missing or
        // throws, a warning hint takes its place, and the footer label reflects recommended
        // progress.
        content.addView(kit.eyebrow(UiText.choose("第 3 步 · 授权", "Step 3 · Permissions")));
        kit.add(content, kit.heading(UiText.choose("按需授权", "Grant what you need"), false), 10);
        TextView lead = kit.lead(UiText.choose("全部可选，之后可在设置中修改。", "All optional. Change later in Settings."));
        lead.setMaxWidth(kit.dp(680));
        kit.add(content, lead, 8);

        View groups = null;
        try {
            groups = panel == null ? null : panel.view();
        } catch (RuntimeException error) {
            record("PERMISSION_PANEL", error);
        }
        if (groups != null) {
            // A view can have only one parent, so a panel view still attached from an earlier
            // render is detached before being added again.
            ViewParent parent = groups.getParent();
            if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(groups);
            kit.add(content, groups, 16);
        } else {
            kit.add(content, kit.hint(UiText.choose("授权状态暂时无法读取，可稍后在 设置 → 设备能力授权 中开启。", "Permission status is unavailable. You can enable permissions later in Settings → Device permissions."), OnboardingKit.Tone.WARN), 16);
        }

        int recommended = panel == null ? 0 : panel.recommendedTotal();
        int done = panel == null ? 0 : panel.recommendedDone();
        String label;
        // For example, 3 recommended with 1 enabled gives "Next · 1 of 3 on", and 3 of 3 gives
        // plain "Next". With nothing recommended, the label depends on whether anything was
        // granted.
        if (recommended > 0 && done >= recommended) {
            label = UiText.choose("下一步", "Next");
        } else if (recommended > 0) {
            label = String.format(Locale.ROOT, UiText.choose("下一步 · 已开启 %1$d / %2$d", "Next · %1$d of %2$d on"), done, recommended);
        } else {
            label = granted() > 0 ? UiText.choose("完成授权", "Done") : UiText.choose("暂不授权，继续", "Skip for now");
        }
        footer.addView(kit.buttonBar(kit.primary(label, view -> show(FINISH))), OnboardingKit.matchWrap());
    }

    // --- Step 3: finish --------------------------------------------------

    private int finishState() {
        switch (deploy.phase) {
            case RUNNING:
                return F_RUNNING;
            case SUCCEEDED:
                return environmentReady() ? F_READY : F_UNREADY;
            case FAILED:
                return F_FAILED;
            case PENDING:
                return F_PENDING;
            case UNREADY:
                return F_UNREADY;
            default:
                return environmentReady() ? F_READY : F_IDLE;
        }
    }

    /**
     * Picks the title, status line and detail text for the finish state, then adds the runtime and
     * permission cards and the footer. The status line is shown as the lead, and the longer text
     * is attached through InfoHint only when it is non-empty, which excludes the idle state.
     */
    private void buildFinish() {
        int finishState = finishState();
        String title;
        String pill;
        String lead;
        switch (finishState) {
            case F_RUNNING:
                title = UiText.choose("马上就好", "Almost there");
                pill = UiText.text("部署中");
                lead = UiText.choose("运行环境还在部署，完成后即可进入主界面并自动启动 Web。也可以先进入受限主界面查看配置和日志。", "The runtime is still deploying. When it finishes you can open the home screen and Web starts automatically. You can also enter the limited interface to view settings and logs.");
                break;
            case F_READY:
                title = UiText.choose("准备就绪", "All set");
                pill = UiText.text("已完成");
                lead = UiText.choose("运行环境已部署并通过检查。进入主界面后会自动启动 Web。", "The runtime is deployed and passed its checks. Web starts automatically on the home screen.");
                break;
            case F_FAILED:
            case F_PENDING:
                // A pending deployment uses the snapshot's own label as the title, while a failure
                // uses a fixed heading.
                title = finishState == F_PENDING
                        ? deploy.label()
                        : UiText.choose("部署未完成", "Deployment incomplete");
                pill = UiText.text("部署失败");
                lead = UiText.choose("部署没有完成，本页不会自动覆盖环境。请按下方原因处理后重试。", "Deployment did not finish. This page will not overwrite the environment automatically. Fix the cause below, then retry.");
                break;
            case F_UNREADY:
                title = UiText.choose("需要处理环境", "The environment needs attention");
                pill = UiText.text("待修复");
                lead = UiText.choose("维护步骤已结束，但环境就绪检查未通过。已停止自动跳转，请查看原因或进入受限主界面。", "Maintenance ended, but readiness checks did not pass. Automatic navigation stopped. Review the reason or enter the limited interface.");
                break;
            default:
                title = UiText.choose("还未开始部署", "Deployment has not started");
                pill = UiText.choose("回到第 1 步开始部署。", "Go back to step 1 to start deployment.");
                lead = "";
                break;
        }

        content.addView(kit.eyebrow(UiText.choose("第 4 步 · 完成", "Step 4 · Finish")));
        kit.add(content, kit.heading(title, false), 10);
        TextView leadView = kit.lead(pill);
        if (!lead.isEmpty()) InfoHint.bind(leadView, title, pill, lead);
        kit.add(content, leadView, 8);
        kit.add(content, runtimeCard(finishState), 18);
        kit.add(content, grantsCard(), 12);
        buildFinishFooter(finishState);
    }

    /** Footer actions follow MaintenanceFooterPolicy; the unstarted state
     *  offers a way back to step 1 instead of a retry. */
    private void buildFinishFooter(int state) {
        MaintenanceFooterPolicy.Model model = MaintenanceFooterPolicy.decide(
                state == F_RUNNING, state == F_PENDING, state == F_FAILED,
                state == F_UNREADY, state == F_READY);
        String label = state == F_IDLE
                ? UiText.choose("回到第 1 步", "Back to step 1")
                : retryLabel();
        // Inflated without attaching, so the footer receives it once through addView with
        // matchWrap parameters. Its own background and padding are cleared to fit the footer slot.
        View view = getLayoutInflater().inflate(R.layout.view_extract_footer, footer, false);
        view.setBackground(null);
        view.setPadding(0, 0, 0, 0);
        ExtractFooter controls = new ExtractFooter(this, kit, view);
        // A ready environment has no deployment action to retry.
        controls.setAllowRetry(state != F_READY);
        controls.retry().setOnClickListener(retryView -> {
            if (state == F_IDLE) show(WELCOME);
            else retry();
        });
        controls.enter().setOnClickListener(entryView -> {
            if (model.entry == MaintenanceFooterPolicy.Entry.PRIMARY) enterMain();
            else enterLimited();
        });
        controls.logs().setOnClickListener(logsView -> openLogs());
        controls.copy().setOnClickListener(copyView -> copySupport());
        controls.emergency().setOnClickListener(recoveryView -> openRecovery());
        controls.render(model, deploy, label, true);
        footer.addView(view, OnboardingKit.matchWrap());
    }

    /**
     * Builds the runtime status card. Its status pill comes from the phase, the stage bar and
     * stage list appear only when the snapshot has stages, and the failure or readiness message
     * depends on the finish state.
     */
    private View runtimeCard(int state) {
        LinearLayout card = kit.card();
        int kind = state;
        String pill;
        OnboardingKit.Tone tone;
        // An idle phase has no deploy pill of its own, so it reads "Ready" when an existing
        // environment passed its checks and "Not started" otherwise.
        if (deploy.phase == DeployStages.Phase.IDLE) {
            pill = state == F_READY
                    ? UiText.choose("已就绪", "Ready")
                    : UiText.choose("未开始", "Not started");
            tone = state == F_READY ? OnboardingKit.Tone.GOOD : OnboardingKit.Tone.NEUTRAL;
        } else {
            pill = DeployCard.pillText(deploy);
            tone = OnboardingKit.tone(deploy.phase);
        }
        card.addView(kit.cardHeader(UiText.choose("运行环境", "Runtime"), kit.pill(pill, tone)));
        if (deploy.phase != DeployStages.Phase.IDLE && deploy.total() > 0) {
            kit.add(card, kit.segmentBar(deploy), 10);
            kit.add(card, kit.stageList(deploy), 10);
        }
        if (kind == F_FAILED || kind == F_PENDING) {
            kit.add(card, kit.messageBox(failureText(), OnboardingKit.Tone.BAD), 12);
        } else if (kind == F_UNREADY) {
            kit.add(card, kit.messageBox(UiText.choose("维护步骤已结束，但环境就绪检查未通过。已停止自动跳转，请查看原因或进入受限主界面。", "Maintenance ended, but readiness checks did not pass. Automatic navigation stopped. Review the reason or enter the limited interface."), OnboardingKit.Tone.WARN), 12);
        }
        return card;
    }

    /**
     * Chooses the stage to report. A recorded last stage is rendered and compacted. Without one,
     * the current stage's title is used when current is 0 or more, and a fixed fallback pointing
     * to the maintenance logs is used otherwise.
     */
    private String failureText() {
        // The recorded stage text is compacted to at most 240 characters.
        String stage = deploy.lastStage.isEmpty()
                ? (deploy.current >= 0
                ? deploy.stages.get(deploy.current).title()
                : UiText.choose("旧记录未提供；请查看维护日志", "Not available in the old record; inspect maintenance logs"))
                : LogCompactor.compactReason(
                UiStateText.render(deploy.lastStage), 240);
        String detail = MaintenanceErrorText
                .render(deploy.detail);
        // Combines the operation title, the stage and the rendered detail. A null detail becomes
        // empty, so the message still formats.
        return String.format(Locale.ROOT,
                UiText.choose("未完成的操作：%1$s\n最后记录阶段：%2$s\n\n%3$s", "Unfinished operation: %1$s\nLast recorded stage: %2$s\n\n%3$s"),
                deploy.title(), stage, detail == null ? "" : detail);
    }

    /**
     * Counts rows whose second column is "1" as enabled. When the summary is empty or failed, the
     * total falls back to PermissionPanel.displayTotal(), so the pill still shows a meaningful
     * denominator.
     */
    private View grantsCard() {
        LinearLayout card = kit.card();
        List<String[]> rows = new ArrayList<>();
        try {
            rows = panel == null ? rows : panel.summary();
        } catch (RuntimeException error) {
            record("PERMISSION_SUMMARY", error);
        }
        int on = 0;
        for (String[] row : rows) if ("1".equals(row[1])) on++;
        String pill = String.format(Locale.ROOT, UiText.choose("已开启 %1$d / %2$d", "%1$d / %2$d enabled"), on, rows.isEmpty() ? PermissionPanel.displayTotal() : rows.size());
        card.addView(kit.cardHeader(UiText.choose("授权", "Permissions"), kit.pill(pill, on > 0 ? OnboardingKit.Tone.GOOD : OnboardingKit.Tone.NEUTRAL)));

        // Each permission is a chip marked with a check or a dash. Its content description spells
        // out enabled or not enabled for screen readers.
        OnboardingKit.FlowRow chips = new OnboardingKit.FlowRow(this, kit.dp(6), kit.dp(6), Gravity.START);
        for (String[] row : rows) {
            boolean enabled = "1".equals(row[1]);
            TextView chip = kit.pill(String.format(Locale.ROOT, enabled ? "✓ %s" : "– %s", row[0]),
                    enabled ? OnboardingKit.Tone.GOOD : OnboardingKit.Tone.NEUTRAL);
            chip.setContentDescription(String.format(Locale.ROOT, enabled ? UiText.choose("%s：已开启", "%s: enabled") : UiText.choose("%s：未开启", "%s: not enabled"), row[0]));
            chips.addView(chip, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        kit.add(card, chips, 10);

        List<String> missing = panel == null ? Collections.<String>emptyList() : panel.recommendedMissingNames();
        if (!missing.isEmpty()) {
            // Missing recommended permissions are joined with the separator for the current
            // language, and the hint makes clear they are optional.
            kit.add(card, kit.hint(String.format(Locale.ROOT, UiText.choose("按你选的用途，还建议开启：%s。不开也能先进入主界面。", "For the uses you picked, consider enabling: %s. You can enter the home screen without them."), String.join(UiText.choose("、", ", "), missing)), OnboardingKit.Tone.ACCENT), 10);
        }
        LinearLayout foot = kit.row();
        foot.addView(kit.fine(UiText.choose("授权可随时在 设置 → 设备能力授权 中修改或撤销。", "Permissions can be changed or revoked anytime in Settings → Device permissions.")), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // This local button shadows the toolbar back field. It returns to the permission step.
        Button back = kit.ghost(UiText.choose("返回授权", "Back to permissions"), view -> show(PERMS));
        back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        foot.addView(back);
        kit.add(card, foot, 8);
        return card;
    }

    // --- Actions ---------------------------------------------------------

    private String retryLabel() {
        // Asks for a retry label based on whether the current backup task's kind is the rebuild
        // kind. Any failure falls back to a generic "Retry deployment".
        try {
            return RuntimeMaintenanceStarter.retryLabel(RuntimeMaintenanceStarter.retryKind(this,
                    BackupTaskKinds.is("DSHA_REBUILD_V1",
                            BackupTask.get(this).snapshot().kind)), true);
        } catch (RuntimeException ignored) {
            return UiText.choose("重试部署", "Retry deployment");
        }
    }

    /**
     * Retry runs through a confirmation. After it is accepted, the monitor re-reads at once so the
     * finish page shows the new phase.
     */
    private void retry() {
        try {
            RuntimeMaintenanceStarter.confirmRetry(this, () -> {
                if (monitor != null) monitor.refreshNow();
            });
        } catch (RuntimeException error) {
            record("RETRY", error);
            toast(UiText.choose("无法开始重试，请查看维护记录。", "Could not start the retry. Check the maintenance record."));
        }
    }

    /**
     * Failures to open logs, copy the summary or open recovery are recorded and otherwise ignored.
     * copySupport() samples the support report first if the welcome step never did.
     */
    private void openLogs() {
        try { startActivity(DiagnosticActivity.downloadLogs(this)); }
        catch (RuntimeException error) { record("LOGS", error); }
    }

    private void copySupport() {
        try {
            if (support == null) support = DeviceSupportProbe.sample(this);
            DeviceSupportProbe.copy(this, support);
            toast(UiText.choose("已复制本机环境摘要。", "Copied the device summary."));
        } catch (RuntimeException error) { record("COPY_SUPPORT", error); }
    }

    private void openRecovery() {
        try { startActivity(new Intent(this, RecoveryActivity.class)); }
        catch (RuntimeException error) { record("RECOVERY", error); }
    }

    // --- Helpers ---------------------------------------------------------

    private GradientDrawable checkBox(boolean selected) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(kit.dp(7));
        if (selected) {
            drawable.setColor(kit.color(R.color.shell_accent));
        } else {
            drawable.setColor(Color.TRANSPARENT);
            drawable.setStroke(kit.dp(2), kit.color(R.color.shell_line_strong));
        }
        return drawable;
    }

    /** A vertical column whose measured width is capped at a maximum, so the
     *  wizard keeps a readable measure on wide screens. */
    static final class Capped extends LinearLayout {
        /**
         * No cap until setMax() is called, so the column measures like a normal LinearLayout.
         */
        private int max = Integer.MAX_VALUE;

        Capped(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        /**
         * Skips identical values, so render() can call this on every rebuild without requesting a
         * new layout.
         */
        void setMax(int pixels) {
            if (max == pixels) return;
            max = pixels;
            requestLayout();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Caps only bounded specs. An EXACTLY or AT_MOST width larger than max becomes EXACTLY
            // max, so the column fills exactly the cap, and its parent's CENTER_HORIZONTAL gravity
            // centers it. For example, a 1400px offer against a 1020px cap measures at 1020px.
            // UNSPECIFIED widths pass through unchanged.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && width > max) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(max, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
