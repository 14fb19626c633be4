package com.talverex.app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.talverex.app.R;
import com.talverex.app.util.SheetGeometry;
import com.talverex.app.util.UiText;

/** Wraps a sheet-form CardPage in a dialog sized by SheetGeometry (bottom sheet on narrow windows). */
public final class CardSheet {
    private CardSheet() {
    }

    public static AlertDialog create(Context context, CardPage page) {
        return create(context, page, SheetGeometry.Size.M);
    }

    /** The dialog is not shown yet, so callers can still add footer buttons. */
    public static AlertDialog create(Context context, CardPage page, SheetGeometry.Size size) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int widthDp = Math.round(metrics.widthPixels / metrics.density);
        int heightDp = Math.round(metrics.heightPixels / metrics.density);
        SheetGeometry.Mode mode = SheetGeometry.mode(widthDp, heightDp, size);
        boolean bottom = mode == SheetGeometry.Mode.BOTTOM;
        int maxHeight = page.dp(SheetGeometry.maxHeight(mode, heightDp, 0));
        page.root.setBackgroundResource(R.drawable.bg_shell_sheet);
        page.root.setClipToOutline(true);
        DragHandleView handle = null;
        if (bottom) {
            handle = new DragHandleView(context);
            handle.setContentDescription(UiText.text("关闭"));
            page.root.addView(handle, 0, new LinearLayout.LayoutParams(-1, page.dp(28)));
        }
        FrameLayout host = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                // The scroll view takes what the footer leaves below the height limit.
                int limit = maxHeight;
                if (MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED) {
                    limit = Math.min(limit, MeasureSpec.getSize(heightSpec));
                }
                super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST));
            }
        };
        host.addView(page.root, new FrameLayout.LayoutParams(-1, -2));
        AlertDialog dialog = new MaterialAlertDialogBuilder(context, R.style.Dialog_DSHA_Material)
                .setView(host).create();
        if (handle != null) handle.setOnClickListener(v -> dialog.dismiss());
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(bottom ? Gravity.BOTTOM : Gravity.CENTER);
            window.setLayout(bottom ? ViewGroup.LayoutParams.MATCH_PARENT
                    : page.dp(SheetGeometry.width(mode, size, widthDp)),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setWindowAnimations(bottom ? R.style.Animation_DSHA_Sheet : R.style.Animation_DSHA_Dialog);
        }
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    public static void show(AlertDialog dialog, Context context) {
        if (context instanceof android.app.Activity && ((android.app.Activity) context).isFinishing()) return;
        Window window = dialog.getWindow();
        int width = window == null ? 0 : window.getAttributes().width;
        dialog.show();
        // Showing applies the dialog theme's size; the sheet's own width is set again.
        if (window != null) window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** An explanation with a title: the app's info surface (popover, sheet or dialog by size). */
    public static void show(Context context, CharSequence title, CharSequence body) {
        InfoHint.show(context, title, body);
    }
}
