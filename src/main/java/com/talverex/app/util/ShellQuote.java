package com.talverex.app.util;

public final class ShellQuote {
    private ShellQuote() {
    }

    /** One POSIX shell word: always single-quoted, each ' written as '\''. */
    public static String arg(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
