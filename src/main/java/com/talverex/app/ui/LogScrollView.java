package com.talverex.app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import com.talverex.app.R;

/** The launch log's scroller: knows when it sits at the end, follows the end, and grows tall. */
public final class LogScrollView extends ScrollView {
    public LogScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** At the end of the content, within the touch slop. */
    boolean shouldFollowEnd() {
        View child = getChildAt(0);
        if (child == null) return true;
        int slop = android.view.ViewConfiguration.get(getContext()).getScaledTouchSlop();
        return child.getBottom() - (getScrollY() + getHeight() - getPaddingBottom()) <= slop;
    }

    /** Scrolls to the end once the next layout has placed the new content. */
    void followEndAfterLayout() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                fullScroll(FOCUS_DOWN);
            }
        });
        requestLayout();
    }

    /** Tall shows twice the card's log height. */
    void setTall(boolean tall) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) return;
        int height = getResources().getDimensionPixelSize(R.dimen.shell_launch_log_height);
        params.height = tall ? height * 2 : height;
        setLayoutParams(params);
    }
}
