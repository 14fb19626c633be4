/*
 * Builds the transfer screens' views in code from static helpers, with no shared state; every
 * helper needs a Context to resolve resources. dp and color sit under the rest: sizes are given in
 * dp and converted to pixels, and colors are looked up by resource id. A TransferText.Tone maps to
 * a foreground color (toneColor) and a softer container color (toneSoft), and tile uses both after
 * picking an icon and tone from TransferListModel.kind of a file name. button turns one
 * ButtonStyle into a fully set MaterialButton, and iconFor maps a list action to its drawable.
 */
package com.talverex.app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talverex.app.R;
import com.talverex.app.util.TransferListModel;
import com.google.android.material.button.MaterialButton;

/** Shared widgets for the transfer surfaces. */
final class TransferUi {

  private TransferUi() {}

  /**
   * Multiplies by the screen density and rounds to whole pixels, e.g. 12dp at density 2.75 gives
   * 33px, and 3dp gives 8.25, rounded to 8.
   */
  static int dp(Context context, float value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  static int color(Context context, int colorResId) {
    return context.getColor(colorResId);
  }

  /** Foreground color for a state tone. */
  static int toneColor(Context context, TransferText.Tone tone) {
    // MUTED and any tone without a case fall to the muted text color; a null tone throws
    // NullPointerException from the switch.
    switch (tone) {
      case GOOD:
        return color(context, R.color.shell_good);
      case WARN:
        return color(context, R.color.shell_warn);
      case BAD:
        return color(context, R.color.shell_bad);
      case ACCENT:
        return color(context, R.color.shell_accent);
      case MUTED:
      default:
        return color(context, R.color.shell_text_muted);
    }
  }

  /** Soft container behind a tone, for icon tiles and chips. */
  static int toneSoft(Context context, TransferText.Tone tone) {
    // Pairs with toneColor case by case, except that ACCENT uses the tonal accent and MUTED uses
    // the raised surface color rather than a soft variant.
    switch (tone) {
      case GOOD:
        return color(context, R.color.shell_good_soft);
      case WARN:
        return color(context, R.color.shell_warn_soft);
      case BAD:
        return color(context, R.color.shell_bad_soft);
      case ACCENT:
        return color(context, R.color.shell_accent_tonal);
      case MUTED:
      default:
        return color(context, R.color.shell_raised);
    }
  }

  /**
   * Size is in sp, so it follows the user's font scale; colorResId is a resource id, not a color
   * value.
   */
  static TextView text(
      Context context, CharSequence content, float sp, int colorResId, boolean strong) {
    TextView view = new TextView(context);
    view.setText(content);
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    view.setTextColor(color(context, colorResId));
    // Font padding is dropped and a fixed 3dp of extra line spacing is added (multiplier 1), so
    // line height is set by the glyphs plus that gap.
    view.setIncludeFontPadding(false);
    view.setLineSpacing(dp(context, 3), 1f);
    if (strong) {
      view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    }
    return view;
  }

  /** Small, uppercase-free label marking one section of a list. */
  static TextView sectionLabel(Context context, CharSequence content) {
    TextView view = text(context, content, 12.5f, R.color.shell_text_muted, true);
    view.setLetterSpacing(0.02f);
    // Marks the label as a heading, so screen readers can move between sections.
    view.setAccessibilityHeading(true);
    return view;
  }

  static LinearLayout vertical(Context context) {
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    return layout;
  }

  static LinearLayout horizontal(Context context) {
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.HORIZONTAL);
    // Children of a horizontal row are centered vertically.
    layout.setGravity(Gravity.CENTER_VERTICAL);
    return layout;
  }

  /** Card container. Height is content-driven. */
  static LinearLayout card(Context context, int padding) {
    LinearLayout layout = vertical(context);
    layout.setBackgroundResource(R.drawable.bg_shell_card);
    // The same dp padding goes on all four sides, converted once per side.
    layout.setPadding(dp(context, padding), dp(context, padding), dp(context, padding),
        dp(context, padding));
    // Clips children to the background's outline.
    layout.setClipToOutline(true);
    return layout;
  }

  /**
   * Full width and content height, with the top margin given in dp.
   */
  static LinearLayout.LayoutParams match(Context context, int topMarginDp) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    params.topMargin = dp(context, topMarginDp);
    return params;
  }

  /** Monochrome vector icon, tinted to a theme color. */
  static ImageView icon(Context context, int drawableResId, int colorResId, int sizeDp) {
    ImageView view = new ImageView(context);
    view.setImageResource(drawableResId);
    view.setImageTintList(ColorStateList.valueOf(color(context, colorResId)));
    // Decorative: hidden from accessibility, so the surrounding text must carry the meaning.
    view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    view.setLayoutParams(new LinearLayout.LayoutParams(dp(context, sizeDp), dp(context, sizeDp)));
    return view;
  }

  /** Kind icon tile: a tinted glyph over a soft container, both chosen by file type. */
  static ImageView tile(Context context, String fileName, int sizeDp) {
    TransferListModel.Kind kind = TransferListModel.kind(fileName);
    int drawableResId;
    TransferText.Tone tone;
    // Each kind gets its own glyph and tone; TEXT and any unlisted kind share the text glyph with
    // the MUTED tone.
    switch (kind) {
      case IMAGE:
        drawableResId = R.drawable.ic_transfer_image;
        tone = TransferText.Tone.GOOD;
        break;
      case ARCHIVE:
        drawableResId = R.drawable.ic_transfer_archive;
        tone = TransferText.Tone.WARN;
        break;
      case CODE:
        drawableResId = R.drawable.ic_transfer_code;
        tone = TransferText.Tone.ACCENT;
        break;
      case DOCUMENT:
        drawableResId = R.drawable.ic_transfer_document;
        tone = TransferText.Tone.BAD;
        break;
      case TEXT:
      default:
        drawableResId = R.drawable.ic_transfer_text;
        tone = TransferText.Tone.MUTED;
        break;
    }
    ImageView view = new ImageView(context);
    view.setImageResource(drawableResId);
    // A MUTED tile tints its glyph with the secondary text color rather than toneColor's muted
    // color.
    view.setImageTintList(ColorStateList.valueOf(
        tone == TransferText.Tone.MUTED ? color(context, R.color.shell_text_secondary)
            : toneColor(context, tone)));
    view.setBackgroundResource(R.drawable.bg_transfer_tile);
    view.setBackgroundTintList(ColorStateList.valueOf(toneSoft(context, tone)));
    // Padding is a quarter of the tile size on each side, e.g. a 40dp tile gets 10dp insets,
    // leaving a 20dp glyph.
    int inset = Math.round(sizeDp * 0.25f);
    view.setPadding(dp(context, inset), dp(context, inset), dp(context, inset), dp(context, inset));
    view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    view.setLayoutParams(new LinearLayout.LayoutParams(dp(context, sizeDp), dp(context, sizeDp)));
    return view;
  }

  enum ButtonStyle { FILLED, TONAL, OUTLINE, PLAIN }

  /** Material button with a single, accessible style vocabulary. A null label produces an
   *  icon-only button that carries {@code description} for talkback. */
  static MaterialButton button(Context context, ButtonStyle style, CharSequence label,
      int iconResId, CharSequence description, int heightDp) {
    MaterialButton button = new MaterialButton(context);
    // Only a null label makes the button icon-only; an empty string still takes the labeled path.
    boolean iconOnly = label == null;
    // Accent is the label color for TONAL and PLAIN; FILLED and OUTLINE override it below.
    int labelColor = color(context, R.color.shell_accent);
    int fill;
    switch (style) {
      case FILLED:
        fill = color(context, R.color.shell_accent);
        labelColor = color(context, R.color.shell_on_accent);
        break;
      case TONAL:
        fill = color(context, R.color.shell_accent_tonal);
        break;
      case OUTLINE:
        fill = color(context, R.color.shell_surface);
        labelColor = color(context, R.color.shell_text);
        break;
      case PLAIN:
      default:
        fill = Color.TRANSPARENT;
        break;
    }
    button.setBackgroundTintList(ColorStateList.valueOf(fill));
    button.setTextColor(labelColor);
    button.setRippleColor(ColorStateList.valueOf(color(context, R.color.shell_nav_ripple)));
    // Only OUTLINE gets a stroke, 1dp wide.
    if (style == ButtonStyle.OUTLINE) {
      button.setStrokeColor(ColorStateList.valueOf(color(context, R.color.shell_line_strong)));
      button.setStrokeWidth(dp(context, 1));
    }
    // Clears the vertical insets and minimum sizes, so heightDp alone sets the minimum height and
    // the width follows content.
    button.setInsetTop(0);
    button.setInsetBottom(0);
    button.setMinimumHeight(0);
    button.setMinHeight(dp(context, heightDp));
    button.setMinimumWidth(0);
    button.setMinWidth(0);
    button.setAllCaps(false);
    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    button.setIncludeFontPadding(false);
    // Long labels stay on one line and are cut with an ellipsis at the end.
    button.setSingleLine(true);
    button.setEllipsize(TextUtils.TruncateAt.END);
    // A radius of half the height gives a pill shape, e.g. 40dp high gives a 20dp radius.
    button.setCornerRadius(dp(context, heightDp / 2f));
    // A resource id of 0 means no icon; the icon takes the label color, so it matches the text in
    // every style.
    if (iconResId != 0) {
      button.setIconResource(iconResId);
      button.setIconTint(ColorStateList.valueOf(labelColor));
      // Icon-only buttons use a 20dp icon with no padding, labeled ones an 18dp icon 6dp from the
      // text.
      button.setIconSize(dp(context, iconOnly ? 20 : 18));
      button.setIconPadding(iconOnly ? 0 : dp(context, 6));
      button.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
    }
    // Icon-only: a square heightDp by heightDp button, with the description as both the spoken
    // label and the long-press tooltip.
    if (iconOnly) {
      button.setText("");
      button.setPadding(0, 0, 0, 0);
      button.setGravity(Gravity.CENTER);
      button.setLayoutParams(new LinearLayout.LayoutParams(dp(context, heightDp),
          dp(context, heightDp)));
      button.setContentDescription(description);
      button.setTooltipText(description);
    } else {
      button.setText(label);
      // Labeled: 16dp side padding; a non-null description replaces the label for accessibility,
      // otherwise the label text is read.
      button.setPadding(dp(context, 16), 0, dp(context, 16), 0);
      if (description != null) {
        button.setContentDescription(description);
      }
    }
    return button;
  }

  static int iconFor(TransferListModel.Action action) {
    // CHOOSE and any action without a case get the folder icon.
    switch (action) {
      case SHARE:
        return R.drawable.ic_transfer_share;
      case REMOVE:
        return R.drawable.ic_transfer_remove;
      case OPEN:
        return R.drawable.ic_onb_external;
      case PAUSE:
        return R.drawable.ic_transfer_pause;
      case RESUME:
        return R.drawable.ic_onb_play;
      case RETRY:
        return R.drawable.ic_plugin_restart;
      case CANCEL:
        return R.drawable.ic_onb_x;
      case CHOOSE:
      default:
        return R.drawable.ic_onb_folder;
    }
  }

  /** A one-pixel divider line, indented under an icon tile. */
  static View divider(Context context, int indentDp) {
    View view = new View(context);
    view.setBackgroundColor(color(context, R.color.shell_line));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, dp(context, 1)));
    // A start margin, so the indent follows layout direction and lines up under a tile in
    // right-to-left layouts too.
    params.setMarginStart(dp(context, indentDp));
    view.setLayoutParams(params);
    view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    return view;
  }
}
