/*
 * Wraps a row view in a Host frame that slides the row sideways to reveal a strip of action cells,
 * opened by a horizontal drag, by open(), or by an accessibility action. attach() moves the row
 * into a new Host at the row's old index with its old layout params, or only re-applies the Model
 * when the row is already wrapped. The Host builds one cell per Action and, when a touch is
 * released, decides whether to settle open or closed. A static map keyed by root view holds the
 * open Host for each window: opening a Host closes the one already there, and closing or detaching
 * a Host removes its own entry.
 */
package com.talverex.app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.talverex.app.R;
import com.talverex.app.util.SwipeGesture;
import com.talverex.app.util.UiText;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Reusable horizontal reveal wrapper for row quick actions.
 */
final class SwipeAction {

    /**
     * Maps each root view to the Host currently open under it. registerOpen reads it to close the
     * previous row before recording the new one.
     */
    private static final Map<View, Host> OPEN_HOSTS = new WeakHashMap<>();

    /**
     * Id of the custom accessibility action that opens the strip. It is installed on the wrapped
     * row, and removed again while the host is disabled.
     */
    static final int OPEN_ACTION = R.id.swipe_action_open;

    private SwipeAction() {}

    /**
     * One cell in the strip. The factories set only one of the two Runnables: run for plain
     * actions, confirm for destructive ones.
     */
    static final class Action {
        final CharSequence label;
        final CharSequence description;
        final int icon;
        final boolean destructive;
        final Runnable run;
        final Runnable confirm;

        private Action(CharSequence label, CharSequence description, int icon,
                boolean destructive, Runnable run, Runnable confirm) {
            this.label = label;
            this.description = description;
            this.icon = icon;
            this.destructive = destructive;
            this.run = run;
            this.confirm = confirm;
        }

        static Action of(CharSequence label, @DrawableRes int icon, Runnable run) {
            return new Action(label, null, icon, false, run, null);
        }

        static Action of(CharSequence label, CharSequence description,
                         @DrawableRes int icon, Runnable run) {
            return new Action(label, description, icon, false, run, null);
        }

        static Action destructive(CharSequence label, CharSequence description,
                                  @DrawableRes int icon, Runnable confirm) {
            return new Action(label, description, icon, true, null, confirm);
        }

        /**
         * A destructive action is selectable only with a confirm callback, and any other action
         * only with run. For example, destructive(label, desc, icon, null) gives a cell that is
         * shown disabled and ignores clicks.
         */
        boolean selectable() { return destructive ? confirm != null : run != null; }

        void select() {
            if (!selectable()) return;
            if (destructive) confirm.run();
            else run.run();
        }
    }

    /**
     * List order is the order of the cells in the strip. Null actions are dropped by add, so an
     * empty list means the row is never wrapped.
     */
    static final class Model {
        final List<Action> actions = new ArrayList<>();
        boolean enabled = true;

        Model add(Action action) {
            if (action != null) actions.add(action);
            return this;
        }

        /**
         * A null varargs array gives an empty model.
         */
        static Model of(Action... actions) {
            Model model = new Model();
            if (actions != null) {
                for (Action action : actions) model.add(action);
            }
            return model;
        }
    }

    /**
     * Returns the view the caller should now treat as the row. The target comes back unchanged
     * when the model has no actions, when the parent is not a ViewGroup or is a RecyclerView, or
     * when an ancestor scrolls horizontally.
     */
    static View attach(View target, Model model) {
        if (target == null || model == null || model.actions.isEmpty()) return target;
        ViewParent existing = target.getParent();
        // A wrapped row sits in the Host's content frame, so its Host is the grandparent.
        // Re-applying the model there keeps repeated calls from nesting Hosts.
        if (existing != null && existing.getParent() instanceof Host
                && ((Host) existing.getParent()).row() == target) {
            Host host = (Host) existing.getParent();
            host.apply(model);
            return host;
        }
        ViewParent p = target.getParent();
        if (!(p instanceof ViewGroup) ||
                p instanceof RecyclerView ||
                !supported(target)) {
            return target;
        }
        ViewGroup parent = (ViewGroup) p;
        // Index and params are read before removeView, so the Host takes the row's exact slot and
        // sizing.
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        parent.removeView(target);
        Host host = new Host(target.getContext());
        host.setRow(target);
        parent.addView(host, index, params);
        // apply runs after addView, so supported(this) walks the real ancestors. Before that the
        // Host has no parent, and the check would pass trivially.
        host.apply(model);
        return host;
    }

    /**
     * Returns a bare Host that stays disabled until the caller calls setRow and then apply with a
     * non-empty model.
     */
    static Host host(Context ctx) { return new Host(ctx); }

    /**
     * Walks up the ancestors and skips Host frames. The row is rejected if any ancestor is a
     * HorizontalScrollView or can currently scroll either way, because a sideways swipe there
     * would compete with that scrolling. A null row counts as supported.
     */
    static boolean supported(View row) {
        ViewParent parent = row == null ? null : row.getParent();
        while (parent instanceof View) {
            View view = (View) parent;
            if (view instanceof Host) {
                parent = view.getParent();
                continue;
            }
            if (view instanceof HorizontalScrollView) return false;
            if (view.canScrollHorizontally(-1) || view.canScrollHorizontally(+1)) return false;
            parent = view.getParent();
        }
        return true;
    }

    /**
     * The strip is added before the content frame, so the opaque content draws over it and shows
     * it only while translated.
     */
    static final class Host extends FrameLayout {
        private final LinearLayout strip;
        private final FrameLayout content;
        private final List<TextView> cells = new ArrayList<>();
        private View row;
        private Model model = new Model();
        /**
         * This is a field of its own and is separate from View.isEnabled(). It is recomputed in
         * apply and onAttachedToWindow from the model and from supported().
         */
        private boolean enabled;
        private boolean open;
        private final int touchSlop;
        private float downX;
        private float downY;
        private boolean intercepting;
        private boolean dragging;
        /**
         * Records whether the gesture began with the host open, so the drag offset starts from the
         * open position.
         */
        private boolean openAtDown;
        /**
         * Last positive measured strip width. It is kept so offsets stay stable while the strip
         * reports no measurement.
         */
        private int measuredStripWidth;

        Host(Context ctx) {
            super(ctx);
            touchSlop = ViewConfiguration.get(ctx).getScaledTouchSlop();
            strip = new LinearLayout(ctx);
            strip.setOrientation(LinearLayout.HORIZONTAL);
            strip.setGravity(Gravity.CENTER_VERTICAL);
            // INVISIBLE rather than GONE keeps the strip measured by the FrameLayout, so
            // stripWidth can read a real width before the first open.
            strip.setVisibility(INVISIBLE);
            strip.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            addView(strip, new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END));

            content = new FrameLayout(ctx);
            // The opaque background hides the strip behind the row while closed.
            content.setBackgroundColor(ctx.getColor(R.color.shell_surface));
            addView(content, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        /**
         * Swaps out any previous row. A null child is ignored.
         */
        void setRow(View child) {
            if (child == null) return;
            if (row != null) content.removeView(row);
            row = child;
            content.addView(child, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            installAccessibility(child);
        }

        View row() { return row; }
        View strip() { return strip; }
        boolean isOpen() { return open; }
        boolean enabled() { return enabled; }
        float translation() { return content.getTranslationX(); }

        /**
         * A null source becomes an empty model, which disables the host. The host is closed
         * without animation, and the cells are rebuilt so cells from a previous model never show.
         */
        void apply(Model source) {
            model = source == null ? new Model() : source;
            enabled = model.enabled && !model.actions.isEmpty() && supported(this);
            close(false);
            rebuildStrip();
            updateAccessibility();
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Re-evaluated here because supported(this) depends on ancestors, which can change
            // between apply and attachment.
            enabled = model.enabled && !model.actions.isEmpty() && supported(this);
            updateAccessibility();
        }
        /**
         * Detaching drops this host from the open map, so a later open elsewhere does not try to
         * close a removed row.
         */
        @Override protected void onDetachedFromWindow() { unregister(); super.onDetachedFromWindow(); }

        private void rebuildStrip() {
            strip.removeAllViews();
            cells.clear();
            for (Action action : model.actions) {
                TextView cell = actionCell(action);
                cells.add(cell);
                strip.addView(cell, new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            }
            strip.setVisibility(INVISIBLE);
            strip.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            // Clearing the cache makes stripWidth re-read the measurement, or fall back to the
            // estimate, for the new set of cells.
            measuredStripWidth = 0;
        }

        private TextView actionCell(Action action) {
            Context ctx = getContext();
            TextView cell = new TextView(ctx);
            cell.setText(action.label);
            cell.setTextSize(12.5f);
            cell.setTypeface(null, Typeface.BOLD);
            cell.setIncludeFontPadding(false);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(dp(12), dp(8), dp(12), dp(8));
            cell.setMinWidth(dp(84));
            cell.setMaxLines(2);
            cell.setEllipsize(TextUtils.TruncateAt.END);
            cell.setSingleLine(false);
            cell.setTextColor(ctx.getColor(action.destructive
                    ? R.color.shell_on_accent : R.color.shell_text));
            cell.setBackgroundColor(ctx.getColor(action.destructive
                    ? R.color.shell_bad : R.color.shell_raised));
            if (action.icon != 0) {
                Drawable icon = ctx.getDrawable(action.icon);
                if (icon != null) {
                    Drawable image = icon.mutate();
                    image.setTint(ctx.getColor(action.destructive
                            ? R.color.shell_on_accent : R.color.shell_text));
                    image.setBounds(0, 0, dp(16), dp(16));
                    cell.setCompoundDrawables(null, image, null, null);
                    cell.setCompoundDrawablePadding(dp(4));
                    // With an icon on top, vertical padding shrinks from 8dp to 6dp to make room.
                    cell.setPadding(dp(12), dp(6), dp(12), dp(6));
                }
            }
            // Screen readers get the label, plus the description after a separator when one is
            // given.
            cell.setContentDescription(TextUtils.isEmpty(action.description)
                    ? action.label : action.label + " · " + action.description);
            cell.setFocusable(true);
            cell.setClickable(true);
            boolean selectable = action.selectable();
            PressFeedback.disabled(cell, !selectable, selectable ? null :
                    UiText.choose("需要确认后才能执行", "Confirmation required first"));
            // The click re-checks selectable, runs the action and then slides the row closed.
            cell.setOnClickListener(v -> {
                if (!action.selectable()) return;
                action.select();
                close(true);
            });
            PressFeedback.attach(cell, PressFeedback.Variant.BUTTON);
            return cell;
        }

        /**
         * The handler checks enabled when it runs, so a stale action on a disabled host returns
         * false and does nothing.
         */
        private void installAccessibility(View child) {
            ViewCompat.replaceAccessibilityAction(child,
                    new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                            OPEN_ACTION, UiText.choose("显示操作", "Show actions")),
                    null,
                    (view, arguments) -> {
                        if (!enabled) return false;
                        open(true);
                        return true;
                    });
        }

        private void updateAccessibility() {
            if (row == null) return;
            if (enabled) {
                installAccessibility(row);
            } else {
                // A null label with a null command removes the open action from the row.
                ViewCompat.replaceAccessibilityAction(row,
                        new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                                OPEN_ACTION, UiText.choose("显示操作", "Show actions")),
                        null, null);
            }
        }

        /**
         * Registering first closes any other open host in the same window. With focus true, focus
         * moves to the first cell, which is useful for keyboard and accessibility users.
         */
        void open(boolean focus) {
            if (!enabled) return;
            open = true;
            registerOpen();
            strip.setVisibility(VISIBLE);
            strip.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            for (TextView cell : cells) cell.setFocusable(true);
            animateContent(SwipeGesture.settleOffset(true, stripWidth(), rtl()));
            if (row != null) row.announceForAccessibility(UiText.choose("已显示操作", "Actions shown"));
            if (focus && !cells.isEmpty()) cells.get(0).requestFocus();
        }

        /**
         * open is cleared and the map entry dropped at once. With animation, afterSettle hides the
         * strip when the slide reaches 0; without animation, everything resets immediately.
         */
        void close(boolean animate) {
            open = false;
            unregister();
            if (animate && UiMotion.animationsEnabled(getContext())) {
                animateContent(0f);
            } else {
                content.animate().cancel();
                content.setTranslationX(0f);
                strip.setVisibility(INVISIBLE);
                strip.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
        }

        /**
         * Cancelling first lets a new target replace an in-flight slide. When animations are off,
         * the content jumps to x and afterSettle runs directly.
         */
        private void animateContent(float x) {
            content.animate().cancel();
            if (!UiMotion.animationsEnabled(getContext())) {
                content.setTranslationX(x);
                afterSettle(x);
                return;
            }
            content.animate().translationX(x).setDuration(200)
                    .setInterpolator(UiMotion.standard())
                    .withEndAction(() -> afterSettle(x)).start();
        }

        /**
         * Only a settle at 0 hides the strip, so open targets leave it visible.
         */
        private void afterSettle(float x) {
            if (x != 0f) return;
            strip.setVisibility(INVISIBLE);
            strip.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }

        private void registerOpen() {
            View root = getRootView();
            Host current = OPEN_HOSTS.get(root);
            if (current != null && current != this) current.close(true);
            OPEN_HOSTS.put(root, this);
        }

        /**
         * The entry is removed only if it is this host, so closing a stale host never unregisters
         * another.
         */
        private void unregister() {
            View root = getRootView();
            if (OPEN_HOSTS.get(root) == this) OPEN_HOSTS.remove(root);
        }

        /**
         * Falls back to 84dp per action until a measurement arrives. For example, 3 actions at
         * density 2 give 168 × 3 = 504 px. Once a positive measurement such as 520 is seen, it is
         * kept even if later reads return 0. An empty model still yields one cell's width.
         */
        private int stripWidth() {
            int measured = strip.getMeasuredWidth();
            if (measured > 0) measuredStripWidth = measured;
            return measuredStripWidth > 0
                    ? measuredStripWidth : dp(84) * Math.max(1, model.actions.size());
        }

        private boolean rtl() { return getLayoutDirection() == LAYOUT_DIRECTION_RTL; }

        /**
         * Hit test in Host coordinates. The strip is never translated, so its layout bounds match
         * where it is drawn. An invisible strip never counts.
         */
        private boolean insideStrip(MotionEvent event) {
            if (strip.getVisibility() != VISIBLE) return false;
            return event.getX() >= strip.getLeft() && event.getX() <= strip.getRight() &&
                    event.getY() >= strip.getTop() && event.getY() <= strip.getBottom();
        }

        @Override public boolean onInterceptTouchEvent(MotionEvent event) {
            if (!enabled) return false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX(); downY = event.getY(); dragging = false;
                    openAtDown = open;
                    // An open host takes touches outside the strip, so a tap on the row closes it:
                    // on release, dragging is false and openAtDown is true, so settle(false).
                    // Touches inside the strip still reach the cells.
                    intercepting = open && !insideStrip(event);
                    return intercepting;
                case MotionEvent.ACTION_MOVE:
                    if (intercepting) return true;
                    float dx = event.getX() - downX;
                    float dy = event.getY() - downY;
                    // A closed host intercepts only after SwipeGesture reports horizontal movement
                    // past the slop in the reveal direction. Ancestors are then told not to
                    // intercept, so a vertical list cannot take over the drag.
                    if (SwipeGesture.horizontal(dx, dy, touchSlop) &&
                            SwipeGesture.revealDirection(dx, rtl())) {
                        intercepting = true;
                        dragging = true;
                        ViewParent parent = getParent();
                        if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                        return true;
                    }
                    return false;
                default:
                    return intercepting;
            }
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            if (!enabled) return false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getX() - downX;
                    // When the gesture started open, the offset is the open target plus dx,
                    // clamped to plus or minus the strip width. With width 504 and a sum of 600,
                    // the offset is 504.
                    if (Math.abs(dx) > touchSlop) dragging = true;
                    float offset;
                    if (openAtDown) {
                        int width = stripWidth();
                        offset = Math.max(-width, Math.min(width, openTarget() + dx));
                    } else {
                        offset = SwipeGesture.dragOffset(dx, stripWidth(), rtl());
                    }
                    content.setTranslationX(offset);
                    // The strip is visible whenever the content is displaced at all.
                    strip.setVisibility(offset == 0f ? INVISIBLE : VISIBLE);
                    return true;
                case MotionEvent.ACTION_UP:
                    // A release from open without a drag is a tap and closes the row. Otherwise
                    // SwipeGesture.opens decides from the final translation and the strip width.
                    boolean snap = dragging || !openAtDown;
                    settle(snap && SwipeGesture.opens(content.getTranslationX(), stripWidth()));
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture always settles closed.
                    settle(false);
                    return true;
                default:
                    return true;
            }
        }

        private float openTarget() {
            return SwipeGesture.settleOffset(true, stripWidth(), rtl());
        }

        /**
         * Opening also requires enabled. On open, the host registers and shows the strip before
         * animating; on close, it unregisters and leaves hiding the strip to afterSettle.
         */
        private void settle(boolean shouldOpen) {
            open = shouldOpen && enabled;
            if (open) {
                registerOpen();
                strip.setVisibility(VISIBLE);
                strip.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            } else {
                unregister();
            }
            animateContent(SwipeGesture.settleOffset(open, stripWidth(), rtl()));
        }

        /**
         * Converts dp to pixels, rounded to the nearest pixel.
         */
        private int dp(int value) {
            return Math.round(value * getResources().getDisplayMetrics().density);
        }
    }
}
