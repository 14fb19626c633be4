/*
 * Maps the persisted theme and palette choices from ConfigStore onto the app's appearance. The
 * light or dark choice goes through AppCompatDelegate's process-wide default night mode. The
 * palette is a theme overlay style, layered either onto a freshly wrapped context in themed or
 * onto each activity's theme by PaletteHook before that activity is created. Every read builds a
 * new ConfigStore and nothing is cached here, so a write through select or selectPalette is what
 * the next read, apply or resume check sees.
 */
package com.talverex.app.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AppCompatDelegate;

import com.talverex.app.R;
import com.talverex.app.core.ConfigStore;
import com.talverex.app.util.UiThemePalette;
import com.talverex.app.util.UiThemePreference;

import java.util.WeakHashMap;

/** Applies the stored UI theme preference and colour palette. */
public final class ThemeController {
    private ThemeController() {}

    /**
     * Applies the saved UI theme: light and dark are exact overrides, anything
     * else follows the system.
     */
    public static void apply(Context context) {
        // Any stored value other than exactly "dark" or "light", including null, falls through to
        // follow-system, because equals is called on the literal.
        String preference = new ConfigStore(context).getUiTheme();
        int mode = "dark".equals(preference)
                ? AppCompatDelegate.MODE_NIGHT_YES
                : "light".equals(preference)
                ? AppCompatDelegate.MODE_NIGHT_NO
                : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        // The default night mode is process-wide, so it affects every AppCompat activity and not
        // only the context passed in.
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    /** Returns whether selecting this value changes the resolved light/dark colour set. */
    public static boolean changesAppearance(Context context, String pendingPreference) {
        // The system appearance comes from systemDark rather than isDark, so the app's current
        // override does not feed into the comparison.
        return UiThemePreference.changesAppearance(
                preference(context), pendingPreference, systemDark());
    }

    /** Persists and applies a theme. */
    public static void select(Context context, String preference) {
        // Must be written before apply, because apply reads the preference back from the store
        // instead of taking it as an argument.
        new ConfigStore(context).setUiTheme(preference);
        apply(context);
    }

    public static boolean isDark(Context context) {
        // Uses this context's configuration, which carries the app's night-mode override, unlike
        // systemDark.
        return (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /** Reads system appearance without consulting DSHA's current application override. */
    public static boolean systemDark() {
        // Resources.getSystem exposes the system configuration, which is not affected by the app's
        // override.
        return (Resources.getSystem().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    public static String preference(Context context) {
        return new ConfigStore(context).getUiTheme();
    }

    public static String palette(Context context) {
        return new ConfigStore(context).getUiPalette();
    }

    /** Persists the palette. */
    public static void selectPalette(Context context, String palette) {
        new ConfigStore(context).setUiPalette(palette);
    }

    /**
     * Overlay style for a palette. Zero for the default so the base theme is
     * applied exactly, with no overlay.
     */
    static int paletteOverlay(String palette) {
        // The name is normalized before matching, and anything other than the four named palettes
        // gets 0, so applyPalette skips the overlay.
        switch (UiThemePalette.normalize(palette)) {
            case "sakura":
                return R.style.ThemeOverlay_DSHA_Palette_Sakura;
            case "amber":
                return R.style.ThemeOverlay_DSHA_Palette_Amber;
            case "cyber":
                return R.style.ThemeOverlay_DSHA_Palette_Cyber;
            case "aurora":
                return R.style.ThemeOverlay_DSHA_Palette_Aurora;
            default:
                return 0;
        }
    }

    /** Representative swatch colour resource for a palette. */
    static int paletteSwatch(String palette) {
        // Unlike paletteOverlay, the default case still returns a real colour, so a swatch can
        // always be drawn.
        switch (UiThemePalette.normalize(palette)) {
            case "sakura":
                return R.color.pal_sakura_primary;
            case "amber":
                return R.color.pal_amber_primary;
            case "cyber":
                return R.color.pal_cyber_primary;
            case "aurora":
                return R.color.pal_aurora_primary;
            default:
                return R.color.pal_standard_primary;
        }
    }

    /** Applies the palette's overlay, if it has one, to the theme. */
    static void applyPalette(Resources.Theme theme, String palette) {
        int overlay = paletteOverlay(palette);
        if (overlay != 0) {
            // With force set to true, the overlay's attributes replace values the base theme has
            // already set.
            theme.applyStyle(overlay, true);
        }
    }

    /** Wraps the context in the app theme with the stored palette layered on top. */
    public static Context themed(Context context) {
        // The base theme is set first and the palette second, so the overlay's values win.
        ContextThemeWrapper wrapped =
                new ContextThemeWrapper(context, R.style.Theme_TalveRex);
        applyPalette(wrapped.getTheme(), palette(context));
        return wrapped;
    }

    /**
     * Applies the stored palette to every activity before it is created and
     * recreates a resumed activity whose palette has since changed.
     */
    public static final class PaletteHook implements Application.ActivityLifecycleCallbacks {
        /**
         * Records the palette each live activity was built with. Weak keys mean an activity
         * missing from onActivityDestroyed is not kept reachable by this map.
         */
        private final WeakHashMap<Activity, String> applied = new WeakHashMap<>();

        @Override
        public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
            // Pre-create runs before the activity's onCreate, so the overlay is in place before
            // any view inflates with the theme.
            String palette = palette(activity);
            applied.put(activity, palette);
            applyPalette(activity.getTheme(), palette);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            String applied = this.applied.get(activity);
            // A null entry means the hook never saw this activity being created, so it is left
            // alone. Finishing activities and ones already being rebuilt for a configuration
            // change are skipped as well.
            if (applied != null && UiThemePalette.stale(applied, palette(activity))
                    && !activity.isFinishing() && !activity.isChangingConfigurations()) {
                // The new instance passes through onActivityPreCreated again, which records and
                // applies the palette that is current then.
                activity.recreate();
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Removes the entry so the map holds only activities that have not been destroyed.
            applied.remove(activity);
        }

        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        @Override public void onActivityStarted(Activity activity) {}
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    }
}
