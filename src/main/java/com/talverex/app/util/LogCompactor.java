package com.talverex.app.util;

public final class LogCompactor {
    private LogCompactor() {
    }

    /** One line with whitespace runs collapsed, cut to max characters ending in "…". */
    public static String compactReason(String text, int max) {
        String line = text == null ? "" : text.replaceAll("\\s+", " ").trim();
        return line.length() <= max ? line : line.substring(0, Math.max(0, max - 1)) + "…";
    }
}
