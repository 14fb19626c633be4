/*
 * Shows a title and body as an anchored popover, a bottom sheet or a centered dialog, choosing
 * among them with InfoSurfacePolicy from the window size in dp and whether the anchor is attached.
 * Every variant builds a BoundedColumn, which caps its height and lets the scrolling body absorb
 * any overflow, then passes it to create() for the shared dialog setup. Every variant also
 * registers restoreFocusOnDismiss so accessibility focus can return to the anchor. The popover
 * path converts screen pixels to dp for the policy's placement and then converts the result back
 * to pixels. It positions its window by hand and corrects that position in a pre-draw pass before
 * revealing the card.
 */
package com.talverex.app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talverex.app.R;
import com.talverex.app.util.InfoSurfacePolicy;
import com.talverex.app.util.UiText;

/**
 * Shows a title and body as an anchored popover, a bottom sheet or a centered dialog, depending on
 * the window size and whether an attached anchor is available.
 */
final class InfoSurface {
    private static final int CARET_H = 8;
    private static final int CARET_W = 16;
    private static final int SHADOW_PAD = 12;

    private InfoSurface() {
    }

    /**
     * A null or detached anchor is reported to the policy as not anchored, so the policy's choice
     * for that case applies. popover() calls container() and iconOnScreen() on the anchor, so it
     * needs an attached anchor.
     */
    static void show(Context context, View anchor, CharSequence title, CharSequence body) {
        boolean anchored = anchor != null && anchor.isAttachedToWindow();
        Configuration configuration = context.getResources().getConfiguration();
        InfoSurfacePolicy.Kind kind = InfoSurfacePolicy.kind(
                configuration.screenWidthDp, configuration.screenHeightDp, anchored);
        // Any RuntimeException while building the popover, such as the IllegalStateException from
        // container() for an empty window area, turns this call into a regular centered DIALOG.
        if (kind == InfoSurfacePolicy.Kind.POPOVER) {
            try {
                popover(context, anchor, title, body);
                return;
            } catch (RuntimeException ignored) {
                // Fall back to a centered dialog when the anchored window cannot be built.
                kind = InfoSurfacePolicy.Kind.DIALOG;
            }
        }
        if (kind == InfoSurfacePolicy.Kind.SHEET) {
            sheet(context, anchor, title, body);
        } else {
            centered(context, anchor, title, body, kind);
        }
    }

    /**
     * Works in two coordinate spaces: screen pixels for the frame, icon and window position, and
     * dp relative to the frame's top-left corner for every InfoSurfacePolicy call. The column is
     * measured with a first height cap, placement then picks the final cap and the caret position,
     * and the window is moved to the placed spot before the card fades in.
     */
    private static void popover(Context context, View anchor, CharSequence title, CharSequence body) {
        float scale = context.getResources().getDisplayMetrics().density;
        Rect frame = container(anchor);
        Rect icon = iconOnScreen(anchor);
        // The usable area in dp is what the policy sees as the screen. With density 2, a 1080 by
        // 2200 px frame becomes 540 by 1100 dp.
        int widthDp = px2dp(frame.width(), scale);
        int heightDp = px2dp(frame.height(), scale);
        int cardWidthDp = InfoSurfacePolicy.width(InfoSurfacePolicy.Kind.POPOVER, widthDp);
        int cardWidth = dp(context, cardWidthDp);
        BoundedColumn column = new BoundedColumn(context);
        column.setBackgroundResource(R.drawable.bg_shell_card);
        // The small top and end padding leaves room for the 48dp close button in the header row,
        // which supplies its own touch area.
        column.setPadding(dp(context, 18), dp(context, 4), dp(context, 4),
                dp(context, 16));
        column.setElevation(dp(context, 6));
        column.setClickable(true);
        LinearLayout headerRow = new LinearLayout(context);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView heading = title(context, title, 16);
        headerRow.addView(heading, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageButton close = closeButton(context);
        headerRow.addView(close, new LinearLayout.LayoutParams(dp(context, 48), dp(context, 48)));
        column.addView(headerRow, new LinearLayout.LayoutParams(-1, -2));
        TextView text = body(context, body, 14.5f);
        text.setPadding(0, 0, dp(context, 14), 0);
        column.setBody(scroll(context, text));
        // The first cap depends only on the frame height; placement may lower it once it knows how
        // much room lies above or below the icon.
        int preliminaryHeight = dp(context, InfoSurfacePolicy.maxHeight(
                InfoSurfacePolicy.Kind.POPOVER, heightDp));
        column.setMaxHeightPx(preliminaryHeight);
        // Measure the content once so the placement can use its natural height.
        column.measure(View.MeasureSpec.makeMeasureSpec(cardWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(frame.height(), View.MeasureSpec.AT_MOST));
        // This natural height, capped by the first limit, is what place() uses to decide whether
        // the card fits below or above the icon.
        int contentHeightDp = px2dp(column.getMeasuredHeight(), scale);
        InfoSurfacePolicy.Placement placement = InfoSurfacePolicy.place(
                widthDp, heightDp,
                px2dp(icon.left - frame.left, scale),
                px2dp(icon.top - frame.top, scale),
                px2dp(icon.right - frame.left, scale),
                px2dp(icon.bottom - frame.top, scale),
                cardWidthDp, contentHeightDp);
        int finalHeight = dp(context, placement.maxHeight);
        column.setMaxHeightPx(finalHeight);
        // The shadow padding and caret height are in dp, and they must agree with the Caret's own
        // 2dp overlap for the caret to meet the card edge.
        int shadow = dp(context, SHADOW_PAD);
        int caretHeight = dp(context, CARET_H);
        // The window is as wide as the card plus one shadow margin on each side, so the shadow is
        // not clipped by the window bounds.
        int rawWidth = cardWidth + shadow * 2;
        // The margin around the card leaves transparent room for its shadow.
        FrameLayout wrapper = new FrameLayout(context);
        wrapper.setClipChildren(false);
        wrapper.setClipToPadding(false);
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(cardWidth, -2);
        cardParams.leftMargin = shadow;
        cardParams.rightMargin = shadow;
        cardParams.topMargin = shadow;
        cardParams.bottomMargin = shadow;
        wrapper.addView(column, cardParams);
        Caret caret = new Caret(context, placement.below);
        FrameLayout.LayoutParams caretParams = new FrameLayout.LayoutParams(dp(context, CARET_W),
                caretHeight + dp(context, 2));
        // Centers the 16dp caret on caretX measured from the card's left edge. At density 2 with
        // caretX 100: 24 + 200 - 16 = 208 px, so the caret's center is at 224 px, which is card x
        // 200 px.
        caretParams.leftMargin = shadow + dp(context, placement.caretX) - dp(context, CARET_W) / 2;
        caretParams.gravity = placement.below ? Gravity.TOP : Gravity.BOTTOM;
        // A top margin of shadow minus caretHeight (4dp) starts the caret 8dp above the card, and
        // its bottom 2dp overlap the card. The bottom-gravity case mirrors this.
        if (placement.below) {
            caretParams.topMargin = shadow - caretHeight;
        } else {
            caretParams.bottomMargin = shadow - caretHeight;
        }
        // Raising the caret just above the card's elevation keeps it drawn on top of the card's
        // border and shadow.
        caret.setTranslationZ(column.getElevation() + 0.5f);
        // The caret draws above the card but casts no shadow of its own.
        caret.setOutlineProvider(null);
        wrapper.addView(caret, caretParams);
        AlertDialog dialog = create(context, wrapper, title);
        // Touches outside the card cancel the dialog.
        outsideCancels(wrapper, column, dialog);
        close.setOnClickListener(view -> dialog.dismiss());
        restoreFocusOnDismiss(context, dialog, anchor);
        // Screen position the wrapper should end up at; corrected after the window is laid out.
        int[] firstPosition = new int[] {
                frame.left + dp(context, placement.left) - shadow,
                frame.top + dp(context, placement.top) - shadow
        };
        int[] target = firstPosition;
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0);
            window.setWindowAnimations(0);
            // With TOP|START gravity, params.x and params.y act as offsets from the top-left, so
            // they can take the target position directly. Any shift the system adds is measured
            // and corrected in the pre-draw listener.
            window.setGravity(Gravity.TOP | Gravity.START);
            WindowManager.LayoutParams params = window.getAttributes();
            params.x = target[0];
            params.y = target[1];
            params.width = rawWidth;
            params.height = -2;
            window.setAttributes(params);
        }
        // Stay invisible until the window has been moved onto its target position.
        wrapper.setAlpha(0f);
        dialog.show();
        // Without a window the position cannot be set or checked, so the card is shown at once
        // without the entry animation.
        if (window == null) {
            wrapper.setAlpha(1f);
            return;
        }
        View decor = window.getDecorView();
        // Runs before each frame of the dialog's decor view until the wrapper lands on its target
        // or two corrections have been made.
        decor.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            int passes;

            @Override
            public boolean onPreDraw() {
                int[] actual = new int[2];
                wrapper.getLocationOnScreen(actual);
                int dx = target[0] - actual[0];
                int dy = target[1] - actual[1];
                // If the wrapper is off target, the window moves by the difference and this frame
                // is skipped by returning false. After two corrections the card is revealed
                // wherever it is. For example, a first measure of 40 px below target adds -40 to
                // params.y, and the next pass finds 0.
                if ((dx != 0 || dy != 0) && passes++ < 2) {
                    WindowManager.LayoutParams params = window.getAttributes();
                    params.x += dx;
                    params.y += dy;
                    window.setAttributes(params);
                    return false;
                }
                decor.getViewTreeObserver().removeOnPreDrawListener(this);
                // Removing the listener first ensures the entry animation starts only once.
                enter(wrapper, column, dp(context, placement.caretX), placement.below);
                return true;
            }
        });
    }

    /**
     * The wrapper carries the fade while the card carries the scale, so the caret fades in but
     * does not scale.
     */
    private static void enter(View wrapper, View card, int caretX, boolean below) {
        wrapper.setAlpha(1f);
        // When animations are disabled globally, the surface just becomes fully visible.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            return;
        }
        // Pivoting on the caret makes the card grow out of the arrow: from the top edge when the
        // card is below the icon, from the bottom edge otherwise. The card has been laid out by
        // pre-draw time, so getHeight() is valid.
        card.setPivotX(caretX);
        card.setPivotY(below ? 0f : card.getHeight());
        // Fade in while the card scales up from the caret.
        wrapper.setAlpha(0f);
        card.setScaleX(0.92f);
        card.setScaleY(0.92f);
        wrapper.animate().alpha(1f).setDuration(160).start();
        card.animate().scaleX(1f).scaleY(1f).setDuration(160)
                .setInterpolator(AnimationUtils.loadInterpolator(wrapper.getContext(),
                        R.interpolator.ui_standard)).start();
    }

    /**
     * The listener sits on the wrapper, which fills the whole popover window, so the transparent
     * shadow margin around the card counts as outside.
     */
    private static void outsideCancels(View root, View card, AlertDialog dialog) {
        root.setOnTouchListener((view, event) -> {
            if (hit(card, event)) {
                // Touches on the card are left to the card itself.
                return false;
            }
            // Cancelling only on ACTION_UP lets a press end before the popover closes. Returning
            // true for the down event keeps the rest of the gesture coming to this listener.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                dialog.cancel();
            }
            // Every other touch outside the card is consumed.
            return true;
        });
    }

    /**
     * The event is in the wrapper's coordinates and the card's frame is relative to its parent,
     * the wrapper, so both use the same space.
     */
    private static boolean hit(View view, MotionEvent event) {
        // Half-open bounds check against the view's frame in parent coordinates.
        return event.getX() >= view.getLeft() && event.getX() < view.getRight()
                && event.getY() >= view.getTop() && event.getY() < view.getBottom();
    }

    /**
     * Returns the anchor window's root view on screen, minus system bars and display cutout, as
     * the area the popover may use.
     */
    private static Rect container(View anchor) {
        View root = anchor.getRootView();
        int[] origin = new int[2];
        root.getLocationOnScreen(origin);
        Rect frame = new Rect(origin[0], origin[1], origin[0] + root.getWidth(),
                origin[1] + root.getHeight());
        WindowInsets insets = root.getRootWindowInsets();
        if (insets != null) {
            Insets visible = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
            frame.left += visible.left;
            frame.top += visible.top;
            frame.right -= visible.right;
            frame.bottom -= visible.bottom;
        }
        // A window covered entirely by insets, or not yet sized, leaves an empty rect. The
        // exception sends show() to its dialog fallback.
        if (frame.isEmpty()) {
            throw new IllegalStateException("anchor window has no usable area");
        }
        return frame;
    }

    /**
     * The caret aims at this rect. By default it is the whole anchor view on screen.
     */
    private static Rect iconOnScreen(View anchor) {
        int[] origin = new int[2];
        anchor.getLocationOnScreen(origin);
        Rect icon = new Rect(origin[0], origin[1], origin[0] + anchor.getWidth(),
                origin[1] + anchor.getHeight());
        if (anchor instanceof TextView) {
            // Point at the end compound drawable, vertically centered, when there is one.
            TextView text = (TextView) anchor;
            // Index 2 of the relative compound drawables is the end drawable, which sits on the
            // left in right-to-left layouts and on the right otherwise.
            Drawable end = text.getCompoundDrawablesRelative()[2];
            if (end != null) {
                int width = end.getBounds().width();
                int height = end.getBounds().height();
                // The drawable is taken to sit just inside the start or end padding. For an LTR
                // anchor at x 100 with width 300, end padding 16 and a 48 px drawable, left is 400
                // - 16 - 48 = 336.
                int left = anchor.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                        ? icon.left + text.getPaddingLeft()
                        : icon.right - text.getPaddingRight() - width;
                int top = icon.top + (anchor.getHeight() - height) / 2;
                icon.set(left, top, left + width, top + height);
            }
        }
        return icon;
    }

    /**
     * Builds a full-width panel pinned to the bottom of the window, with a drag handle, title,
     * scrolling body and a full-width close button. Its height is capped by the policy for SHEET.
     */
    private static void sheet(Context context, View anchor, CharSequence title, CharSequence body) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenHeightDp = context.getResources().getConfiguration().screenHeightDp;
        BoundedColumn column = new BoundedColumn(context);
        column.setBackgroundResource(R.drawable.bg_shell_sheet);
        int sidePadding = dp(context, 24);
        int baseBottomPadding = dp(context, 20);
        column.setPadding(sidePadding, 0, sidePadding, baseBottomPadding);
        LinearLayout textBlock = new LinearLayout(context);
        textBlock.setOrientation(LinearLayout.VERTICAL);
        // The drag handle is decorative and hidden from accessibility services.
        View handle = new View(context);
        GradientDrawable handleShape = new GradientDrawable();
        handleShape.setColor(context.getColor(R.color.shell_line_strong));
        handleShape.setCornerRadius(dp(context, 2));
        handle.setBackground(handleShape);
        handle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(
                dp(context, 36), dp(context, 4));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        handleParams.topMargin = dp(context, 10);
        handleParams.bottomMargin = dp(context, 10);
        textBlock.addView(handle, handleParams);
        textBlock.addView(title(context, title, 18), new LinearLayout.LayoutParams(-1, -2));
        column.addView(textBlock, new LinearLayout.LayoutParams(-1, -2));
        TextView bodyView = body(context, body, 15);
        bodyView.setPadding(0, dp(context, 8), 0, 0);
        column.setBody(scroll(context, bodyView));
        // The button text is passed as it stands through UiText.text.
        Button close = softButton(context, UiText.text("知道了"));
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-1, -2);
        buttonParams.topMargin = dp(context, 18);
        column.addView(close, buttonParams);
        // Converts the policy's dp cap to pixels. This rounds the same way as dp().
        column.setMaxHeightPx(Math.round(metrics.density * InfoSurfacePolicy.maxHeight(
                InfoSurfacePolicy.Kind.SHEET, screenHeightDp)));
        // Each inset pass rebuilds the padding from the fixed base values, so repeated dispatches
        // do not add up. The bottom grows by the navigation bar height so the button clears it.
        column.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(sidePadding, 0, sidePadding, baseBottomPadding + insets.getInsets(
                    WindowInsets.Type.navigationBars()).bottom);
            return insets;
        });
        AlertDialog dialog = create(context, column, title);
        close.setOnClickListener(view -> dialog.dismiss());
        restoreFocusOnDismiss(context, dialog, anchor);
        // Only the handle and title block start a drag. The body keeps its own scrolling gestures.
        dragToDismiss(textBlock, column, dialog);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(-1, -2);
            window.setWindowAnimations(R.style.Animation_DSHA_Sheet);
        }
        dialog.show();
    }

    /**
     * The threshold is 80dp in pixels, 240 px at density 3, despite the variable name origin.
     * Translation beyond it on release cancels the dialog.
     */
    private static void dragToDismiss(View grip, View sheet, AlertDialog dialog) {
        float origin = 80f * sheet.getResources().getDisplayMetrics().density;
        // A one-element array lets the lambda update the start position between events.
        float[] startY = new float[1];
        grip.setOnTouchListener((view, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen Y is used because the grip moves with the sheet, and coordinates
                    // local to the grip would shift as the sheet is translated.
                    startY[0] = event.getRawY();
                    // Stops a running settle-back animation so it does not fight the new drag.
                    sheet.animate().cancel();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // The sheet follows only downward travel.
                    sheet.setTranslationY(Math.max(0f, event.getRawY() - startY[0]));
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // ACTION_CANCEL always springs back, so only a completed lift past the
                    // threshold closes the sheet.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP
                            && sheet.getTranslationY() > origin) {
                        dialog.cancel();
                    } else {
                        sheet.animate().translationY(0f).setDuration(160).start();
                    }
                    return true;
                default:
                    return false;
            }
        });
    }

    /**
     * Builds a centered card whose width and height cap come from the policy for the given kind.
     * COMPACT_DIALOG puts the close action in the title row to save vertical space; other kinds
     * stack title, body and an end-aligned button.
     */
    private static void centered(Context context, View anchor, CharSequence title, CharSequence body,
            InfoSurfacePolicy.Kind kind) {
        Configuration configuration = context.getResources().getConfiguration();
        boolean condensed = kind == InfoSurfacePolicy.Kind.COMPACT_DIALOG;
        BoundedColumn container = new BoundedColumn(context);
        container.setBackgroundResource(R.drawable.bg_shell_card);
        Button close;
        if (condensed) {
            container.setPadding(dp(context, 24), dp(context, 8), dp(context, 12),
                    dp(context, 16));
            LinearLayout header = new LinearLayout(context);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.addView(title(context, title, 18), new LinearLayout.LayoutParams(0, -2, 1));
            close = textButton(context, UiText.text("知道了"));
            header.addView(close, new LinearLayout.LayoutParams(-2, -2));
            container.addView(header, new LinearLayout.LayoutParams(-1, -2));
            TextView bodyView = body(context, body, 15);
            // The end padding keeps the text clear of the scroll bar, which overlays outside the
            // content.
            bodyView.setPadding(0, dp(context, 2), dp(context, 12), 0);
            container.setBody(scroll(context, bodyView));
        } else {
            container.setPadding(dp(context, 24), dp(context, 22), dp(context, 24), dp(context, 16));
            container.addView(title(context, title, 18), new LinearLayout.LayoutParams(-1, -2));
            TextView bodyView = body(context, body, 15);
            bodyView.setPadding(0, dp(context, 10), 0, 0);
            container.setBody(scroll(context, bodyView));
            close = softButton(context, UiText.text("知道了"));
            LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(-2, -2);
            closeParams.gravity = Gravity.END;
            closeParams.topMargin = dp(context, 16);
            container.addView(close, closeParams);
        }
        container.setMaxHeightPx(dp(context, InfoSurfacePolicy.maxHeight(kind,
                configuration.screenHeightDp)));
        AlertDialog dialog = create(context, container, title);
        close.setOnClickListener(view -> dialog.dismiss());
        restoreFocusOnDismiss(context, dialog, anchor);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.CENTER);
            window.setLayout(dp(context, InfoSurfacePolicy.width(kind, configuration.screenWidthDp)),
                    -2);
        }
        dialog.show();
    }

    /**
     * Shared setup for every surface. Any extra behavior of DshaDialogBuilder.keepWindowSize is
     * left as defined there.
     */
    private static AlertDialog create(Context context, View container, CharSequence title) {
        AlertDialog dialog = new DshaDialogBuilder(context).keepWindowSize()
                .setView(container).create();
        // Tapping outside the window cancels the dialog. The popover's transparent full-window
        // wrapper handles its own outside touches through outsideCancels.
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        if (window != null) {
            window.getDecorView().setOnTouchListener(null);
            // The window title and the pane title below both carry the surface title for accessibility.
            window.setTitle(title);
        }
        container.setAccessibilityPaneTitle(title);
        return dialog;
    }

    /**
     * Moves accessibility focus back to the anchor when a screen reader's touch exploration is on
     * and the anchor is still attached. Without an anchor no listener is set.
     */
    private static void restoreFocusOnDismiss(Context context, AlertDialog dialog, View anchor) {
        if (anchor == null) {
            return;
        }
        dialog.setOnDismissListener(ignored -> {
            AccessibilityManager accessibility = context.getSystemService(
                    AccessibilityManager.class);
            if (accessibility != null && accessibility.isTouchExplorationEnabled()
                    && anchor.isAttachedToWindow()) {
                // Posting defers the focus request until after the dialog's dismissal has
                // finished.
                anchor.post(() -> anchor.performAccessibilityAction(
                        AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null));
            }
        });
    }

    /**
     * Builds the heading text used in every variant. Font padding is off, with 2dp of extra line
     * spacing and 6dp above and below. It is marked as an accessibility heading.
     */
    private static TextView title(Context context, CharSequence text, float sp) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(context.getColor(R.color.shell_text));
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        view.setIncludeFontPadding(false);
        view.setLineSpacing(dp(context, 2), 1f);
        view.setAccessibilityHeading(true);
        view.setPadding(0, dp(context, 6), 0, dp(context, 6));
        return view;
    }

    /**
     * Builds the secondary-colored body text with 1.3x line spacing. High-quality breaking and
     * hyphenation even out the right edge of long paragraphs.
     */
    private static TextView body(Context context, CharSequence text, float sp) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(context.getColor(R.color.shell_text_secondary));
        view.setLineSpacing(0f, 1.3f);
        view.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
        view.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL);
        return view;
    }

    /**
     * Wraps the body so long text scrolls inside the BoundedColumn's cap. Overscroll effects
     * appear only when the content actually scrolls.
     */
    private static ScrollView scroll(Context context, View child) {
        ScrollView view = new ScrollView(context);
        view.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        view.setVerticalScrollBarEnabled(true);
        view.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        view.addView(child, new FrameLayout.LayoutParams(-1, -2));
        return view;
    }

    /**
     * Builds a 48dp-high button with no press elevation. The background tint is cleared so the
     * drawable's own colors show. Both min-height setters are called because TextView and View
     * each keep their own minimum.
     */
    private static Button softButton(Context context, CharSequence label) {
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setStateListAnimator(null);
        button.setBackgroundResource(R.drawable.bg_dialog_button);
        button.setBackgroundTintList(null);
        button.setTextColor(context.getColorStateList(R.color.action_text));
        button.setTextSize(15);
        button.setGravity(Gravity.CENTER);
        button.setIncludeFontPadding(false);
        button.setMinHeight(dp(context, 48));
        button.setMinimumHeight(dp(context, 48));
        button.setPadding(dp(context, 22), 0, dp(context, 22), 0);
        return button;
    }

    private static Button textButton(Context context, CharSequence label) {
        Button button = softButton(context, label);
        // A plain, accent-colored variant of the soft button.
        button.setBackgroundResource(R.drawable.bg_action_plain);
        button.setTextColor(context.getColor(R.color.shell_accent));
        button.setTypeface(null, Typeface.BOLD);
        button.setPadding(dp(context, 14), 0, dp(context, 14), 0);
        return button;
    }

    /**
     * Builds a 48dp box with 13dp padding, which leaves a 22dp icon drawn to fit. The content
     * description is passed through UiText.text.
     */
    private static ImageButton closeButton(Context context) {
        ImageButton close = new ImageButton(context);
        close.setImageResource(R.drawable.ic_terminal_close);
        close.setImageTintList(ColorStateList.valueOf(context.getColor(R.color.shell_text_muted)));
        close.setBackgroundResource(R.drawable.bg_action_plain);
        int pad = dp(context, 13);
        close.setPadding(pad, pad, pad, pad);
        close.setScaleType(ImageView.ScaleType.FIT_CENTER);
        close.setContentDescription(UiText.text("关闭"));
        return close;
    }

    /**
     * Rounds to the nearest pixel. 100dp at density 2.625 is 262.5, which rounds to 263 px.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Converts pixels back to dp. Round trips can drift by one; for example, 263 px at density
     * 2.625 is 100.19, which rounds back to 100 dp.
     */
    private static int px2dp(int value, float density) {
        return Math.round(value / density);
    }

    /**
     * A vertical column that never grows taller than maxHeightPx or its parent's limit. If the
     * content overflows, only the body shrinks and scrolls, and the header and buttons stay fully
     * visible.
     */
    private static final class BoundedColumn extends LinearLayout {
        private ScrollView body;
        /**
         * Stays uncapped until setMaxHeightPx is called.
         */
        private int maxHeightPx = Integer.MAX_VALUE;

        BoundedColumn(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        void setBody(ScrollView body) {
            this.body = body;
            addView(body, new LayoutParams(-1, -2));
        }

        /**
         * Negative values are clamped to zero. requestLayout makes a change after layout take
         * effect on the next pass.
         */
        void setMaxHeightPx(int value) {
            maxHeightPx = Math.max(0, value);
            requestLayout();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int maximum = maxHeightPx;
            // An UNSPECIFIED spec adds no limit, so only maxHeightPx applies.
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                maximum = Math.min(maximum, MeasureSpec.getSize(heightMeasureSpec));
            }
            LayoutParams scrollParams = body == null ? null : (LayoutParams) body.getLayoutParams();
            if (scrollParams != null) {
                // Resetting to wrap-content on every pass lets a column that overflowed before
                // shrink back to its natural height once the content fits.
                scrollParams.height = LayoutParams.WRAP_CONTENT;
                scrollParams.weight = 0;
            }
            super.onMeasure(widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(maximum, MeasureSpec.AT_MOST));
            // Reaching the maximum means the first pass was clipped. For example, with a 400 px
            // cap, a 60 px header, a 70 px button and a 500 px body, the second pass gives the
            // body 400 minus 130 minus the padding, and the body scrolls.
            if (scrollParams != null && getMeasuredHeight() >= maximum) {
                // On overflow, the scrolling body takes the height left over by the other children.
                scrollParams.height = 0;
                scrollParams.weight = 1;
                super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(maximum, MeasureSpec.EXACTLY));
            }
        }
    }

    /**
     * Draws the arrow that joins the popover card to its anchor. It points up when the card lies
     * below the icon.
     */
    private static final class Caret extends View {
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final boolean pointsUp;

        Caret(Context context, boolean pointedUp) {
            super(context);
            pointsUp = pointedUp;
            fill.setColor(context.getColor(R.color.shell_surface));
            edge.setColor(context.getColor(R.color.shell_line));
            edge.setStyle(Paint.Style.STROKE);
            // The outline stroke is one dp wide, in line with the card's border.
            edge.setStrokeWidth(context.getResources().getDisplayMetrics().density);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            // This 2dp overlap matches the extra 2dp that popover() adds to the caret view's
            // height. The card edge then lies at height minus overlap when pointing up, and at
            // overlap when pointing down.
            float overlap = 2f * getResources().getDisplayMetrics().density;
            float tip = pointsUp ? 0f : height;
            float card = pointsUp ? height - overlap : overlap;
            float outside = pointsUp ? height : 0f;
            path.reset();
            path.moveTo(0f, card);
            path.lineTo(width / 2f, tip);
            path.lineTo(width, card);
            // The fill reaches over the card's edge so the caret joins the card without a seam.
            path.lineTo(width, outside);
            path.lineTo(0f, outside);
            path.close();
            canvas.drawPath(path, fill);
            // The stroke traces only the two slanted sides, so no line is drawn along the card
            // edge where the caret and card meet.
            path.reset();
            path.moveTo(0f, card);
            path.lineTo(width / 2f, tip);
            path.lineTo(width, card);
            canvas.drawPath(path, edge);
        }
    }
}
