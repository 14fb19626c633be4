package com.talverex.app.util;

/** Pure recording policy for bounded screen-activity evidence. */
public final class ScreenActivityPolicy {
    public static final int LABEL_MAX = 40;
    public static final int CLASS_MAX = 80;
    /**
     * Password fields get only this fixed label, so their typed content is never recorded.
     */
    public static final String PASSWORD_LABEL = "已输入";
    public static final long CONTENT_CHANGE_MIN_INTERVAL_MILLIS = 300L;
    public static final long DISPATCH_WINDOW_MILLIS = 1_500L;
    public static final long TARGET_CHANGE_DEDUPE_MILLIS = 500L;

    public enum EventType { WINDOW_STATE_CHANGED, VIEW_CLICKED, VIEW_SCROLLED, WINDOW_CONTENT_CHANGED }

    private ScreenActivityPolicy() {}

    public static ScreenActivityEvent.Kind kind(EventType type) {
        if (type == null) return null;
        return switch (type) {
            case WINDOW_STATE_CHANGED -> ScreenActivityEvent.Kind.TARGET_CHANGED;
            case VIEW_CLICKED -> ScreenActivityEvent.Kind.USER_TAP;
            case VIEW_SCROLLED -> ScreenActivityEvent.Kind.USER_SCROLL;
            case WINDOW_CONTENT_CHANGED -> ScreenActivityEvent.Kind.CONTENT_CHANGED;
        };
    }

    public static ScreenActivityEvent.Source source(boolean assistantOwnedTarget) {
        return assistantOwnedTarget
                ? ScreenActivityEvent.Source.ASSISTANT : ScreenActivityEvent.Source.USER;
    }

    /**
     * On a target the assistant owns, only target changes are recorded. Taps, scrolls and content
     * changes there are dropped.
     */
    public static boolean recordable(ScreenActivityEvent.Kind kind, boolean assistantOwnedTarget) {
        return kind != null && (!assistantOwnedTarget
                || kind == ScreenActivityEvent.Kind.TARGET_CHANGED);
    }

    /**
     * Empty or null content falls back to the description.
     */
    public static String label(CharSequence content, CharSequence description, boolean password) {
        return password ? PASSWORD_LABEL
                : compact(content == null || content.length() == 0 ? description : content,
                LABEL_MAX);
    }

    public static String nodeClass(CharSequence className) {
        return compact(className, CLASS_MAX);
    }

    public static String activity(CharSequence className) {
        String value = compact(className, CLASS_MAX);
        int dot = value.lastIndexOf('.');
        // Keeps the text after the last dot, so "a.b.Main" becomes "Main". A trailing dot keeps
        // the whole value.
        if (dot >= 0 && dot + 1 < value.length()) value = value.substring(dot + 1);
        return truncate(value, CLASS_MAX);
    }

    /** Suppresses a repeated target change for the same package and activity within the dedupe window. */
    public static boolean targetChangeAllowed(
            long now, long last, String packageName, String activity,
            String lastPackage, String lastActivity) {
        // A negative last means nothing has been recorded yet. Null names compare as "", so null
        // and "" count as the same target.
        return last < 0L
                || now - last >= TARGET_CHANGE_DEDUPE_MILLIS
                || !safe(packageName).equals(safe(lastPackage))
                || !safe(activity).equals(safe(lastActivity));
    }

    /**
     * Runs of whitespace or control characters collapse to one space. Leading and trailing runs
     * are dropped.
     */
    public static String compact(CharSequence value, int maxCodePoints) {
        if (value == null || value.length() == 0 || maxCodePoints <= 0) return "";
        StringBuilder out = new StringBuilder(Math.min(value.length(), maxCodePoints * 2));
        boolean pendingSpace = false;
        for (int i = 0; i < value.length(); ) {
            int cp = Character.codePointAt(value, i);
            i += Character.charCount(cp);
            if (Character.isWhitespace(cp) || Character.isISOControl(cp)) {
                pendingSpace = out.length() > 0;
                continue;
            }
            if (pendingSpace) { out.append(' '); pendingSpace = false; }
            out.appendCodePoint(cp);
        }
        return truncate(out.toString(), maxCodePoints);
    }

    private static String truncate(String value, int maxCodePoints) {
        int points = value.codePointCount(0, value.length());
        if (points <= maxCodePoints) return value;
        // The ellipsis counts toward the limit. Example: 45 code points with a limit of 40 gives
        // 39 plus "…". Cutting by code point never splits a surrogate pair.
        int end = value.offsetByCodePoints(0, Math.max(0, maxCodePoints - 1));
        return value.substring(0, end) + "…";
    }

    private static String safe(String value) { return value == null ? "" : value; }

    public static boolean contentChangeAllowed(long now, long lastRecordedAt) {
        // A negative lastRecordedAt means no content change has been recorded yet.
        return lastRecordedAt < 0L
                || now - lastRecordedAt >= CONTENT_CHANGE_MIN_INTERVAL_MILLIS;
    }
}
