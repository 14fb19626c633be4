/*
 * Shows a top-of-screen overlay that asks the user to allow, deny or allow-for-this-turn one
 * capability request, and reports the choice once through a Decision callback. show() returns a
 * Pending handle at once and builds the view later on the main-thread Handler, and every change to
 * view, active and sequence runs on that thread. Only one prompt is shown at a time, because a new
 * one first dismisses the old one with a null answer. A running sequence number ties each click
 * and watchdog tick to the prompt that created it, and finish() is the single exit that removes
 * the view and answers.
 */
package com.talverex.app.assistant;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talverex.app.capabilities.CapabilityRequest;
import com.talverex.app.control.OwnedScreenOverlay;
import com.talverex.app.control.ScreenControlConfirmation;
import com.talverex.app.util.ScreenTarget;
import com.talverex.app.util.SensitiveAppPolicy;
import com.talverex.app.util.SensitiveData;
import com.talverex.app.util.UiText;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class AssistantConfirmationWindow implements AutoCloseable {
    private final Context context;
    private final WindowManager manager;
    private final Handler main = new Handler(Looper.getMainLooper());
    private LinearLayout view;
    private Pending active;
    private long sequence;
    /**
     * Set by close() on the caller's thread and read by Pending.valid(), hence volatile; once it
     * is set, every Pending reports invalid.
     */
    private volatile boolean closed;

    AssistantConfirmationWindow(Context context) {
        this.context = context;
        this.manager = context.getSystemService(WindowManager.class);
    }

    ScreenControlConfirmation.Prompt show(
            CapabilityRequest request, ScreenTarget target,
            java.util.function.BooleanSupplier current,
            Consumer<ScreenControlConfirmation.Decision> answer) {
        Pending pending = new Pending(request, current, answer);
        main.post(() -> {
            // The request may have been cancelled or may have expired before this runs, in which
            // case it is answered null with window id -1 and nothing is shown.
            if (!pending.valid()) { pending.answer(null, -1); return; }
            finish(null);
            // Checked again because finish(null) has just run the previous prompt's answer
            // callback.
            if (!pending.valid()) { pending.answer(null, -1); return; }
            active = pending;
            // Starting from 0, finish bumps sequence to 1 and this makes it 2, so seq is 2; any
            // later finish moves it to 3, and clicks or watch ticks from this view stop matching.
            long seq = ++sequence;
            view = new LinearLayout(context);
            view.setOrientation(LinearLayout.VERTICAL);
            view.setPadding(22, 18, 22, 18);
            view.setBackgroundColor(0xff192435);
            TextView info = new TextView(context);
            info.setTextColor(0xffffffff);
            info.setMaxLines(8);
            info.setText(String.format(UiText.choose(
                    "允许本次手机操作？\n%s\n%s",
                    "Allow this phone action?\n%s\n%s"),
                    target == null ? "" : target.packageName,
                    SensitiveData.redact(request.action)));
            view.addView(info);
            Button allow = new Button(context);
            allow.setText(UiText.choose("允许本次", "Allow once"));
            view.addView(allow);
            allow.setOnClickListener(click -> {
                // Ignores taps that arrive after this prompt was dismissed or replaced.
                if (active == pending && sequence == seq) finish(true);
            });
            Button deny = new Button(context);
            deny.setText(UiText.choose("拒绝", "Deny"));
            view.addView(deny);
            deny.setOnClickListener(click -> {
                if (active == pending && sequence == seq) finish(false);
            });
            // Only operations that target an application offer "allow this app".
            boolean targeted = target != null || "external.open".equals(request.capability);
            Button session = new Button(context);
            session.setVisibility(targeted ? View.VISIBLE : View.GONE);
            session.setText(target != null && SensitiveAppPolicy.sensitive(target.packageName)
                    ? UiText.choose("本轮允许此应用（敏感：每 5 次再确认）",
                    "Allow this app this turn (sensitive: re-ask every 5)")
                    : UiText.choose("本轮允许此应用", "Allow this app for this turn"));
            LinearLayout.LayoutParams sessionParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            sessionParams.topMargin = 18;
            view.addView(session, sessionParams);
            session.setOnClickListener(click -> {
                // Marks the decision as covering the whole turn; Pending.answer keeps that flag
                // only when the result is true.
                if (active == pending && sequence == seq) finish(true, true);
            });
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP;
            params.y = 90;
            // The layout listener and the post after attach both pass the view to
            // AssistantWindow.publish under "assistant-confirm", the same tag that finish clears
            // through OwnedScreenOverlay.clear.
            view.addOnLayoutChangeListener((candidate, left, top, right, bottom,
                                            oldLeft, oldTop, oldRight, oldBottom) ->
                    AssistantWindow.publish(view, "assistant-confirm", false));
            try {
                manager.addView(view, params);
                view.post(() -> AssistantWindow.publish(view, "assistant-confirm", false));
            } catch (RuntimeException failure) {
                finish(null);
                return;
            }
            // The prompt closes 60 seconds after it is shown, on top of the request's own deadline
            // that valid() checks.
            watch(pending, seq, SystemClock.elapsedRealtime() + 60_000L);
        });
        return pending;
    }

    /**
     * Polls at most every 100 ms: with 250 ms left the delay is 100, with 30 ms left it is 30, and
     * past the deadline it is 1, after which the tick calls finish(null); a tick for a replaced
     * prompt simply stops.
     */
    private void watch(Pending pending, long seq, long deadline) {
        main.postDelayed(() -> {
            if (active != pending || sequence != seq) return;
            if (!pending.valid() || SystemClock.elapsedRealtime() >= deadline) {
                finish(null);
                return;
            }
            watch(pending, seq, deadline);
        }, Math.min(100L, Math.max(1L, deadline - SystemClock.elapsedRealtime())));
    }

    /**
     * Returns the accessibility window id of the shown view, or -1 when there is no view or no
     * node, or when the call throws; the node is recycled in every case.
     */
    private int windowId() {
        AccessibilityNodeInfo info = null;
        try {
            info = view == null ? null : view.createAccessibilityNodeInfo();
            return info == null ? -1 : info.getWindowId();
        } catch (RuntimeException ignored) {
            return -1;
        } finally {
            if (info != null) info.recycle();
        }
    }

    private void finish(Boolean result) {
        finish(result, false);
    }

    private void finish(Boolean result, boolean forSession) {
        // Bumped first, so any click or watch tick queued for the current view no longer matches.
        sequence++;
        Pending pending = active;
        active = null;
        // Read while the view is still in place, before it is removed below.
        int id = windowId();
        // A result reached after the request was cancelled, expired or lost overlay permission is
        // reported as null instead.
        final Boolean checked = pending == null || !pending.valid() ? null : result;
        OwnedScreenOverlay.clear("assistant-confirm");
        if (view != null) {
            try { manager.removeViewImmediate(view); } catch (RuntimeException ignored) {}
        }
        view = null;
        if (pending != null) pending.answer(checked, id, forSession);
    }

    @Override
    public void close() {
        // Makes every Pending invalid at once, while the visible prompt is dismissed on the main
        // thread.
        closed = true;
        main.post(() -> finish(null));
    }

    private final class Pending implements ScreenControlConfirmation.Prompt {
        final CapabilityRequest request;
        final java.util.function.BooleanSupplier current;
        Consumer<ScreenControlConfirmation.Decision> answer;
        final AtomicBoolean canceled = new AtomicBoolean();

        Pending(CapabilityRequest request, java.util.function.BooleanSupplier current,
                Consumer<ScreenControlConfirmation.Decision> answer) {
            this.request = request;
            this.current = current;
            this.answer = answer;
        }

        /**
         * Any exception thrown by these checks or by the supplier counts as invalid.
         */
        boolean valid() {
            try {
                return !closed && !canceled.get() && Settings.canDrawOverlays(context) &&
                        request.deadlineElapsedRealtimeMillis > SystemClock.elapsedRealtime() &&
                        current.getAsBoolean();
            } catch (RuntimeException failure) {
                return false;
            }
        }

        void answer(Boolean result, int id) { answer(result, id, false); }

        void answer(Boolean result, int id, boolean forSession) {
            Consumer<ScreenControlConfirmation.Decision> consumer = answer;
            // Cleared before calling out, so each Pending delivers at most one Decision even when
            // both finish and close reach it.
            answer = null;
            if (consumer != null) {
                consumer.accept(new ScreenControlConfirmation.Decision(
                        result, id, forSession && Boolean.TRUE.equals(result)));
            }
        }

        @Override public void close() {
            canceled.set(true);
            main.post(() -> {
                // A prompt that is still queued or already answered is not active, so it gets a
                // direct null answer, which does nothing once a Decision has been delivered.
                if (active == this) finish(null);
                else answer(null, -1);
            });
        }
    }
}
