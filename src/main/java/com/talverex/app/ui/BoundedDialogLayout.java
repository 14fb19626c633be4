/*
 * A LinearLayout whose height is capped at the screen height minus 72dp, or at the parent's bound
 * if that is smaller. Children are measured AT_MOST that cap.
 */
package com.talverex.app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public final class BoundedDialogLayout extends LinearLayout {
    public BoundedDialogLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int ceiling = Math.round((getResources().getConfiguration().screenHeightDp - 72)
                * getResources().getDisplayMetrics().density);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            ceiling = Math.min(ceiling, MeasureSpec.getSize(heightMeasureSpec));
        }
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(Math.max(0, ceiling), MeasureSpec.AT_MOST));
    }
}
