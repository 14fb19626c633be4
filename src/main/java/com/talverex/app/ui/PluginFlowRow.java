/*
 * Lays out children left to right and wraps them onto new rows when the next one would not fit the
 * available width. onMeasure sizes each visible child, stores its row index in its LayoutParams
 * and totals the row heights; lineHeight and onLayout then read those stored rows. onLayout must
 * follow a measure pass, because it trusts the line values and measured sizes left there. Gaps
 * between items and rows, and the option to stretch a lone wrapped last child to full width, come
 * from XML attributes.
 */
package com.talverex.app.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.talverex.app.R;

public final class PluginFlowRow extends ViewGroup {
    private final int gapHorizontal;
    private final int gapVertical;
    private final boolean stretchWrapped;

    public PluginFlowRow(Context context) {
        this(context, null);
    }

    public PluginFlowRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.PluginFlowRow);
        try {
            // Both gaps default to 8dp when the attribute is not set.
            gapHorizontal = a.getDimensionPixelSize(
                    R.styleable.PluginFlowRow_flowGapHorizontal,
                    Math.round(8f * density));
            gapVertical = a.getDimensionPixelSize(
                    R.styleable.PluginFlowRow_flowGapVertical,
                    Math.round(8f * density));
            stretchWrapped = a.getBoolean(
                    R.styleable.PluginFlowRow_flowStretchWrapped, false);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int paddingH = getPaddingLeft() + getPaddingRight();
        // With no width limit, everything fits on row 0.
        int availableWidth = widthMode == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE
                : Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - paddingH);
        // Children may be at most as wide as the row, and their height is unlimited.
        int childWidthSpec = availableWidth == Integer.MAX_VALUE
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(
                        availableWidth, MeasureSpec.AT_MOST);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(
                0, MeasureSpec.UNSPECIFIED);
        int rows = 0, lineWidth = 0, maxRowWidth = 0;
        View lastVisible = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int extraW = lp.leftMargin + lp.rightMargin;
            child.measure(
                    getChildMeasureSpec(
                            childWidthSpec, extraW, lp.width),
                    getChildMeasureSpec(
                            childHeightSpec,
                            lp.topMargin + lp.bottomMargin,
                            lp.height));
            int itemWidth = child.getMeasuredWidth() + extraW;
            // The long cast keeps the sum from overflowing when availableWidth is
            // Integer.MAX_VALUE. With width 300, gap 8 and items 120, 120, 100: 120, then 248,
            // then 356 > 300, so the third item starts row 1 at 100. The lineWidth check keeps an
            // item wider than the row alone on a row of its own instead of leaving an empty row.
            if (lineWidth > 0
                    && (long) lineWidth + gapHorizontal + itemWidth
                    > availableWidth) {
                rows++;
                lineWidth = 0;
            }
            lineWidth += (lineWidth > 0 ? gapHorizontal : 0) + itemWidth;
            maxRowWidth = Math.max(maxRowWidth, lineWidth);
            // Rows only grow in child order, so the children of each row are contiguous, which
            // onLayout relies on.
            lp.line = rows;
            // Cleared on every pass so a child stretched earlier does not keep the flag.
            lp.stretched = false;
            lastVisible = child;
        }
        // Only when the width is bounded: the last visible child, if it wrapped and shares its row
        // with no other child, is measured again at the full row width minus its margins.
        if (stretchWrapped && lastVisible != null
                && availableWidth != Integer.MAX_VALUE) {
            LayoutParams lp = (LayoutParams) lastVisible.getLayoutParams();
            if (lp.line > 0 && aloneOnLine(lastVisible)) {
                int width = Math.max(
                        0, availableWidth - lp.leftMargin - lp.rightMargin);
                lastVisible.measure(
                        MeasureSpec.makeMeasureSpec(
                                width, MeasureSpec.EXACTLY),
                        getChildMeasureSpec(
                                childHeightSpec,
                                lp.topMargin + lp.bottomMargin,
                                lp.height));
                lp.stretched = true;
                maxRowWidth = Math.max(maxRowWidth, availableWidth);
            }
        }
        int height = getPaddingTop() + getPaddingBottom();
        // rows holds the last row's index, so the loop runs rows + 1 times. With no visible
        // children only the padding is counted.
        for (int row = 0; row <= rows && lastVisible != null; row++) {
            height += lineHeight(row) + (row > 0 ? gapVertical : 0);
        }
        // Without an EXACTLY width, the view is as wide as its widest row plus padding, capped at
        // the available width.
        int measuredWidth = widthMode == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(widthMeasureSpec)
                : Math.min(availableWidth == Integer.MAX_VALUE
                ? maxRowWidth : availableWidth, maxRowWidth) + paddingH;
        setMeasuredDimension(
                resolveSize(measuredWidth, widthMeasureSpec),
                resolveSize(
                        Math.max(height, getSuggestedMinimumHeight()),
                        heightMeasureSpec));
    }

    /**
     * Looks at every visible child, so it costs one pass over the children for each call.
     */
    private boolean aloneOnLine(View view) {
        int row = ((LayoutParams) view.getLayoutParams()).line;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != view && child.getVisibility() != GONE
                    && ((LayoutParams) child.getLayoutParams()).line == row) {
                return false;
            }
        }
        return true;
    }

    private int lineHeight(int row) {
        // Returns the tallest margin-box height on the given row, or 0 if no visible child is on
        // it.
        int high = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.line == row) {
                high = Math.max(
                        high,
                        child.getMeasuredHeight()
                                + lp.topMargin + lp.bottomMargin);
            }
        }
        return high;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top,
                            int right, int bottom) {
        boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        int width = right - left - getPaddingLeft() - getPaddingRight();
        int y = getPaddingTop();
        int childCount = getChildCount();
        int lastVisibleIndex = -1;
        // Children after the last visible one are never visited, and the row loop stops once that
        // index is passed.
        for (int i = childCount - 1; i >= 0; i--) {
            if (getChildAt(i).getVisibility() != GONE) {
                lastVisibleIndex = i;
                break;
            }
        }
        for (int row = 0, i = 0; i <= lastVisibleIndex; row++) {
            int lineHeight = lineHeight(row);
            // x is measured from the start edge in left-to-right terms; RTL mirrors it below.
            int x = 0;
            while (i <= lastVisibleIndex) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) {
                    i++;
                    continue;
                }
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                // A child on a later row ends this row and is picked up by the outer loop.
                if (lp.line != row) break;
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                int childLeft = x + lp.leftMargin;
                // The last child on a shared line is pushed to the end edge.
                if (i == lastVisibleIndex && x > 0) {
                    childLeft = width - childWidth - lp.rightMargin;
                }
                // Each child is centered vertically within its row's height, inside its margins.
                int childTop = y + lp.topMargin
                        + (lineHeight - lp.topMargin - lp.bottomMargin
                        - childHeight) / 2;
                // In RTL the horizontal position is mirrored inside the content width before the
                // left padding is added.
                int drawLeft = rtl
                        ? width - childLeft - childWidth : childLeft;
                drawLeft += getPaddingLeft();
                child.layout(drawLeft, childTop,
                        drawLeft + childWidth, childTop + childHeight);
                // The next child starts after this child's right margin plus the horizontal gap.
                x = childLeft + childWidth + lp.rightMargin + gapHorizontal;
                i++;
            }
            // The vertical gap is added after every row, even the last; nothing is placed below
            // it.
            y += lineHeight + gapVertical;
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Margins are kept when the source already has them; other params get width and height only.
     */
    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams
                ? new LayoutParams((MarginLayoutParams) p)
                : new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Returning false for other types makes the parent convert them through
        // generateLayoutParams, so the casts in measure and layout succeed.
        return p instanceof LayoutParams;
    }

    /**
     * Margin layout params that also carry the row index and stretched flag written by onMeasure.
     */
    public static final class LayoutParams extends MarginLayoutParams {
        int line;
        boolean stretched;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
