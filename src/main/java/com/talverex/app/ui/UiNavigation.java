package com.talverex.app.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.view.ViewCompat;

import com.talverex.app.R;
import com.talverex.app.util.UiText;

/** Shared drill-in navigation affordances: the back button and the drill-in header. */
final class UiNavigation {

  /** A back arrow that runs {@code onBack} when tapped. */
  static ImageButton back(Context context, Runnable onBack) {
    AppCompatImageButton button = new AppCompatImageButton(context);
    button.setImageResource(R.drawable.ic_ui_back);
    TypedValue ripple = new TypedValue();
    // Resolves the theme's borderless ripple, so the press highlight is not clipped to the button.
    context.getTheme().resolveAttribute(
        android.R.attr.selectableItemBackgroundBorderless, ripple, true);
    button.setBackgroundResource(ripple.resourceId);
    int pad = dp(context, 12);
    button.setPadding(pad, pad, pad, pad);
    button.setContentDescription(UiText.choose("返回", "Back"));
    // onBack must be non-null; a null value throws on the first tap.
    button.setOnClickListener(view -> onBack.run());
    return button;
  }

  /** Inserts a header row with a back button above a page; the row carries the page title as
   * its accessibility pane title. */
  static void addHeader(Context context, LinearLayout page, String title, Runnable onBack) {
    LinearLayout header = new LinearLayout(context);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding(dp(context, 6), 0, dp(context, 18), 0);
    // The back button gets a fixed 48x52dp touch target.
    header.addView(back(context, onBack), new LinearLayout.LayoutParams(dp(context, 48), dp(context, 52)));
    ViewCompat.setAccessibilityPaneTitle(header, title);
    // Index 0 places the header above any content the page already has.
    page.addView(header, 0);
  }

  private static int dp(Context context, int value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }
}
