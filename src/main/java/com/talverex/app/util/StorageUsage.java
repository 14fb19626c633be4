package com.talverex.app.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Folds per-key byte totals into at most a fixed number of segments for a legend. */
public final class StorageUsage {
    private StorageUsage() {}

    /** One legend slice; {@code key} is null for the folded remainder. */
    public static final class Segment {
        public final String key;
        public final long bytes;
        public final double fraction;

        Segment(String key, long bytes, double fraction) {
            this.key = key;
            this.bytes = bytes;
            this.fraction = fraction;
        }
    }

    public static long total(Map<String, Long> usage) {
        long total = 0;
        for (Long bytes : usage.values()) {
            // Zero and negative totals are skipped, matching the filter in segments, so the
            // fractions there add up to 1.
            if (bytes > 0) total += bytes;
        }
        return total;
    }

    /**
     * Positive entries, largest first; when there are more than {@code slots}, the smallest are folded into
     * one trailing segment with a null key.
     */
    public static List<Segment> segments(Map<String, Long> usage, int slots) {
        // Folding keeps slots - 1 entries plus the remainder; with fewer than 2 slots no named
        // entry would survive.
        if (slots < 2) throw new IllegalArgumentException("SLOTS");
        List<Map.Entry<String, Long>> live = new ArrayList<>();
        for (Map.Entry<String, Long> entry : usage.entrySet()) {
            if (entry.getValue() > 0) live.add(entry);
        }
        // Largest first; ties ordered by key so the result is deterministic.
        live.sort((a, b) -> {
            int cmp = Long.compare(b.getValue(), a.getValue());
            return cmp != 0 ? cmp : a.getKey().compareTo(b.getKey());
        });
        long total = total(usage);
        List<Segment> out = new ArrayList<>();
        // Nothing positive gives an empty list, which also keeps the divisions below away from
        // zero.
        if (total == 0) return out;
        boolean folded = live.size() > slots;
        // E.g. 5 live entries and 3 slots keep the 2 largest and fold 3 into the remainder, so the
        // list never exceeds slots; exactly slots entries are all kept.
        int kept = folded ? slots - 1 : live.size();
        for (int i = 0; i < kept; i++) {
            long bytes = live.get(i).getValue();
            out.add(new Segment(live.get(i).getKey(), bytes, (double) bytes / total));
        }
        if (folded) {
            long other = 0;
            for (int i = kept; i < live.size(); i++) other += live.get(i).getValue();
            out.add(new Segment(null, other, (double) other / total));
        }
        return out;
    }
}
