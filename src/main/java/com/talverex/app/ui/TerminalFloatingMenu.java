/*
 * Renders a 48dp square monospace button over a parent view that can be moved by drag, by D-pad
 * keys or by an accessibility reset action. Its position is stored as a docked side plus a
 * vertical fraction, and constrain() turns these into X and Y through TerminalWorkspacePolicy,
 * using the parent's padded size, a 12dp margin and reserveBottom. A drag moves the button freely
 * inside the parent, and on release it recomputes side and fraction, then snaps through
 * constrain(). Touch, focus and key input call wake() for full opacity, while scheduleDim() fades
 * it to 45% after 2.5 s.
 */
package com.talverex.app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.ViewCompat;

import com.talverex.app.R;
import com.talverex.app.util.TerminalWorkspacePolicy;
import com.talverex.app.util.UiText;

/**
 * Draggable floating menu button that docks to either side of its parent
 * and dims itself while idle.
 */
final class TerminalFloatingMenu extends AppCompatTextView {
    /**
     * Touch slop in pixels from ViewConfiguration; moving farther than this from the down point
     * turns a press into a drag.
     */
    private final int slop;
    /**
     * Docked side and vertical fraction of the usable span; right side and 0.6 are also what
     * resetPosition() restores.
     */
    private boolean right = true;
    private float fraction = 0.6f;
    /**
     * Pixels kept clear at the bottom of the parent, applied both when docking and when clamping a
     * drag.
     */
    private int reserveBottom;
    /**
     * Raw screen coordinates at ACTION_DOWN; raw values are used because the view itself moves
     * during a drag, so its local coordinates would shift under the finger.
     */
    private float downX;
    private float downY;
    /**
     * View position at ACTION_DOWN; each move adds the pointer offset to it.
     */
    private float startX;
    private float startY;
    /**
     * Set once the pointer passes slop in the current gesture; on ACTION_UP it decides between a
     * drop and a click.
     */
    private boolean dragging;
    /**
     * Checks focus and pressed state when it runs, not when posted, so a late dim never fades a
     * button that is in use.
     */
    private final Runnable dim = () -> {
        if (!hasFocus() && !isPressed()) setAlpha(0.45f);
    };

    TerminalFloatingMenu(Context context) {
        super(context);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        setId(R.id.terminal_menu_ball);
        setText(">_");
        // Forces left-to-right so the prompt glyphs keep their order in right-to-left locales.
        setTextDirection(View.TEXT_DIRECTION_LTR);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        setIncludeFontPadding(false);
        setTypeface(Typeface.MONOSPACE);
        setGravity(Gravity.CENTER);
        setTextColor(context.getColor(R.color.terminal_panel_text));
        // The 4dp inset draws the shape smaller than the 48dp touch target.
        setBackground(new InsetDrawable(
                context.getDrawable(R.drawable.bg_terminal_menu), dp(4)));
        setPadding(0, 0, 0, 0);
        setContentDescription(UiText.choose("打开会话侧栏", "Open sessions sidebar"));
        // Sets the initial state description; the content description set above stays unchanged.
        setSessionsExpanded(false);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);
        setElevation(dp(6));
        setMinimumWidth(dp(48));
        setMinimumHeight(dp(48));
        // Fixed 48dp size given as FrameLayout params.
        setLayoutParams(new FrameLayout.LayoutParams(dp(48), dp(48)));
        // Keyboard focus keeps the button opaque; losing focus starts the dim timer.
        setOnFocusChangeListener((view, focused) -> {
            if (focused) wake(); else scheduleDim();
        });
    }

    void setSessionsExpanded(boolean expanded) {
        // Reports the expanded state without changing the content description.
        ViewCompat.setStateDescription(
                this,
                expanded ? UiText.choose("会话侧栏已展开", "Sessions sidebar expanded")
                        : UiText.choose("打开会话侧栏", "Open sessions sidebar"));
    }

    boolean dockRight() { return right; }
    float dockFraction() { return fraction; }

    /**
     * The fraction is normalized by TerminalWorkspacePolicy.fraction, as the drop and key handlers
     * also do, before repositioning.
     */
    void restore(boolean dockRight, float yFraction) {
        right = dockRight;
        fraction = TerminalWorkspacePolicy.fraction(yFraction);
        constrain();
    }

    /**
     * Repositions at once so the button moves clear of the new reserved area.
     */
    void reserveBottom(int pixels) {
        reserveBottom = pixels;
        constrain();
    }

    /**
     * Returns without effect until both the parent and this view have a nonzero width, which is
     * why onAttachedToWindow posts a call. Offsets are computed inside the parent's padded area
     * and then shifted back by the left and top padding.
     */
    void constrain() {
        ViewParent parent = getParent();
        if (!(parent instanceof View) || ((View) parent).getWidth() == 0 || getWidth() == 0) return;
        View view = (View) parent;
        int width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        // Only the top padding is taken from the height; the bottom limit comes from reserveBottom
        // passed to ballY.
        int height = view.getHeight() - view.getPaddingTop();
        setX(view.getPaddingLeft() + TerminalWorkspacePolicy.ballX(width, getWidth(), dp(12), right));
        setY(view.getPaddingTop() + TerminalWorkspacePolicy.ballY(height, getHeight(),
                dp(12), reserveBottom, fraction));
    }

    /**
     * Returns to the right side at 0.6 with full opacity and announces the reset to screen
     * readers.
     */
    void resetPosition() {
        restore(true, 0.6f);
        wake();
        announceForAccessibility(UiText.choose("菜单位置已重置", "Menu position reset"));
    }

    /**
     * Cancels a pending dim first, so a dim scheduled earlier cannot fade the button right after
     * it wakes.
     */
    private void wake() {
        removeCallbacks(dim);
        setAlpha(1f);
    }

    /**
     * Removing before posting keeps a single pending dim, so the 2.5 s delay counts from the
     * latest call.
     */
    private void scheduleDim() {
        removeCallbacks(dim);
        postDelayed(dim, 2_500);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ViewParent parent = getParent();
        // Without a View parent there are no bounds to clamp against, so default handling applies.
        if (!(parent instanceof View)) return super.onTouchEvent(event);
        View view = (View) parent;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                wake();
                dragging = false;
                downX = event.getRawX();
                downY = event.getRawY();
                startX = getX();
                startY = getY();
                setPressed(true);
                // Consuming DOWN is required to receive the MOVE and UP events that follow.
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // Once set, dragging stays on for the rest of the gesture even if the pointer
                // comes back within slop. Example: with an 8 px slop, dx=6 and dy=6 give a
                // distance of about 8.49 and start a drag.
                if (Math.hypot(dx, dy) > slop) dragging = true;
                if (dragging) {
                    // Stops ancestors such as scrolling containers from taking the gesture in the
                    // middle of a drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // Clamped to the parent's padded horizontal bounds; vertically the top padding
                    // and reserveBottom bound it, without the 12dp margin constrain() applies.
                    setX(Math.max(view.getPaddingLeft(),
                            Math.min(view.getWidth() - view.getPaddingRight() - getWidth(), startX + dx)));
                    setY(Math.max(view.getPaddingTop(),
                            Math.min(view.getHeight() - getHeight() - reserveBottom, startY + dy)));
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                setPressed(false);
                getParent().requestDisallowInterceptTouchEvent(false);
                if (dragging) {
                    // The side comes from the button's center: right if the center is at or past
                    // the parent's midline. Example: parent 1000 px, button 144 px at x=430 gives
                    // a center of 502, so right.
                    right = getX() + getWidth() / 2f >= view.getWidth() / 2f;
                    // Convert the dropped position back into a vertical dock fraction.
                    int free = Math.max(0, view.getHeight() - view.getPaddingTop() - getHeight());
                    // top and span use the same 12dp margin and reserveBottom as docking, so the
                    // dropped Y maps onto that range; a zero span falls back to 0.6. Example: top
                    // 36, span 1000, y 536 gives 0.5.
                    int top = view.getPaddingTop() + Math.min(dp(12), free);
                    int span = Math.max(0, view.getHeight() - getHeight()
                            - dp(12) - reserveBottom - top);
                    fraction = span == 0 ? 0.6f
                            : TerminalWorkspacePolicy.fraction((getY() - top) / span);
                    // Snaps from the free drag position to the docked side.
                    constrain();
                } else {
                    // A press that never passed slop counts as a click.
                    performClick();
                }
                dragging = false;
                scheduleDim();
                return true;
            // A cancelled gesture leaves side and fraction unchanged, so constrain() snaps the
            // button back to its previous dock.
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                dragging = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                constrain();
                scheduleDim();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Reports the click as handled whether or not a listener ran.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Left and right choose the side, up and down move the fraction by 0.1 through
        // TerminalWorkspacePolicy.fraction, and other keys go to default handling.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            right = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            fraction = TerminalWorkspacePolicy.fraction(fraction + (keyCode == KeyEvent.KEYCODE_DPAD_UP ? -0.1f : 0.1f));
        } else return super.onKeyDown(keyCode, event);
        wake();
        constrain();
        return true;
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Reported to accessibility services as a button, although it is a text view.
        info.setClassName(Button.class.getName());
        // Adds a custom reset action, which performAccessibilityAction handles.
        info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                R.id.terminal_reset_ball,
                UiText.choose("重置菜单位置", "Reset menu position")));
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle args) {
        if (action == R.id.terminal_reset_ball) {
            resetPosition();
            return true;
        }
        return super.performAccessibilityAction(action, args);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Posted because the parent may not be laid out yet, and constrain() returns early on zero
        // widths.
        post(this::constrain);
        scheduleDim();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the pending dim so it does not run after detachment.
        removeCallbacks(dim);
        super.onDetachedFromWindow();
    }

    /**
     * Converts dp to pixels, rounded to the nearest. Example: at density 2.75, 12 dp becomes 33
     * px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
