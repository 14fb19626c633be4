/*
 * Builds the appearance settings screen: mode tiles with drawn previews, optional palette
 * swatches, transition-style rows and a web-sync switch, all added in order to one CardPage.
 * dispatchTouchEvent records the screen position of each touch-down, and revealCenter turns it
 * into decor-relative coordinates for ThemeReveal.capture. The mode or palette change is applied
 * in the callback handed to ThemeReveal.capture, not directly in the click handler. The tiles map
 * and the transition value in ConfigStore are the state that renderSelection and renderStyle read
 * back to repaint selection after a click.
 */
package com.talverex.app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talverex.app.R;
import com.talverex.app.core.ConfigStore;
import com.talverex.app.util.ThemeMotion;
import com.talverex.app.util.UiText;
import com.talverex.app.util.UiThemePalette;
import com.talverex.app.util.UiThemePreference;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ThemeActivity extends AppCompatActivity {
    /**
     * Keyed by mode in UiThemePreference.ORDER order; renderSelection walks the values, so a
     * repeated mode would replace the earlier tile here while its view stayed in the row.
     */
    private final Map<String, Tile> tiles = new LinkedHashMap<>();
    // 最近一次按下的位置。圆形扩散从这里生长。
    // 键盘激活没有真实触点，退回到控件中心。
    private float touchX = -1f;
    /**
     * Raw screen coordinates, converted to decor-relative ones only in revealCenter; -1 means no
     * touch has been recorded yet.
     */
    private float touchY = -1f;

    static void open(Context c) {
        c.startActivity(new Intent(c, ThemeActivity.class));
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Sections are appended to page.content top to bottom in the order they are built below.
        CardPage page = new CardPage(this, UiText.text("主题与外观"),
                UiText.text("选择应用的明暗外观，切换会立即生效。"));
        setContentView(page.root);

        page.label(UiText.text("外观模式"));
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
        rowLp.bottomMargin = page.dp(14);
        page.content.addView(row, rowLp);
        for (String mode : UiThemePreference.ORDER) {
            Tile tile = new Tile(page, mode);
            tiles.put(mode, tile);
            // Zero width with weight 1 gives every tile an equal share, so N modes each get 1/N of
            // the row after margins.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            // The margin goes only between tiles, never before the first one.
            if (row.getChildCount() > 0) {
                lp.leftMargin = page.dp(10);
            }
            row.addView(tile.root, lp);
        }
        // Runs after every tile exists, because it only repaints tiles already in the map.
        renderSelection();

        // 配色入口只在可选时显示。
        if (UiThemePalette.selectable()) {
            page.label(UiText.text("配色"));
            LinearLayout swatches = page.card();
            LinearLayout swatchRow = new LinearLayout(this);
            swatchRow.setOrientation(LinearLayout.HORIZONTAL);
            swatchRow.setPadding(0, page.dp(6), 0, page.dp(2));
            // Each swatch gets weight 1, so the palettes split the row evenly whatever their
            // count.
            for (String palette : UiThemePalette.REGISTERED) {
                swatchRow.addView(swatch(page, palette), new LinearLayout.LayoutParams(0, -2, 1));
            }
            swatches.addView(swatchRow);
            TextView hint = page.text(UiText.text("配色只改原生界面，网页只同步明暗"),
                    12, R.color.shell_text_muted);
            hint.setLineSpacing(page.dp(2), 1f);
            hint.setPadding(0, page.dp(10), 0, page.dp(4));
            swatches.addView(hint);
        }

        page.label(UiText.text("切换动画"));
        LinearLayout card = page.card();
        // Rows are added first and renderStyle runs after, because renderStyle walks the card's
        // children and expects each to be a style row.
        for (String style : ThemeMotion.STYLES) {
            card.addView(styleRow(page, card, style));
        }
        renderStyle(card);

        page.label(UiText.text("同步"));
        // The sync row lives in its own card, apart from the style card that renderStyle scans.
        page.card().addView(webSyncRow(page));

        // Called only after the whole page has been built.
        ThemeReveal.consume(this);
    }

    // 第一次分发时抓坐标，避免被选中瓦片吞掉事件。
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // Only ACTION_DOWN is recorded, and before super runs, so the position is stored even when
        // a child consumes the event.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchX = e.getRawX();
            touchY = e.getRawY();
        }
        return super.dispatchTouchEvent(e);
    }

    /**
     * Re-picking the current mode returns at once: no animation and no announcement.
     */
    private void choose(String mode, View origin) {
        if (mode.equals(ThemeController.preference(this))) {
            return;
        }
        // Any mode other than "system" and "light" gets the dark-mode announcement.
        String announcement = "system".equals(mode)
                ? UiText.text("已跟随系统主题")
                : "light".equals(mode)
                ? UiText.text("已切换白天模式")
                : UiText.text("已切换黑夜模式");
        // Only in this branch is the selection applied and rendered here; otherwise it runs inside
        // the callback below.
        if (!ThemeController.changesAppearance(this, mode)) {
            // 外观不变时跳过快照和扩散，直接切换。
            ThemeController.select(this, mode);
            renderSelection();
            origin.announceForAccessibility(announcement);
            return;
        }
        // Origin is the tile root, so a touch anywhere on the tile counts as a finger position.
        float[] p = revealCenter(origin);
        String style = new ConfigStore(this).getThemeTransition();
        ThemeReveal.capture(this, p[0], p[1], style, () -> ThemeController.select(this, mode));
    }

    /**
     * Unlike choose, a changed palette always goes through the reveal; the callback saves it and
     * recreates the activity.
     */
    private void choosePalette(String palette, View origin) {
        if (palette.equals(ThemeController.palette(this))) {
            return;
        }
        float[] p = revealCenter(origin);
        String style = new ConfigStore(this).getThemeTransition();
        ThemeReveal.capture(this, p[0], p[1], style, () -> {
            ThemeController.selectPalette(this, palette);
            // 换配色要重建这一页。
            recreate();
        });
    }

    // 一个配色色块：圆点加名字。选中那个套一圈描边作指示。
    private View swatch(CardPage page, String palette) {
        // Read once at build time; because a palette change recreates the page, the swatch never
        // needs repainting, and the accessibility delegate below captures this same value.
        boolean on = palette.equals(ThemeController.palette(this));
        LinearLayout box = page.column();
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(page.dp(2), page.dp(8), page.dp(2), page.dp(8));
        box.setFocusable(true);
        box.setClickable(true);
        box.setBackgroundResource(R.drawable.bg_action_plain);

        // 圆点。选中时用表面色描一圈，跟外圈隔开。
        View dot = new View(this);
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(getColor(ThemeController.paletteSwatch(palette)));
        // A zero-width stroke for unselected swatches means no inner ring is drawn.
        ring.setStroke(page.dp(on ? 3 : 0), getColor(R.color.shell_surface));
        dot.setBackground(ring);
        // 外圈：选中时加粗并改用正文色。
        FrameLayout dotBox = new FrameLayout(this);
        GradientDrawable ringOuter = new GradientDrawable();
        ringOuter.setShape(GradientDrawable.OVAL);
        ringOuter.setStroke(page.dp(on ? 2 : 1), getColor(on ? R.color.shell_text : R.color.shell_line));
        dotBox.setBackground(ringOuter);
        // The 2dp padding leaves a gap between the outer ring and the coloured dot.
        dotBox.setPadding(page.dp(2), page.dp(2), page.dp(2), page.dp(2));
        dotBox.addView(dot, new FrameLayout.LayoutParams(-1, -1));
        // The dot sits in a fixed 40dp square, so the oval draws as a circle.
        box.addView(dotBox, new LinearLayout.LayoutParams(page.dp(40), page.dp(40)));

        TextView name = page.text(paletteName(palette), 12, on ? R.color.shell_text : R.color.shell_text_secondary);
        name.setGravity(Gravity.CENTER);
        name.setMaxLines(2);
        if (on) {
            name.setTypeface(null, Typeface.BOLD);
        }
        name.setPadding(0, page.dp(8), 0, 0);
        box.addView(name, new LinearLayout.LayoutParams(-1, -2));

        // The palette name is what accessibility reads for the whole box.
        box.setContentDescription(paletteName(palette));
        box.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(RadioButton.class.getName());
                info.setCheckable(true);
                info.setChecked(on);
            }
        });
        // The reveal origin is dotBox, not box, so a touch on the name falls outside it and the
        // spread starts from the dot's centre instead.
        box.setOnClickListener(v -> choosePalette(palette, dotBox));
        return box;
    }

    /**
     * Unknown or unnormalised names fall through to the classic-blue label.
     */
    static String paletteName(String palette) {
        switch (UiThemePalette.normalize(palette)) {
            case "sakura":
                return UiText.text("樱花");
            case "amber":
                return UiText.text("琥珀");
            case "aurora":
                return UiText.text("极光");
            case "cyber":
                return UiText.text("赛博");
            default:
                return UiText.text("经典蓝");
        }
    }

    /**
     * Example: decor at (0,80), origin at (100,300) sized 200x120, touch at (150,350) lies inside,
     * so the result is (150,270); a touch at (20,50) lies outside, giving the centre (200,360) and
     * the result (200,280).
     */
    private float[] revealCenter(View origin) {
        int[] decorLocation = new int[2];
        getWindow().getDecorView().getLocationOnScreen(decorLocation);
        int[] originLocation = new int[2];
        origin.getLocationOnScreen(originLocation);
        // Bounds are inclusive on all four edges, so a touch exactly on the border still counts.
        boolean finger = touchX >= originLocation[0]
                && touchX <= originLocation[0] + origin.getWidth()
                && touchY >= originLocation[1]
                && touchY <= originLocation[1] + origin.getHeight();
        float x = finger ? touchX : originLocation[0] + origin.getWidth() / 2f;
        float y = finger ? touchY : originLocation[1] + origin.getHeight() / 2f;
        // Subtracting the decor origin makes the point relative to the window content rather than
        // the screen.
        return new float[] {x - decorLocation[0], y - decorLocation[1]};
    }

    /**
     * At most one tile is checked; none is if the stored preference matches no mode in the map.
     */
    private void renderSelection() {
        String current = ThemeController.preference(this);
        for (Tile tile : tiles.values()) {
            tile.setChecked(tile.mode.equals(current));
        }
    }

    // 一个外观模式瓦片：预览图加名字。
    private final class Tile {
        final String mode;
        final LinearLayout root;
        private final CardPage page;
        /**
         * The same drawable stays the background, and setChecked restyles its stroke in place.
         */
        private final GradientDrawable frame = new GradientDrawable();
        private final TextView label;
        private boolean checked;

        Tile(CardPage page, String value) {
            this.page = page;
            mode = value;
            root = page.column();
            root.setGravity(Gravity.CENTER_HORIZONTAL);
            root.setPadding(page.dp(6), page.dp(6), page.dp(6), page.dp(10));
            // The fill is the surface colour and the stroke is added later by setChecked.
            frame.setCornerRadius(page.dp(16));
            frame.setColor(getColor(R.color.shell_surface));
            root.setBackground(frame);
            // 波纹叠在 frame 之上画出来，按钮的按压反馈才完整。
            root.setForeground(getDrawable(R.drawable.bg_action_plain));
            root.setFocusable(true);
            root.setClickable(true);

            Preview preview = new Preview(ThemeActivity.this, value);
            // The preview and the label are both hidden from accessibility so the root's
            // description is the only text spoken.
            preview.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            root.addView(preview, new LinearLayout.LayoutParams(-1, page.dp(96)));

            label = page.text(name(value), 13, R.color.shell_text);
            label.setGravity(Gravity.CENTER);
            label.setMaxLines(2);
            label.setPadding(0, page.dp(10), 0, 0);
            label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            root.addView(label, new LinearLayout.LayoutParams(-1, -2));

            root.setContentDescription(name(value));
            root.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setClassName(RadioButton.class.getName());
                    info.setCheckable(true);
                    // Reads the field when the node is built, so it reports whatever
                    // renderSelection last set.
                    info.setChecked(checked);
                }
            });
            // Passing root as origin lets revealCenter test the touch against the whole tile.
            root.setOnClickListener(v -> choose(value, root));
        }

        /**
         * Selected tiles get a 2dp accent border with a bold accent label; others get a 1dp line
         * border with normal text colour.
         */
        void setChecked(boolean value) {
            checked = value;
            frame.setStroke(page.dp(value ? 2 : 1),
                    getColor(value ? R.color.shell_accent : R.color.shell_line));
            label.setTypeface(null, value ? Typeface.BOLD : Typeface.NORMAL);
            label.setTextColor(getColor(value ? R.color.shell_accent : R.color.shell_text));
            // setSelected lets state-list drawables such as the foreground ripple react to
            // selection.
            root.setSelected(value);
        }
    }

    // 用应用配色画一块迷你界面。"跟随系统"左半亮、右半暗。
    private static final class Preview extends View {
        private final int[] light;
        private final int[] dark;
        private final boolean split;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();

        Preview(Context c, String mode) {
            super(c);
            light = palette(c, false);
            dark = palette(c, true);
            split = "system".equals(mode);
            // For dark mode the dark colours are copied into light, so the unsplit draw and the
            // border both use dark colours; light is a fresh array, so no other preview is
            // affected.
            if ("dark".equals(mode)) {
                System.arraycopy(dark, 0, light, 0, dark.length);
            }
        }

        /**
         * Builds a configuration copy forced to day or night and reads the shell colours from a
         * context made from it.
         */
        private static int[] palette(Context base, boolean night) {
            Configuration config = new Configuration(base.getResources().getConfiguration());
            // The mask clears only the night bits, keeping the UI mode type bits, before the
            // chosen night flag is OR-ed in.
            config.uiMode = (config.uiMode & ~android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                    | (night ? android.content.res.Configuration.UI_MODE_NIGHT_YES
                    : android.content.res.Configuration.UI_MODE_NIGHT_NO);
            Context copy = base.createConfigurationContext(config);
            // 预览用当前应用配色取色，换了配色预览也跟着换，所见即所得。
            Context current = ThemeController.themed(copy);
            return new int[] {
                    current.getColor(R.color.shell_bg),
                    current.getColor(R.color.shell_surface),
                    current.getColor(R.color.shell_accent),
                    current.getColor(R.color.shell_text_muted),
                    current.getColor(R.color.shell_line)
            };
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            // Corner radius is 10dp, which is 30px at density 3.
            float radius = 10f * getResources().getDisplayMetrics().density;
            Path clip = new Path();
            rect.set(0, 0, w, h);
            clip.addRoundRect(rect, radius, radius, Path.Direction.CW);
            // The saved count lets restoreToCount undo the rounded clip together with any nested
            // saves below.
            int save = canvas.save();
            canvas.clipPath(clip);
            // System mode draws the light mock on the left half and the dark mock on the right
            // half, inside the same rounded clip.
            if (split) {
                canvas.save();
                canvas.clipRect(0, 0, w / 2f, h);
                drawMock(canvas, light, w, h);
                canvas.restore();
                canvas.save();
                canvas.clipRect(w / 2f, 0, w, h);
                drawMock(canvas, dark, w, h);
                canvas.restore();
            } else {
                drawMock(canvas, light, w, h);
            }
            canvas.restoreToCount(save);
            // The border is drawn after the clip is restored, so it is not cut off by the rounded
            // clip.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(getResources().getDisplayMetrics().density);
            paint.setColor(light[4]);
            rect.set(0, 0, w, h);
            // Insetting by half the stroke keeps the whole line inside the view; at density 2 that
            // is a 1px inset for a 2px stroke.
            rect.inset(paint.getStrokeWidth() / 2f, paint.getStrokeWidth() / 2f);
            canvas.drawRoundRect(rect, radius, radius, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        /**
         * Example at density 1 with h=96: pad 8, top 24, bottom 88, gap 6, so each card is
         * (88-24-6)/2=29 tall, at y 24-53 and 59-88.
         */
        private void drawMock(Canvas canvas, int[] colors, float w, float h) {
            float density = getResources().getDisplayMetrics().density;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(colors[0]);
            canvas.drawRect(0, 0, w, h, paint);

            float pad = 8f * density;
            paint.setColor(colors[2]);
            // The accent dot has a 4dp radius, centred 4dp in from the padded corner.
            canvas.drawCircle(pad + 4f * density, pad + 4f * density, 4f * density, paint);

            paint.setColor(colors[3]);
            // The muted title bar starts right of the dot and ends at 60% of the width, 3dp tall.
            rect.set(pad + 12f * density, pad + 2.5f * density, w * 0.6f, pad + 5.5f * density);
            canvas.drawRoundRect(rect, 2f * density, 2f * density, paint);

            float top = pad + 16f * density;
            float bottom = h - pad;
            float gap = 6f * density;
            float height = (bottom - top - gap) / 2f;
            for (int i = 0; i < 2; i++) {
                float y = top + i * (height + gap);
                paint.setColor(colors[1]);
                rect.set(pad, y, w - pad, y + height);
                canvas.drawRoundRect(rect, gap, gap, paint);
                // The first card's bar uses the accent colour and the second the muted colour.
                paint.setColor(i == 0 ? colors[2] : colors[3]);
                rect.set(pad + gap, y + height / 2f - 1.5f * density,
                        w * 0.55f, y + height / 2f + 1.5f * density);
                canvas.drawRoundRect(rect, 2f * density, 2f * density, paint);
            }
        }
    }

    private View styleRow(CardPage page, LinearLayout card, String style) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(page.dp(56));
        row.setPadding(0, page.dp(10), 0, page.dp(10));
        row.setFocusable(true);
        row.setClickable(true);
        row.setBackgroundResource(R.drawable.bg_action_plain);
        // The tag holds the style so renderStyle can match rows against the stored transition.
        row.setTag(style);
        LinearLayout text = page.column();
        TextView title = page.text(styleName(style), 14, R.color.shell_text);
        title.setTypeface(null, Typeface.BOLD);
        text.addView(title);
        TextView hint = page.text(styleHint(style), 12, R.color.shell_text_muted);
        hint.setLineSpacing(page.dp(2), 1f);
        hint.setPadding(0, page.dp(4), 0, 0);
        text.addView(hint);
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, -2, 1);
        textLp.rightMargin = page.dp(12);
        row.addView(text, textLp);
        // 选中标记，只作装饰，不参与无障碍朗读。
        ImageView check = new ImageView(this);
        check.setImageResource(R.drawable.ic_plugin_check);
        check.setImageTintList(getColorStateList(R.color.shell_accent));
        check.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(check, new LinearLayout.LayoutParams(page.dp(20), page.dp(20)));
        row.setContentDescription(styleName(style));
        row.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(RadioButton.class.getName());
                info.setCheckable(true);
                // Re-reads the stored transition each time node info is built, so it stays current
                // after a click.
                info.setChecked(style.equals(new ConfigStore(ThemeActivity.this).getThemeTransition()));
            }
        });
        row.setOnClickListener(v -> {
            // The choice is saved first so renderStyle reads the new value.
            new ConfigStore(this).setThemeTransition(style);
            renderStyle(card);
            v.announceForAccessibility(UiText.format("已选择 %s", styleName(style)));
        });
        return row;
    }

    /**
     * Assumes each card child is a LinearLayout from styleRow with the check at index 1.
     */
    private void renderStyle(LinearLayout card) {
        String current = new ConfigStore(this).getThemeTransition();
        for (int i = 0; i < card.getChildCount(); i++) {
            View row = card.getChildAt(i);
            boolean selected = current.equals(row.getTag());
            row.setSelected(selected);
            // 未选中的对勾设为不可见而非移除，保留占位，行宽不随选择变化。
            View check = ((LinearLayout) row).getChildAt(1);
            if (check != null) {
                check.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Values are normalised first, and anything unrecognised is named as the circular reveal.
     */
    private static String styleName(String style) {
        switch (ThemeMotion.normalizeStyle(style)) {
            case "fade":
                return UiText.text("淡入淡出");
            case "diagonal":
                return UiText.text("对角擦除");
            case "none":
                return UiText.text("直接切换");
            default:
                return UiText.text("圆形扩散");
        }
    }

    /**
     * Uses the same normalisation as styleName, so each hint matches its title.
     */
    private static String styleHint(String style) {
        switch (ThemeMotion.normalizeStyle(style)) {
            case "fade":
                return UiText.text("整屏新旧主题交叉淡化");
            case "diagonal":
                return UiText.text("从左上角柔和地斜扫到右下角");
            case "none":
                return UiText.text("不做过渡，立即换成新外观");
            default:
                return UiText.text("从点按处向外铺开，不回缩");
        }
    }

    /**
     * The switch shows the stored value once at build time and writes every change back through
     * its listener.
     */
    private View webSyncRow(CardPage page) {
        ConfigStore config = new ConfigStore(this);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(page.dp(56));
        row.setPadding(0, page.dp(8), 0, page.dp(8));
        LinearLayout text = page.column();
        TextView title = page.text(UiText.text("Web 界面跟随"), 14, R.color.shell_text);
        title.setTypeface(null, Typeface.BOLD);
        text.addView(title);
        TextView hint = page.text(UiText.text("切换主题会同步内嵌网页"),
                12, R.color.shell_text_muted);
        hint.setLineSpacing(page.dp(2), 1f);
        hint.setPadding(0, page.dp(4), 0, 0);
        text.addView(hint);
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, -2, 1);
        textLp.rightMargin = page.dp(12);
        row.addView(text, textLp);
        MaterialSwitch ms = new MaterialSwitch(this);
        ms.setChecked(config.isWebThemeSync());
        ms.setShowText(false);
        ms.setContentDescription(UiText.text("Web 界面跟随"));
        ms.setOnCheckedChangeListener((b, on) -> config.setWebThemeSync(on));
        row.addView(ms, new LinearLayout.LayoutParams(-2, -2));
        // 点整行也能切换开关。
        row.setOnClickListener(v -> ms.toggle());
        row.setBackgroundResource(R.drawable.bg_action_plain);
        return row;
    }

    /**
     * Any value other than "light" or "dark" is labelled as following the system.
     */
    private static String name(String mode) {
        if ("light".equals(mode)) {
            return UiText.text("浅色");
        }
        if ("dark".equals(mode)) {
            return UiText.text("深色");
        }
        return UiText.text("跟随系统");
    }
}
