/*
 * Replaces a spinner's dropdown with a bottom sheet that lists adapter items as tappable rows.
 * performClick rebuilds the sheet from the adapter each time and highlights the selected position.
 * Tapping a row calls setSelection, dismisses the sheet and sends a selection accessibility event.
 * After it is shown, the sheet height is fitted to the item count and font scale, capped by the
 * visible window, and focus returns to the spinner on dismiss.
 */
package com.talverex.app.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.view.ViewCompat;

import com.talverex.app.R;
import com.talverex.app.util.UiText;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class DshaSelectView extends AppCompatSpinner {
    public DshaSelectView(Context context) { super(context); skin(); }
    public DshaSelectView(Context context, AttributeSet attrs) { super(context, attrs); skin(); }
    public DshaSelectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        skin();
    }

    /**
     * Runs from every constructor, so it overrides any background and padding that came from XML
     * attributes or a style.
     */
    private void skin() {
        setBackgroundResource(R.drawable.bg_input);
        setPadding(dp(8), 0, dp(8), 0);
    }

    /**
     * Rounds to the nearest pixel.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    @Override public boolean performClick() {
        // A disabled spinner or one without an adapter opens no sheet and reports the click as
        // unhandled.
        if (!isEnabled() || getAdapter() == null) return false;
        sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_VIEW_CLICKED);
        BottomSheetDialog sheet = new BottomSheetDialog(getContext());
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(18), dp(16), dp(18), dp(24));
        root.setBackgroundResource(R.drawable.bg_card);
        TextView title = new TextView(getContext());
        // Uses the spinner prompt as the title when one is set, and a localized default otherwise.
        title.setText(getPrompt() != null ? getPrompt() : UiText.choose("请选择", "Choose an option"));
        title.setTextSize(18);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(getContext().getColor(R.color.text));
        title.setPadding(dp(8), 0, dp(8), dp(18));
        root.addView(title);

        ScrollView scroller = new ScrollView(getContext());
        LinearLayout items = new LinearLayout(getContext());
        items.setOrientation(LinearLayout.VERTICAL);
        scroller.addView(items);
        int count = getAdapter().getCount();
        // A non-zero weight gives the options the sheet's remaining height.
        root.addView(scroller, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // -1 when nothing is selected, so no row is highlighted or focused.
        int checked = getSelectedItemPosition();
        for (int i = 0; i < count; i++) {
            boolean selected = i == checked;
            TextView option = new TextView(getContext());
            // Rows show each item's String.valueOf text rather than the adapter's own views.
            option.setText(String.valueOf(getAdapter().getItem(i)));
            // Announce the current option's selected state.
            ViewCompat.setStateDescription(option, selected
                ? UiText.choose("已选中", "Selected") : null);
            option.setTextSize(14);
            option.setGravity(Gravity.CENTER_VERTICAL);
            option.setPadding(dp(16), dp(14), dp(16), dp(14));
            option.setMinHeight(dp(52));
            option.setTextColor(getContext().getColor(selected ? R.color.primary : R.color.text));
            option.setBackgroundResource(selected ? R.drawable.bg_logo : R.drawable.bg_action_plain);
            option.setFocusable(true); option.setSelected(selected);
            // Entries the adapter reports as disabled stay listed but cannot be tapped.
            if (getAdapter() instanceof ListAdapter)
                option.setEnabled(((ListAdapter) getAdapter()).isEnabled(i));
            final int selectedIndex = i;
            option.setOnClickListener(ignored -> {
                setSelection(selectedIndex);
                sheet.dismiss();
                sendAccessibilityEvent(android.view.accessibility
                    .AccessibilityEvent.TYPE_VIEW_SELECTED);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = dp(6); items.addView(option, lp);
        }
        sheet.setContentView(root);
        sheet.show();
        // Prefers the visible window frame and falls back to the full display height when that
        // frame is empty.
        Rect visible = new Rect();
        getWindowVisibleDisplayFrame(visible);
        int height = visible.height() > 0
                ? visible.height() : getResources().getDisplayMetrics().heightPixels;
        ViewGroup.LayoutParams lp = root.getLayoutParams();
        // Example: 5 options at density 2 and font scale 1.3 give 380 dp, which is 760 px and then
        // 988 px. The result is capped at the visible height minus 48 px, and that cap is never
        // below 160 px.
        lp.height = Math.min(
                // Option type size is user-controlled and can grow well above 1x.
                Math.round(dp(Math.max(1, count) * 58 + 90)
                        * getResources().getConfiguration().fontScale),
                Math.max(dp(80), height - dp(24)));
        root.setLayoutParams(lp);
        // Forced to the expanded state so the sheet opens at the computed height rather than at a
        // peek height.
        sheet.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        // Focus the current option when the sheet opens.
        if (checked >= 0 && checked < items.getChildCount())
            items.getChildAt(checked).requestFocus();
        // Returns focus to the spinner however the sheet is closed.
        sheet.setOnDismissListener(ignored -> requestFocus());
        return true;
    }

}
