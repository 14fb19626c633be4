/*
 * Shows a CardPage as a dialog anchored to the bottom of the screen. show works out a height cap
 * from the screen size and any navigation clearance, puts a drag handle at the top of the page
 * root, and wraps the root in a FrameLayout that measures itself against that cap. It then sets up
 * the dialog window both before and after showing it. The returned Sheet holds the dialog and its
 * views. Back presses, taps on the handle and long enough downward drags all end in Sheet.dismiss,
 * while any other drag springs the container back.
 */
package com.talverex.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.talverex.app.R;
import com.talverex.app.util.SheetGeometry;
import com.talverex.app.util.UiText;

final class BottomSheetCard {
    private BottomSheetCard() {
    }

    /**
     * Returns null when either argument is null. Each call inserts another handle at index 0 of
     * page.root and adds that root to a new host.
     */
    static Sheet show(Context context, CardPage page) {
        if (context == null || page == null) return null;
        float density = context.getResources().getDisplayMetrics().density;
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        float dpHeight = screenHeight / density;
        // A compact screen is one whose height in dp is below SheetGeometry.TALL_MIN_HEIGHT; on
        // such screens the sheet always fills the full limit (see onMeasure).
        boolean compact = dpHeight < SheetGeometry.TALL_MIN_HEIGHT;
        int reservedBottom = hostsFloatingNav(context)
                ? context.getResources().getDimensionPixelSize(R.dimen.shell_nav_clearance) : 0;
        // Compact screens get the screen height minus the bottom clearance minus 12dp, with 240dp
        // as the floor. For example, density 2 and 1600px with no clearance gives 1600-24=1576px.
        // Other screens ask SheetGeometry in whole dp and convert the answer back to px, with the
        // same floor.
        int maxHeight = compact
                ? Math.max(dp(context, 240), screenHeight - reservedBottom - dp(context, 12))
                : Math.max(dp(context, 240), dp(context,
                SheetGeometry.bottomDrawerMaxHeight(
                        Math.round(dpHeight),
                        Math.round(reservedBottom / density))));
        page.root.setBackgroundResource(R.drawable.bg_shell_sheet);
        page.root.setClipToOutline(true);
        // The scroll view first wraps its content so that the first measure pass reports the
        // page's natural height.
        page.scroll.setFillViewport(false);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        page.scroll.setLayoutParams(scrollParams);
        View handle = handle(context);
        page.root.addView(handle, 0, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 40)));
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Measures in two passes. The first pass is AT_MOST limit with wrap-content params. If the
        // screen is compact or the content reaches the limit, a second pass runs at EXACTLY limit
        // with the scroll view at height 0 and weight 1, so it takes the space under the handle
        // and scrolls. Example: with a limit of 1000px, content of 600px stays 600px, while
        // content of 1400px becomes exactly 1000px.
        FrameLayout host = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int limit = maxHeight;
                // A bounded parent spec can only lower the cap, never raise it.
                if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                    limit = Math.min(limit, MeasureSpec.getSize(heightMeasureSpec));
                }
                // The params are reset on every pass so that content which shrinks can return to
                // wrap-content height.
                scrollParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                scrollParams.weight = 0f;
                rootParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST));
                if (compact || getMeasuredHeight() >= limit) {
                    scrollParams.height = 0;
                    scrollParams.weight = 1f;
                    rootParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(limit, MeasureSpec.EXACTLY));
                }
            }
        };
        host.addView(page.root, rootParams);
        AlertDialog dialog = new DshaDialogBuilder(context).keepWindowSize().setView(host).create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setWindowAnimations(R.style.Animation_DSHA_Sheet);
            // With bottom gravity, y is an offset up from the bottom edge, which lifts the sheet
            // above the floating navigation clearance.
            if (reservedBottom > 0) {
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                params.y = reservedBottom;
                dialog.getWindow().setAttributes(params);
            }
        }
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        Sheet sheet = new Sheet(dialog, page, handle, host);
        // Consumes both the down and the up event of the back key but dismisses only on the up
        // event, so one press dismisses once. Other keys return false and keep their default
        // handling.
        dialog.setOnKeyListener((d, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) sheet.dismiss();
            return true;
        });
        handle.setOnClickListener(v -> sheet.dismiss());
        attachDrag(context, sheet, handle, host);
        dialog.show();
        // The full-width, wrap-content layout is applied again once the window is shown.
        // Adjust-resize lets the window shrink when the soft keyboard opens.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        return sheet;
    }

    /**
     * A handle to one shown sheet. dismiss only acts while the dialog is showing, so calling it
     * more than once does nothing extra.
     */
    static final class Sheet {
        private final AlertDialog dialog;
        private final CardPage page;
        private final View handle;
        private final View container;

        private Sheet(AlertDialog dialog, CardPage page, View handle, View container) {
            this.dialog = dialog;
            this.page = page;
            this.handle = handle;
            this.container = container;
        }

        /**
         * Returns true only when the sheet was showing and has now been dismissed, so a caller can
         * tell whether the back press was used.
         */
        boolean handleBack() {
            if (!dialog.isShowing()) return false;
            dismiss();
            return true;
        }

        void dismiss() {
            if (dialog.isShowing()) dialog.dismiss();
        }

        boolean isShowing() { return dialog.isShowing(); }

        CardPage page() { return page; }

        View handle() { return handle; }

        View container() { return container; }

        AlertDialog dialog() { return dialog; }
    }

    /**
     * Builds a 40dp tall, focusable and clickable strip with a centred 38x4dp rounded bar. The bar
     * is hidden from accessibility, so a screen reader announces only the strip's description.
     */
    private static View handle(Context context) {
        FrameLayout handle = new FrameLayout(context);
        handle.setMinimumHeight(dp(context, 40));
        handle.setFocusable(true);
        handle.setClickable(true);
        handle.setContentDescription(UiText.choose("拖动或点击收起抽屉", "Drag down or tap to close the drawer"));
        View bar = new View(context);
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(context.getColor(R.color.shell_line_strong));
        pill.setCornerRadius(dp(context, 2));
        bar.setBackground(pill);
        bar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        handle.addView(bar, new FrameLayout.LayoutParams(
                dp(context, 38), dp(context, 4), Gravity.CENTER));
        return handle;
    }

    private static void attachDrag(Context context, Sheet sheet, View handle, View container) {
        // This is a one-element array so the lambda can update the starting position.
        float[] startY = new float[]{0f};
        int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        handle.setOnTouchListener((view, event) -> {
            switch (event.getActionMasked()) {
                case android.view.MotionEvent.ACTION_DOWN:
                    startY[0] = event.getRawY();
                    // Stops any settle animation that is running, so that it does not fight the
                    // new drag.
                    container.animate().cancel();
                    return true;
                case android.view.MotionEvent.ACTION_MOVE:
                    // Only downward drags move the sheet; upward movement is held at zero
                    // translation.
                    container.setTranslationY(Math.max(0f, event.getRawY() - startY[0]));
                    return true;
                case android.view.MotionEvent.ACTION_UP:
                    float travel = event.getRawY() - startY[0];
                    float delta = Math.max(0f, travel);
                    // Movement within the touch slop in either direction counts as a tap and
                    // dismisses. A downward drag of at least 96dp also dismisses, and anything
                    // else settles back. At density 2, 96dp is 192px: a 150px drag settles and a
                    // 200px drag dismisses. An upward drag past the slop settles.
                    if (Math.abs(travel) < touchSlop) {
                        sheet.dismiss();
                    } else if (delta >= dp(context, 96)) {
                        sheet.dismiss();
                    } else {
                        settle(container);
                    }
                    return true;
                case android.view.MotionEvent.ACTION_CANCEL:
                    settle(container);
                    return true;
            }
            return false;
        });
    }

    /**
     * Jumps straight to zero when UiMotion reports animations off; otherwise animates back to zero
     * over 180ms.
     */
    private static void settle(View container) {
        if (!UiMotion.animationsEnabled(container.getContext())) {
            container.setTranslationY(0f);
            return;
        }
        container.animate()
                .translationY(0f)
                .setDuration(180)
                .setInterpolator(UiMotion.standard())
                .start();
    }

    /**
     * Walks down the ContextWrapper chain and stops at the first Activity. The result is true only
     * if that activity is a MainActivity; a context that is not a wrapper gives false.
     */
    private static boolean hostsFloatingNav(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof MainActivity) return true;
            if (context instanceof Activity) return false;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return false;
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
