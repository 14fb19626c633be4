package com.talverex.app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.talverex.app.R;

/**
 * A page built in code: a scrolling content column (child 0 is the title block) above a footer.
 * The page form fills an activity; the sheet form is wrapped by CardSheet.
 */
public final class CardPage {
    public final Context context;
    public final LinearLayout root;
    public final ScrollView scroll;
    public final LinearLayout content;
    public final LinearLayout footer;
    public final TextView subtitle;

    public CardPage(Context context, String title, String subtitle) {
        this(context, title, subtitle, false);
    }

    public CardPage(Context context, String title, String subtitle, boolean sheet) {
        this.context = context;
        root = column();
        if (!sheet) root.setBackgroundColor(context.getColor(R.color.shell_bg));
        scroll = new ScrollView(context);
        scroll.setFillViewport(!sheet);
        content = column();
        content.setPadding(dp(20), dp(sheet ? 8 : 24), dp(20), dp(12));
        scroll.addView(content, new ViewGroup.LayoutParams(-1, -2));
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        footer = column();
        footer.setPadding(dp(20), 0, dp(20), dp(16));
        root.addView(footer, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout head = column();
        TextView titleView = text(title, sheet ? 18 : 24, R.color.shell_text);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setVisibility(empty(title) ? View.GONE : View.VISIBLE);
        head.addView(titleView);
        this.subtitle = text(subtitle, 13, R.color.shell_text_secondary);
        this.subtitle.setPadding(0, dp(4), 0, 0);
        this.subtitle.setVisibility(empty(subtitle) ? View.GONE : View.VISIBLE);
        head.addView(this.subtitle);
        head.setVisibility(empty(title) && empty(subtitle) ? View.GONE : View.VISIBLE);
        LinearLayout.LayoutParams headParams = new LinearLayout.LayoutParams(-1, -2);
        headParams.bottomMargin = dp(16);
        content.addView(head, headParams);
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    public int dp(int value) {
        return dp(context, value);
    }

    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** An unattached text view. */
    public TextView text(String value, int sp, int colorRes) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(context.getColor(colorRes));
        return view;
    }

    /** An unattached vertical column. */
    public LinearLayout column() {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    /** A card appended to the content. */
    public LinearLayout card() {
        LinearLayout card = column();
        card.setBackgroundResource(R.drawable.bg_shell_card);
        card.setPadding(dp(16), dp(12), dp(16), dp(12));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(14);
        content.addView(card, params);
        return card;
    }

    /** A section label appended to the content. */
    public void label(String value) {
        TextView label = text(value, 12, R.color.shell_text_secondary);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setPadding(dp(4), dp(4), dp(4), dp(8));
        content.addView(label);
    }

    public Button button(LinearLayout parent, String label, boolean primary, Runnable action) {
        return button(context, parent, label, primary, action);
    }

    /** A button appended to parent: full width in a vertical parent, side by side otherwise. */
    public static Button button(Context context, LinearLayout parent, String label, boolean primary,
            Runnable action) {
        Button button = new AppCompatButton(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setSingleLine(true);
        button.setMinHeight(dp(context, primary ? 50 : 44));
        button.setMinimumHeight(dp(context, primary ? 50 : 44));
        button.setPadding(dp(context, 22), 0, dp(context, 22), 0);
        button.setBackgroundResource(primary ? R.drawable.bg_btn_primary : R.drawable.bg_btn);
        button.setTextColor(context.getColorStateList(primary
                ? R.color.button_primary_text : R.color.button_text));
        button.setOnClickListener(v -> action.run());
        boolean vertical = parent.getOrientation() == LinearLayout.VERTICAL;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(vertical ? -1 : -2, -2);
        if (parent.getChildCount() > 0) {
            if (vertical) params.topMargin = dp(context, 8);
            else params.setMarginStart(dp(context, 8));
        }
        parent.addView(button, params);
        return button;
    }

    /** A tappable row with an icon, a title, an optional subtitle and a chevron. */
    public void entry(LinearLayout card, String title, String sub, int iconRes, Runnable action) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(52));
        row.setClickable(true);
        row.setFocusable(true);
        row.setOnClickListener(v -> action.run());
        ImageView icon = new ImageView(context);
        icon.setImageResource(iconRes);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(22), dp(22));
        iconParams.setMarginEnd(dp(14));
        row.addView(icon, iconParams);
        LinearLayout texts = column();
        texts.addView(text(title, 15, R.color.shell_text));
        if (!empty(sub)) texts.addView(text(sub, 12, R.color.shell_text_muted));
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1f));
        ImageView chevron = new ImageView(context);
        chevron.setImageResource(R.drawable.ic_ui2_chevron);
        row.addView(chevron, new LinearLayout.LayoutParams(dp(18), dp(18)));
        row.setContentDescription(empty(sub) ? title : title + ", " + sub);
        card.addView(row, new LinearLayout.LayoutParams(-1, -2));
    }
}
