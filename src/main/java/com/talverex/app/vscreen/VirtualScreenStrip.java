/*
 * Shows a thin clickable header strip naming the app currently targeted on the virtual screen,
 * with a close button that collapses the strip. start() asks for an insets pass, starts an alpha
 * animation on the accent line and launches one worker thread that polls session.targetStatus()
 * every 4 s. Each poll result is posted back to the main thread, which rewrites the label and the
 * strip's spoken description. dismiss() sets the shared volatile closed flag, stops the animation
 * and the worker, drops pending posts and detaches the view, and after that every path returns
 * early. Tapping anywhere but the close button opens VirtualScreenActivity.
 */
package com.talverex.app.vscreen;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talverex.app.R;
import com.talverex.app.ui.UiMotion;
import com.talverex.app.util.UiText;
import com.talverex.app.util.VirtualScreenPreviewPolicy;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class VirtualScreenStrip {
    /**
     * The 3 dp accent line plus the 24 dp label row add up to this height.
     */
    private static final int VISUAL_HEIGHT_DP = 27;
    /**
     * Delay between the end of one target poll and the start of the next.
     */
    static final long TARGET_REFRESH_MS = 4_000L;

    private final Activity activity;
    private final VirtualScreenManager session;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final FrameLayout root;
    private final View line;
    private final TextView label;
    /**
     * Package-to-label cache. Only refreshTarget reaches it, so only the worker thread reads or
     * writes it, and entries are never evicted.
     */
    private final Map<String, String> appLabels = new HashMap<>();
    /**
     * Created in start() and released in dismiss(), so it is null before the first and after the
     * second.
     */
    private ScheduledExecutorService worker;
    private ObjectAnimator breathing;

    // Written on the UI thread but read from the worker.
    private volatile boolean closed;

    /**
     * Builds the whole view tree up front and attaches nothing to a window. The insets listener
     * casts the layout params, so the parent must supply FrameLayout.LayoutParams.
     */
    VirtualScreenStrip(Activity activity, VirtualScreenManager session) {
        this.activity = activity;
        this.session = session;
        root = new FrameLayout(activity);
        root.setId(R.id.vscreen_preview_strip);
        root.setClickable(true);
        root.setFocusable(true);
        root.setOnClickListener(value -> open());
        // Keeps the strip below the system bars and the display cutout.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            // The combined top inset is the deeper of the two. For example, a 63 px status bar
            // under an 80 px cutout gives 80, so the strip starts 80 px down.
            int dodgeTop = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout()).top;
            FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) view.getLayoutParams();
            // setLayoutParams requests a layout, so an unchanged margin is skipped to avoid
            // needless relayouts on repeated insets dispatches.
            if (params != null && params.topMargin != dodgeTop) {
                params.topMargin = dodgeTop;
                view.setLayoutParams(params);
            }
            return insets;
        });

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setElevation(dp(6));

        line = new View(activity);
        line.setBackgroundColor(activity.getColor(R.color.shell_accent));
        content.addView(line, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(3)));

        LinearLayout labelRow = new LinearLayout(activity);
        labelRow.setOrientation(LinearLayout.HORIZONTAL);
        labelRow.setGravity(Gravity.CENTER_VERTICAL);
        // The right inset keeps text clear of the close button that is
        // overlaid on it.
        labelRow.setPadding(dp(10), 0, dp(44), 0);
        labelRow.setBackgroundColor(activity.getColor(R.color.card));
        label = new TextView(activity);
        label.setSingleLine(true);
        label.setTextSize(11);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setTextColor(activity.getColor(R.color.text));
        // The root carries the full spoken description set in setLabel, so the visible label is
        // hidden from accessibility and the target is not read twice.
        label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Zero width with weight 1 lets the label fill the space left of the right padding, so
        // ellipsizing starts at the row's end.
        labelRow.addView(label, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1));
        content.addView(labelRow, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(24)));

        // 27dp visual header; the close button keeps a 40dp touch height.
        root.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(VISUAL_HEIGHT_DP), Gravity.TOP));
        // The close button lies above the full-width open target, so tapping it
        // collapses the strip instead of opening the virtual screen.
        TextView close = new TextView(activity);
        close.setText("\u00d7");
        close.setTextSize(18);
        close.setGravity(Gravity.CENTER);
        // Of the 40 dp touch height, 13 dp of bottom padding leaves 27 dp for centering, so the
        // glyph sits in the middle of the visible header and the strip below it stays tappable.
        close.setPadding(0, 0, 0, dp(13));
        close.setTextColor(activity.getColor(R.color.text_secondary));
        close.setBackgroundResource(R.drawable.bg_action_plain);
        close.setContentDescription(UiText.choose(
                "\u6536\u8d77\u865a\u62df\u5c4f\u63d0\u793a\u6761", "Hide the virtual screen strip"));
        close.setOnClickListener(value -> {
            // A click that was already queued when dismiss() ran is ignored.
            if (closed) {
                return;
            }
            VirtualScreenPreviewSettings.collapse(activity);
            session.foreground().refresh();
        });
        // The 44 dp width matches the label row's 44 dp right padding, so text never runs under
        // the button.
        root.addView(close, new FrameLayout.LayoutParams(
                dp(44), dp(TOUCH_HEIGHT_DP), Gravity.TOP | Gravity.END));
        // Fills the label and description with the generic no-target wording before the first poll
        // returns.
        setLabel("", "");
    }

    View view() {
        return root;
    }

    /**
     * Call this on the main thread after the view is attached. It does nothing once dismissed, so
     * a dismissed strip cannot be restarted.
     */
    void start() {
        if (closed) {
            return;
        }
        // Request a fresh insets pass so the top margin is applied.
        root.requestApplyInsets();
        if (UiMotion.animationsEnabled(activity)) {
            startBreathing();
        } else {
            // Without animation the line stays fully opaque instead of starting at 0.35 alpha.
            line.setAlpha(1f);
        }
        worker = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "vscreen-strip-target");
            thread.setDaemon(true);
            return thread;
        });
        // The next tick is scheduled after a refresh completes, so a slow
        // channel self-throttles instead of piling up requests.
        worker.scheduleWithFixedDelay(
                this::refreshTarget, 0L, TARGET_REFRESH_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Call this on the main thread, because it cancels the animator and removes the view; repeated
     * calls do nothing. closed is set first, so an in-flight refreshTarget or a queued post drops
     * its result.
     */
    void dismiss() {
        if (closed) {
            return;
        }
        closed = true;
        ObjectAnimator animation = breathing;
        if (animation != null) {
            animation.cancel();
            breathing = null;
        }
        ScheduledExecutorService executor = worker;
        if (executor != null) {
            // Interrupts a poll that is in progress and cancels the periodic task.
            executor.shutdownNow();
            worker = null;
        }
        // Removes label updates posted by dispatch that have not run yet; dispatch is this
        // handler's only user.
        main.removeCallbacksAndMessages(null);
        label.setText("");
        ViewParent parent = root.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(root);
        }
    }

    /**
     * Each cycle is 800 ms from 0.35 up to 1 and 800 ms back, 1.6 s in all, repeating until
     * dismiss() cancels it.
     */
    private void startBreathing() {
        // Alpha-only breathing of the accent line; it never resizes.
        line.setAlpha(0.35f);
        breathing = ObjectAnimator.ofFloat(line, "alpha", 0.35f, 1f);
        breathing.setDuration(800L);
        breathing.setRepeatMode(ValueAnimator.REVERSE);
        breathing.setRepeatCount(ValueAnimator.INFINITE);
        breathing.setInterpolator(new LinearInterpolator());
        breathing.start();
    }

    /**
     * Runs on the worker. A package counts only when the status reports both ok and
     * packageVerified. A null status, any other response, or a RuntimeException leaves both names
     * empty, so the label falls back to the generic wording instead of keeping a stale target.
     */
    private void refreshTarget() {
        if (closed) {
            return;
        }
        String packageName = "";
        String appName = "";
        try {
            JSONObject status = session.targetStatus();
            if (status != null && status.optBoolean("ok") && status.optBoolean("packageVerified")) {
                packageName = status.optString("package", "");
            }
            if (!packageName.isEmpty()) {
                appName = appLabel(packageName);
            }
        } catch (RuntimeException ignored) {
            packageName = "";
        }
        dispatch(appName, packageName);
    }

    /**
     * closed is checked here and again on the main thread. If dismiss() runs after this check but
     * before the post, removeCallbacksAndMessages has already run, so the inner check is what
     * stops the update.
     */
    private void dispatch(String appName, String packageName) {
        if (closed) {
            return;
        }
        main.post(() -> {
            if (!closed) {
                setLabel(appName, packageName);
            }
        });
    }

    /**
     * Main thread only. Both texts come from VirtualScreenPreviewPolicy with the same code-point
     * cap. When targetLabel is empty, the description omits the target and only says that tapping
     * opens controls.
     */
    private void setLabel(String appName, String packageName) {
        String prefix = UiText.choose("\u865a\u62df\u5c4f \u00b7 ", "Virtual screen \u00b7 ");
        String empty = UiText.choose(
                "\u865a\u62df\u5c4f\u64cd\u4f5c\u4e2d", "Operating the virtual screen");
        String text = VirtualScreenPreviewPolicy.stripText(
                appName, packageName, empty, prefix,
                VirtualScreenPreviewPolicy.STRIP_LABEL_MAX_CODE_POINTS);
        label.setText(text);
        String target = VirtualScreenPreviewPolicy.targetLabel(appName, packageName,
                VirtualScreenPreviewPolicy.STRIP_LABEL_MAX_CODE_POINTS);
        root.setContentDescription(target.isEmpty()
                ? UiText.choose("\u865a\u62df\u5c4f\u64cd\u4f5c\u4e2d\uff0c\u70b9\u6309\u6253\u5f00\u63a7\u5236",
                "Operating the virtual screen. Tap to open controls.")
                : String.format(UiText.choose(
                        "\u865a\u62df\u5c4f\u64cd\u4f5c\u4e2d\uff1a%s\uff0c\u70b9\u6309\u6253\u5f00\u63a7\u5236",
                        "Operating the virtual screen: %s. Tap to open controls."), target));
    }

    // Cached per package; the 32-character cut happens in the presentation
    // policy.
    private String appLabel(String packageName) {
        // A failed lookup is cached as an empty string too, so a missing package is not queried
        // again on every 4 s poll.
        String cached = appLabels.get(packageName);
        if (cached != null) {
            return cached;
        }
        String label = "";
        try {
            PackageManager pm = activity.getPackageManager();
            CharSequence raw = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
            // Surrounding whitespace is trimmed before the value is cached.
            label = raw == null ? "" : raw.toString().trim();
        } catch (Exception ignored) {
            label = "";
        }
        appLabels.put(packageName, label);
        return label;
    }

    /**
     * REORDER_TO_FRONT brings an existing VirtualScreenActivity forward instead of stacking a new
     * one. Launch failures are swallowed, so a tap cannot crash the host activity.
     */
    private void open() {
        try {
            activity.startActivity(new Intent(activity, VirtualScreenActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * For example, at density 2.75 a 27 dp height becomes 74.25, which rounds to 74 px.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Because it is a static constant, the constructor can use it even though it is declared
     * below.
     */
    private static final int TOUCH_HEIGHT_DP = 40;
}
