/*
 * Resolves the keep-screen-on and eco-mode settings, which cannot both be on, into a Decision that
 * holds the before and after values and which setting was switched off. At startup or when
 * keep-screen-on is toggled, a conflict turns eco mode off. When eco mode is toggled,
 * keep-screen-on is turned off instead, so the setting just toggled wins.
 */
package com.talverex.app.util;

public final class PowerModePolicy {
    private PowerModePolicy() {}

    public static Decision normalizeOnStartup(boolean keepScreenOn, boolean ecoMode) {
        boolean conflict = keepScreenOn && ecoMode;
        // Both true at startup gives keepScreenOn true, ecoMode false and disabledEcoMode true, so
        // changed() is true.
        return new Decision(keepScreenOn, ecoMode, keepScreenOn, conflict ? false : ecoMode, false, conflict);
    }

    public static Decision afterKeepScreenOnToggle(boolean previousKeepScreenOn, boolean previousEcoMode,
            boolean keepScreenOn) {
        boolean conflict = keepScreenOn && previousEcoMode;
        return new Decision(previousKeepScreenOn, previousEcoMode, keepScreenOn,
                conflict ? false : previousEcoMode, false, conflict);
    }

    public static Decision afterEcoModeToggle(boolean previousKeepScreenOn, boolean previousEcoMode,
            boolean ecoMode) {
        boolean conflict = ecoMode && previousKeepScreenOn;
        // Previous keep-screen-on true with eco toggled to true gives keepScreenOn false and
        // disabledKeepScreenOn true.
        return new Decision(previousKeepScreenOn, previousEcoMode, conflict ? false : previousKeepScreenOn,
                ecoMode, conflict, false);
    }

    public static final class Decision {
        public final boolean previousKeepScreenOn;
        public final boolean previousEcoMode;
        public final boolean keepScreenOn;
        public final boolean ecoMode;
        public final boolean disabledKeepScreenOn;
        public final boolean disabledEcoMode;

        private Decision(boolean previousKeepScreenOn, boolean previousEcoMode, boolean keepScreenOn,
                boolean ecoMode, boolean disabledKeepScreenOn, boolean disabledEcoMode) {
            this.previousKeepScreenOn = previousKeepScreenOn;
            this.previousEcoMode = previousEcoMode;
            this.keepScreenOn = keepScreenOn;
            this.ecoMode = ecoMode;
            this.disabledKeepScreenOn = disabledKeepScreenOn;
            this.disabledEcoMode = disabledEcoMode;
        }

        /**
         * A toggle that passes the unchanged value and causes no conflict yields false.
         */
        public boolean changed() {
            return keepScreenOn != previousKeepScreenOn || ecoMode != previousEcoMode;
        }
    }
}
