/*
 * TextView handle with a minimum height of 48 dp that can take focus; performClick only defers to
 * the superclass.
 */
package com.talverex.app.ui;

import android.content.Context;

import androidx.appcompat.widget.AppCompatTextView;

public final class DragHandleView extends AppCompatTextView {
    public DragHandleView(Context context) {
        super(context);
        setMinHeight(Math.round(48 * getResources().getDisplayMetrics().density));
        setFocusable(true);
    }

    @Override public boolean performClick() {
        return super.performClick();
    }
}
