/*
 * Lays its children out as weighted side-by-side columns when the measured width is wide enough,
 * and as a vertical stack otherwise. Each onMeasure picks the mode from the width, then arrange
 * rewrites every child's LayoutParams before LinearLayout measures them. The first time a child is
 * arranged, its top and start margins are saved in a view tag. This lets the vertical mode restore
 * them after the horizontal mode has changed them.
 */
package com.talverex.app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.talverex.app.R;

/** Width-driven weighted columns with a vertical fallback. */
public final class AdaptiveColumns extends LinearLayout {
    /**
     * Stored in pixels; the 600dp default and the setter both convert through dp().
     */
    private int splitWidthPx;
    private int gutterPx;
    /**
     * Weight for each visible column in order; columns beyond the array's length get 1.
     */
    private float[] weights = {1f, 1f};
    private boolean split;

    public AdaptiveColumns(Context context) { this(context, null); }

    public AdaptiveColumns(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        splitWidthPx = dp(600);
        gutterPx = dp(24);
    }

    public void setSplitWidthDp(int dp) { splitWidthPx = dp(dp); requestLayout(); }
    public void setGutterDp(int dp) { gutterPx = dp(dp); requestLayout(); }
    /**
     * The array is cloned, so a caller who later edits its own array does not change the layout.
     */
    public void setWeights(float... values) { weights = values.clone(); requestLayout(); }
    public boolean isSplit() { return split; }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int available = MeasureSpec.getSize(widthMeasureSpec) - getPaddingStart() - getPaddingEnd();
        // With density 2 the default threshold is 1200px, so a 1300px width with 40px padding on
        // each side leaves 1220px and splits; an UNSPECIFIED width never splits.
        boolean nextSplit = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                && available >= splitWidthPx;
        if (nextSplit != split) {
            split = nextSplit;
            setOrientation(split ? HORIZONTAL : VERTICAL);
            setBaselineAligned(false);
        }
        arrange(split);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void arrange(boolean horizontal) {
        int visible = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            // Holds the original {topMargin, marginStart}; it is captured once so repeated passes
            // never save margins that were already rewritten.
            int[] base = (int[]) child.getTag(R.id.adaptive_columns_margins);
            if (base == null) {
                base = new int[] { params.topMargin, params.getMarginStart() };
                child.setTag(R.id.adaptive_columns_margins, base);
            }
            if (horizontal) {
                params.width = 0;
                // A GONE child takes the weight for the current index without advancing it. With
                // children A, GONE B and C, A gets weights[0] and both B and C get weights[1].
                params.weight = visible < weights.length ? weights[visible] : 1f;
                params.topMargin = 0;
                // The first visible column keeps its own start margin; each later column gets the
                // gutter in its place.
                params.setMarginStart(visible == 0 ? base[1] : gutterPx);
            } else {
                params.width = LayoutParams.MATCH_PARENT;
                params.weight = 0f;
                params.topMargin = base[0];
                params.setMarginStart(base[1]);
            }
            // Only non-GONE children advance the column index.
            if (child.getVisibility() != GONE) visible++;
        }
    }

    private int dp(int value) {
        // Rounds to the nearest pixel, so 24dp at density 1.5 becomes 36px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
