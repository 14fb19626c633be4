/*
 * Builds a vertical navigation rail with four clickable items, each an icon above a label. The
 * items sit in a scroll view that takes the rail's free height, and a footer text stays beneath
 * it. Items are keyed by their view ids in insertion order; setSelectedItemId marks the matching
 * item selected, and the icon and label colors follow that state. When a listener is set, a click
 * only reports the id and leaves the highlight to whoever calls setSelectedItemId; without a
 * listener, the rail selects the item itself.
 */
package com.talverex.app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talverex.app.R;
import com.talverex.app.util.UiText;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ShellRail extends LinearLayout {
    public interface OnItemSelectedListener { void onItemSelected(int itemId); }
    /**
     * ITEM_IDS, ITEM_ICONS and the labels built in build are matched by index, so all three must
     * keep the same length and order.
     */
    private static final int[] ITEM_IDS = {R.id.nav_launch, R.id.nav_plugins, R.id.nav_settings, R.id.nav_terminal};
    private static final int[] ITEM_ICONS = {R.drawable.ic_launch, R.drawable.ic_plugins, R.drawable.ic_settings, R.drawable.ic_terminal};
    private final Map<Integer, View> items = new LinkedHashMap<>();
    private OnItemSelectedListener listener;
    /**
     * Starts on the launch item; build applies this once every item exists.
     */
    private int selectedId = R.id.nav_launch;

    public ShellRail(Context context) { this(context, null); }
    public ShellRail(Context context, AttributeSet attrs) { this(context, attrs, 0); }
    public ShellRail(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setPadding(0, dp(14), 0, dp(8));
        build(context);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) { this.listener = listener; }

    public void setSelectedItemId(int itemId) {
        // An id that matches no item is still stored and leaves every item unselected.
        selectedId = itemId;
        for (Map.Entry<Integer, View> entry : items.entrySet()) entry.getValue().setSelected(entry.getKey() == itemId);
    }

    public int getSelectedItemId() { return selectedId; }

    private void build(Context context) {
        String[] labels = {UiText.choose("启动", "Launch"), UiText.choose("插件", "Plugins"), UiText.choose("设置", "Settings"), UiText.choose("终端", "Terminal")};
        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(true);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setClipToPadding(false);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        int horizontalPadding = dimen(context, R.dimen.shell_rail_padding_horizontal);
        layout.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        for (int index = 0; index < ITEM_IDS.length; index++) {
            View item = createItem(context, ITEM_IDS[index], ITEM_ICONS[index], labels[index]);
            LayoutParams params = new LayoutParams(dimen(context, R.dimen.shell_rail_item_width), ViewGroup.LayoutParams.WRAP_CONTENT);
            // Only the spaces between items get a margin, so the last item sits flush.
            if (index < ITEM_IDS.length - 1) params.bottomMargin = dimen(context, R.dimen.shell_rail_item_gap);
            layout.addView(item, params);
            items.put(ITEM_IDS[index], item);
        }
        scrollView.addView(layout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the scroll view whatever height the footer leaves, which
        // keeps the footer at the bottom and lets the items scroll when they don't fit.
        addView(scrollView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        TextView foot = new TextView(context);
        foot.setText(UiText.raw("LOCAL FIRST"));
        foot.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.shell_rail_foot));
        foot.setTextColor(context.getColor(R.color.shell_text_secondary));
        foot.setLetterSpacing(0.08f);
        foot.setGravity(Gravity.CENTER);
        foot.setSingleLine(true);
        foot.setIncludeFontPadding(false);
        LayoutParams footParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        footParams.topMargin = dimen(context, R.dimen.shell_rail_item_gap);
        addView(foot, footParams);
        // This call comes after the loop because it needs the map filled to mark the initial item.
        setSelectedItemId(selectedId);
    }

    private View createItem(Context context, int itemId, int iconRes, String label) {
        LinearLayout item = new LinearLayout(context);
        item.setId(itemId);
        item.setOrientation(VERTICAL);
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        item.setClickable(true);
        item.setFocusable(true);
        item.setMinimumHeight(dimen(context, R.dimen.shell_rail_item_height));
        item.setBackgroundResource(R.drawable.bg_shell_rail_item);
        // The whole item is one accessibility node read by its label; the icon and text are hidden
        // from accessibility so the label is not announced twice.
        item.setContentDescription(label);
        item.setPadding(dp(3), dp(10), dp(3), dp(9));
        ImageView icon = new ImageView(context);
        icon.setImageResource(iconRes);
        icon.setImageTintList(context.getColorStateList(R.color.shell_rail_item_tint));
        // Taking the parent's state lets the shared tint list color the icon and label by the
        // item's selected and pressed state.
        icon.setDuplicateParentStateEnabled(true);
        icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        item.addView(icon, new LayoutParams(dimen(context, R.dimen.shell_rail_icon_size), dimen(context, R.dimen.shell_rail_icon_size)));
        TextView text = new TextView(context);
        text.setText(label);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.shell_rail_label));
        text.setTextColor(context.getColorStateList(R.color.shell_rail_item_tint));
        text.setDuplicateParentStateEnabled(true);
        text.setGravity(Gravity.CENTER);
        text.setSingleLine(true);
        text.setIncludeFontPadding(false);
        text.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        LayoutParams textParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.topMargin = dp(5);
        item.addView(text, textParams);
        item.setOnClickListener(v -> {
            if (listener != null) listener.onItemSelected(itemId);
            else setSelectedItemId(itemId);
        });
        return item;
    }

    /**
     * Rounds to the nearest pixel, so 3 dp at density 2.625 gives 8 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private static int dimen(Context context, int resId) { return context.getResources().getDimensionPixelSize(resId); }
}
