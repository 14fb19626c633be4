/*
 * Builds immutable five-color launcher frames, either from explicit values or derived from a web
 * background. fromWeb flattens a translucent color onto the opaque wallpaper with composite,
 * classifies the result with dark (relative luminance below 0.18), and picks the matching dark or
 * light constant set. In derived frames, brand always equals primary.
 */
package com.talverex.app.util;

/// One launcher splash-palette frame.
public final class BootPalette {
    static final int DARK_BORDER = 0x1fffffff;
    static final int DARK_PRIMARY = 0xfff9fafb;
    static final int DARK_TERTIARY = 0xffadb2b8;
    static final int LIGHT_BORDER = 0x1a000000;
    static final int LIGHT_PRIMARY = 0xff0f1115;
    static final int LIGHT_TERTIARY = 0xff81858c;

    public final int background;
    public final int primary;
    public final int tertiary;
    public final int border;
    public final int brand;

    private BootPalette(int background, int primary, int tertiary, int border, int brand) {
        this.background = background;
        this.primary = primary;
        this.tertiary = tertiary;
        this.border = border;
        this.brand = brand;
    }

    public static BootPalette of(int background, int primary, int tertiary, int border,
                                 int brand) {
        return new BootPalette(background, primary, tertiary, border, brand);
    }

    /// Derives a light or dark launcher frame from a web background color. A translucent color is
    /// first composited over the opaque wallpaper color.
    public static BootPalette fromWeb(int background, int wallpaperSection) {
        // Forcing the wallpaper alpha to 0xff makes the composited result opaque, so the frame
        // background never carries transparency.
        final int opaque = composite(background,
                wallpaperSection | 0xff000000);
        final boolean dark = dark(opaque);
        final int primary = dark ? DARK_PRIMARY : LIGHT_PRIMARY;
        final int tertiary = dark ? DARK_TERTIARY : LIGHT_TERTIARY;
        final int border =
                (dark ? DARK_BORDER : LIGHT_BORDER);
        final int brand =
                (dark ? DARK_PRIMARY : LIGHT_PRIMARY);
        return new BootPalette(opaque, primary, tertiary, border, brand);
    }

    public static boolean dark(int argb) {
        // Alpha is ignored here, and only RGB counts, with green weighted most heavily.
        return luminance(argb) < 0.18;
    }

    static double luminance(int color) {
        return 0.2126 * linear((color >> 16) & 0xff)
                + 0.7152 * linear((color >> 8) & 0xff)
                + 0.0722 * linear(color & 0xff);
    }

    private static double linear(int channel) {
        double value = channel / 255.0;
        // Channel values at or below 0.04045 use the linear segment; for example, channel 10 gives
        // 0.0392 / 12.92 ≈ 0.0030.
        return value <= 0.04045 ? value / 12.92
                : Math.pow((value + 0.055) / 1.055, 2.4);
    }

    static int composite(int foreground, int background) {
        final int alpha = foreground >>> 24;
        // A fully opaque foreground skips blending, while alpha 0 blends down to the background
        // color itself.
        if (alpha == 0xff) return foreground;
        final int red = blend((foreground >> 16) & 0xff,
                (background >> 16) & 0xff, alpha);
        final int green = blend((foreground >> 8) & 0xff,
                (background >> 8) & 0xff, alpha);
        final int blue = blend(foreground & 0xff,
                background & 0xff, alpha);
        return 0xff000000 | (red << 16) | (green << 8) | blue;
    }

    private static int blend(int foreground, int background, int alpha) {
        // Adding 127 before the division rounds to nearest; for example, foreground 255,
        // background 0 and alpha 128 give (32640 + 127) / 255 = 128.
        return (foreground * alpha + background * (255 - alpha) + 127) / 255;
    }

}
