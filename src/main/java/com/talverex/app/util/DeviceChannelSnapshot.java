/*
 * Holds the rules for device-channel snapshot text files: naming, which names it owns, which to
 * prune, when a new snapshot is due, and what a snapshot contains. fileName builds UTC-stamped
 * names that ownedName accepts and expired prunes. filterProcesses trims raw ps output to a header
 * plus matching rows, and render wraps that with trigger, time and probe values, then appends
 * per-name counts from countByName. No method touches the file system.
 */
package com.talverex.app.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

/** Pure, bounded device-channel snapshot rules. */
public final class DeviceChannelSnapshot {
    public static final long MIN_INTERVAL_MS = 5L * 60L * 1000L;
    public static final int KEEP = 5;
    public static final int MAX_PROCESS_LINES = 200;
    public static final String PREFIX = "device-channel-";
    public static final String SUFFIX = ".txt";

    /**
     * Matches only names shaped like fileName's output, with an optional collision suffix, so
     * other files in the same listing are never returned by expired.
     */
    private static final Pattern FILE = Pattern.compile(
            "device-channel-\\d{8}T\\d{6}Z(-\\d+)?\\.txt");
    private static final Pattern RELEVANT = Pattern.compile(
            "(?i)(adbd|\\badb\\b|app_process|shizuku|stellar|sui|\\bsu\\b|"
                    + "\\bsh\\b|sunsetrne|RootShellMain|VirtualScreenCore)");

    private DeviceChannelSnapshot() {}

    public static String fileName(long nowMs, int collisionIndex) {
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyyMMdd'T'HHmmss'Z'", Locale.ROOT);
        // UTC with Locale.ROOT keeps the stamp independent of the device's zone and locale.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String stamp = format.format(new Date(nowMs));
        return PREFIX + stamp
                + (collisionIndex > 0 ? "-" + collisionIndex : "")
                + SUFFIX;
    }

    public static boolean ownedName(String name) {
        return name != null && FILE.matcher(name).matches();
    }

    /** Returns oldest generated names that must be removed to keep at most {@code keep} (at least one). */
    public static List<String> expired(List<String> names, int keep) {
        List<String> owned = new ArrayList<>();
        for (String name : names) if (ownedName(name)) owned.add(name);
        // The stamp has fixed width, so for names from different seconds lexical order is time
        // order; with seven owned names and keep 5, cut is 2 and the first two sorted names are
        // returned. A keep of 0 or less is treated as 1.
        Collections.sort(owned);
        int safeKeep = Math.max(1, keep);
        int cut = Math.max(0, owned.size() - safeKeep);
        return new ArrayList<>(owned.subList(0, cut));
    }

    /**
     * Also due when nowMs is before lastMs, so a clock moved backwards does not block snapshots;
     * with lastMs 0, nowMs 299999 is not due and 300000 is.
     */
    public static boolean due(Long lastMs, long nowMs) {
        return lastMs == null || nowMs - lastMs >= MIN_INTERVAL_MS
                || nowMs < lastMs;
    }

    /** Preserve a header and keep relevant ps lines, capped at MAX_PROCESS_LINES. */
    public static String filterProcesses(String raw) {
        if (raw == null || raw.isEmpty()) return "";
        StringBuilder out = new StringBuilder();
        int considered = 0;
        int kept = 0;
        // Only the first kept line may be taken as the header; the flag clears after that line
        // either way.
        boolean header = true;
        for (String line : raw.split("\r?\n")) {
            String trimmed = line.trim();
            // Lines starting with "[EXIT=" carry the exit marker format that DeviceCommandResult
            // reads, not a process row.
            if (trimmed.isEmpty() || trimmed.startsWith("[EXIT=")) continue;
            String[] parts = trimmed.split("\\s+");
            if (header && parts.length > 0 && parts[0].equals("PID")) {
                out.append(columns(parts)).append('\n');
                header = false;
                continue;
            }
            header = false;
            // A row needs a numeric first column and at least five columns; considered counts each
            // such row, kept only those whose fifth column matches RELEVANT.
            if (parts.length < 5 || !parts[0].matches("\\d+")) continue;
            considered++;
            if (RELEVANT.matcher(parts[4]).find() && kept < MAX_PROCESS_LINES) {
                kept++;
                out.append(columns(parts)).append('\n');
            }
        }
        out.append("# relevant=").append(kept)
                .append(" total=").append(considered);
        // The note is added once kept reaches MAX_PROCESS_LINES; later matching rows still count
        // toward total but are not written.
        if (kept >= MAX_PROCESS_LINES) out.append(" (truncated)");
        return out.append('\n').toString();
    }

    public static Map<String, Integer> countByName(String processes) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        if (processes == null) return counts;
        for (String line : processes.split("\n")) {
            String[] parts = line.trim().split("\\s+");
            // The header row and the "# relevant=" footer from filterProcesses fail the numeric
            // check, so only process rows are counted, keyed on their fifth column.
            if (parts.length >= 5 && parts[0].matches("\\d+"))
                counts.merge(parts[4], 1, Integer::sum);
        }
        return counts;
    }

    private static String columns(String[] parts) {
        return String.join(" ", Arrays.copyOfRange(parts, 0, Math.min(5, parts.length)));
    }

    public static String render(String trigger, long nowMs,
            Map<String, String> probes, String processes) {
        StringBuilder out = new StringBuilder();
        // Characters 15 to 31 of the generated name are the 16-character stamp that follows the
        // 15-character prefix.
        out.append("DSHA device channel snapshot\n")
                .append("trigger=").append(oneLine(trigger)).append('\n')
                .append("utc=")
                .append(fileName(nowMs, 0), 15, 31).append('\n');
        // Probes are written in the map's own iteration order.
        for (Map.Entry<String, String> entry : probes.entrySet()) {
            out.append(entry.getKey()).append('=')
                    .append(oneLine(entry.getValue())).append('\n');
        }
        out.append("\n[processes]\n");
        if (processes == null || processes.isEmpty()) {
            out.append("(unavailable)\n");
        } else {
            out.append(processes);
            Map<String, Integer> counts = countByName(processes);
            if (!counts.isEmpty()) {
                out.append("\n[counts]\n");
                for (Map.Entry<String, Integer> entry : counts.entrySet()) {
                    out.append(entry.getKey()).append('=')
                            .append(entry.getValue()).append('\n');
                }
            }
        }
        return out.toString();
    }

    private static String oneLine(String value) {
        if (value == null) return "";
        String one = value.replace("\r", "\\r").replace("\n", "\\n");
        // Escaping CR and LF keeps each value on its single key=value line; values over 2000
        // characters are cut to 2000 and end with an ellipsis.
        return one.length() > 2000 ? one.substring(0, 2000) + "…" : one;
    }
}
