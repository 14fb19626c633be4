package com.talverex.app.util;

/** ADB work that needs the bundled environment to itself. */
public final class AdbEnvironmentTask {
    private AdbEnvironmentTask() {}

    /** The environment is held by another task; the message names it. */
    public static final class Busy extends Exception {
        public Busy(String message) {
            super(message);
        }
    }
}
