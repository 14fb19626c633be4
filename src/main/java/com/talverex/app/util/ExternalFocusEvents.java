/*
 * Pulls the foreground app out of Android device output. parse splits logcat text into lines and
 * tries three line layouts. It keeps a line only if its tag is in a fixed focus-related set and
 * its message holds a package/activity component, and turns each such line into an Event. latest
 * reduces those events to a Snapshot of the newest one. parseWindowDump gets the same kind of
 * Snapshot from a window-manager dump, and digest hashes a snapshot's fields with a task identity
 * into 32 hex characters.
 */
package com.talverex.app.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ExternalFocusEvents {
    /**
     * Tags are compared exactly and case-sensitively, so a line with any other tag yields no
     * event.
     */
    private static final Set<String> FOCUS_TAGS = Set.of("am_focused_activity",
            "am_resume_activity", "am_restart_activity", "am_relaunch_resume_activity",
            "am_on_resume_called", "am_on_top_resumed_gained_called", "am_on_top_resumed_lost_called",
            "wm_resume_activity", "wm_restart_activity", "wm_relaunch_resume_activity",
            "wm_set_resumed_activity", "wm_on_resume_called", "wm_on_top_resumed_gained_called",
            "wm_on_top_resumed_lost_called");
    /**
     * The package part needs at least one dot, and the lookbehind stops a match from starting in
     * the middle of a word; for "u0 com.example.app/.MainActivity t12", group 1 is
     * "com.example.app" and group 2 is ".MainActivity".
     */
    private static final Pattern COMPONENT = Pattern.compile(
            "(?<![A-Za-z0-9_.])([A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+)/([A-Za-z0-9_.$]+)");
    /**
     * Matches a line led by 10 to 13 digits of seconds and 3 digits of milliseconds, then two
     * numbers, one priority letter, the tag and the message; groups 1 to 4 are seconds, millis,
     * tag and message.
     */
    private static final Pattern EPOCH = Pattern.compile(
            "^\\s*(\\d{10,13})\\.(\\d{3})\\s+\\d+\\s+\\d+\\s+[VDIWEFS]\\s+(\\S+?)\\s*:\\s?(.*)$");
    /**
     * This layout carries month, day and clock time but no year, so its lines get no device time.
     */
    private static final Pattern THREADTIME = Pattern.compile(
            "^\\s*\\d{2}-\\d{2}\\s+\\d{2}:\\d{2}:\\d{2}\\.\\d{3}\\s+\\d+\\s+\\d+\\s+"
                    + "[VDIWEFS]\\s+(\\S+?)\\s*:\\s?(.*)$");
    /**
     * Matches the "I/tag( 123): message" layout; group 1 is the tag and group 2 the message.
     */
    private static final Pattern TIME = Pattern.compile(
            "^\\s*\\d{2}-\\d{2}\\s+\\d{2}:\\d{2}:\\d{2}\\.\\d{3}\\s+[VDIWEFS]/(\\S+?)"
                    + "\\(\\s*\\d+\\):\\s?(.*)$");
    /**
     * The lazy run of non-brace, non-newline characters keeps the match inside one Window{...}
     * block, and the component must follow whitespace.
     */
    private static final Pattern CURRENT_FOCUS = Pattern.compile(
            "mCurrentFocus=Window\\{[^}\\n]*?\\s([A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+)/"
                    + "([A-Za-z0-9_.$]+)");
    private static final Pattern FOCUSED_APP = Pattern.compile(
            "mFocusedApp=ActivityRecord\\{[^}\\n]*?\\s([A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+)/"
                    + "([A-Za-z0-9_.$]+)");

    private ExternalFocusEvents() {
    }

    /**
     * Splitting with limit -1 keeps trailing empty lines, and parseLine drops them; "\r?\n"
     * handles both line-ending styles.
     */
    public static List<Event> parse(String logcat) {
        var events = new ArrayList<Event>();
        if (logcat == null || logcat.isEmpty()) {
            return events;
        }
        for (var line : logcat.split("\\r?\\n", -1)) {
            var event = parseLine(line);
            if (event != null) {
                events.add(event);
            }
        }
        return events;
    }

    /**
     * Layouts are tried in a fixed order and the first full match decides; only the epoch layout
     * gives a real time, while the other two give -1.
     */
    private static Event parseLine(String line) {
        if (line == null || line.isEmpty()) {
            return null;
        }
        var epochMatcher = EPOCH.matcher(line);
        if (epochMatcher.matches()) {
            long deviceTimeMs;
            try {
                long seconds = Long.parseLong(epochMatcher.group(1));
                long millis = Long.parseLong(epochMatcher.group(2));
                // For example, "1234567890.456" yields 1234567890 * 1000 + 456 = 1234567890456 ms.
                deviceTimeMs = seconds * 1000L + millis;
            } catch (NumberFormatException ignored) {
                return null;
            }
            return event(deviceTimeMs, epochMatcher.group(3), epochMatcher.group(4));
        }
        var threadMatcher = THREADTIME.matcher(line);
        if (threadMatcher.matches()) {
            return event(-1L, threadMatcher.group(1), threadMatcher.group(2));
        }
        var timeMatcher = TIME.matcher(line);
        if (timeMatcher.matches()) {
            return event(-1L, timeMatcher.group(1), timeMatcher.group(2));
        }
        return null;
    }

    /**
     * Only the first component found in the message is used, and a tag outside FOCUS_TAGS gives
     * null before the message is searched.
     */
    private static Event event(long deviceTimeMs, String tag, String message) {
        if (tag == null || message == null || !FOCUS_TAGS.contains(tag)) {
            return null;
        }
        Matcher matcher = COMPONENT.matcher(message);
        if (!matcher.find()) {
            return null;
        }
        var packageName = matcher.group(1);
        var activity = canonicalActivity(packageName, matcher.group(2));
        return new Event(deviceTimeMs, tag, packageName, activity);
    }

    /**
     * Returns null for a null list or one holding only nulls.
     */
    public static Snapshot latest(List<Event> events) {
        if (events == null) {
            return null;
        }
        Event selected = null;
        for (var event : events) {
            if (event == null) {
                continue;
            }
            // Only strictly older events are skipped, so on equal times the later event in the
            // list wins, and any timed event beats the -1 of untimed ones.
            if (selected != null && event.deviceTimeMs() < selected.deviceTimeMs()) {
                continue;
            }
            selected = event;
        }
        return selected == null ? null : new Snapshot(selected.deviceTimeMs(), selected.packageName(),
                selected.activity());
    }

    /**
     * The last mCurrentFocus match in the dump wins.
     */
    public static Snapshot parseWindowDump(String dump) {
        if (dump == null || dump.isEmpty()) {
            return null;
        }
        var current = CURRENT_FOCUS.matcher(dump);
        String packageName = null;
        String activity = null;
        while (current.find()) {
            packageName = current.group(1);
            activity = canonicalActivity(packageName, current.group(2));
        }
        if (packageName != null) {
            return new Snapshot(-1L, packageName, activity);
        }
        // Used only when no mCurrentFocus match exists, again keeping the last match; the dump
        // carries no time, hence -1.
        var focused = FOCUSED_APP.matcher(dump);
        while (focused.find()) {
            packageName = focused.group(1);
            activity = canonicalActivity(packageName, focused.group(2));
        }
        return packageName == null ? null : new Snapshot(-1L, packageName, activity);
    }

    public static String digest(long deviceTimeMs, String packageName, String activity,
                                String taskIdentity) {
        // Fields are joined by newlines after a fixed prefix, and null fields become empty, so
        // null and "" give the same digest.
        String material = "dsha-extdev-observe-v1\n" + deviceTimeMs + "\n"
                + (packageName == null ? "" : packageName) + "\n"
                + (activity == null ? "" : activity) + "\n"
                + (taskIdentity == null ? "" : taskIdentity);
        try {
            var digest = MessageDigest.getInstance("SHA-256")
                    .digest(material.getBytes(StandardCharsets.UTF_8));
            // Only the first 16 bytes of the hash are kept.
            var out = new StringBuilder(32);
            for (int index = 0; index < 16; index++) {
                // %02x on a byte prints negative values as their unsigned byte, so -1 becomes "ff"
                // and each byte stays two characters.
                out.append(String.format(Locale.ROOT, "%02x", digest[index]));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 unavailable", error);
        }
    }

    /**
     * With package "com.ex", ".Main" becomes "com.ex.Main", "Main" becomes "com.ex.Main", and
     * "org.other.Main" is returned unchanged.
     */
    private static String canonicalActivity(String packageName, String activity) {
        if (activity.startsWith(".")) {
            return packageName + activity;
        }
        return activity.indexOf('.') < 0 ? packageName + "." + activity : activity;
    }

    public record Event(long deviceTimeMs, String tag, String packageName, String activity) {
        public String component() {
            return packageName + "/" + activity;
        }
    }

    public record Snapshot(long deviceTimeMs, String packageName, String activity) {
        /**
         * A snapshot is known only when both package and activity are non-null and non-empty;
         * component returns "" otherwise.
         */
        public boolean known() {
            return packageName != null && !packageName.isEmpty()
                    && activity != null && !activity.isEmpty();
        }

        public String component() {
            return known() ? packageName + "/" + activity : "";
        }
    }
}
