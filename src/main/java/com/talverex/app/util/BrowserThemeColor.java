/*
 * Converts a color string in #rgb, #rrggbb, rgb() or rgba() form into an opaque ARGB int,
 * returning null for any input it rejects. A translucent rgba value is blended channel by channel
 * over the given backdrop, so the result always has full alpha.
 */
package com.talverex.app.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parser for browser-provided web theme-color values. */
public final class BrowserThemeColor {
  /**
   * Each channel accepts one to three digits, so values up to 999 pass here and are range-checked
   * later. Alpha must lie in 0 to 1, written as 0, 0.x, 1, 1.0 or .x. Because the trailing a is
   * optional, rgb() may also carry an alpha.
   */
  private static final Pattern RGB = Pattern.compile(
      "rgba?\\(\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})"
          + "(?:\\s*,\\s*(0(?:\\.\\d+)?|1(?:\\.0+)?|\\.\\d+))?\\s*\\)",
      Pattern.CASE_INSENSITIVE);

  private BrowserThemeColor() {
  }

  /** Returns an opaque ARGB color, compositing transparency over {@code backdropArgb}. */
  public static Integer parse(String value, int backdropArgb) {
    // The 96-character cap is checked before trimming, so surrounding spaces count toward it.
    if (value == null || value.length() > 96) return null;
    String text = value.trim();
    try {
      if (text.matches("#[0-9a-fA-F]{3}")) {
        int rgb = Integer.parseInt(text.substring(1), 16);
        // Multiplying a nibble by 17 repeats the hex digit: #f80 gives red 0xff, green 0x88 and
        // blue 0x00.
        int red = ((rgb >> 8) & 0xf) * 17;
        int green = ((rgb >> 4) & 0xf) * 17;
        int blue = (rgb & 0xf) * 17;
        return 0xff000000 | (red << 16) | (green << 8) | blue;
      }
      if (text.matches("#[0-9a-fA-F]{6}")) {
        return 0xff000000 | Integer.parseInt(text.substring(1), 16);
      }
      Matcher rgb = RGB.matcher(text);
      if (!rgb.matches()) return null;
      int red = Integer.parseInt(rgb.group(1));
      int green = Integer.parseInt(rgb.group(2));
      int blue = Integer.parseInt(rgb.group(3));
      if (red > 255 || green > 255 || blue > 255) return null;
      double alpha = rgb.group(4) == null ? 1 : Double.parseDouble(rgb.group(4));
      // An alpha of zero is rejected rather than returning the plain backdrop color.
      if (alpha <= 0) return null;
      double opposite = 1 - alpha;
      int backdropRed = (backdropArgb >> 16) & 0xff;
      int backdropGreen = (backdropArgb >> 8) & 0xff;
      int backdropBlue = backdropArgb & 0xff;
      // Red 200 at alpha 0.5 over a backdrop red of 100 gives 200*0.5 + 100*0.5 = 150.
      int compositedRed = (int) Math.round(red * alpha + backdropRed * opposite);
      int compositedGreen = (int) Math.round(green * alpha + backdropGreen * opposite);
      int compositedBlue = (int) Math.round(blue * alpha + backdropBlue * opposite);
      return 0xff000000
          | (compositedRed << 16)
          | (compositedGreen << 8)
          | compositedBlue;
    } catch (RuntimeException exception) {
      // Any runtime failure during parsing ends in null, the same result as the other rejection
      // paths.
      return null;
    }
  }
}
