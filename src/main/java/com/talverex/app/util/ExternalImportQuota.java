/*
 * Decides whether a new import may be stored, given the files already in the import area. plan
 * skips names outside the import naming form and collects names older than TTL_MILLIS into
 * Plan.expired. It counts the remaining files and bytes against MAX_FILES and MAX_TOTAL_BYTES. The
 * result is a Plan whose allowed() is true only when no rejection code was set.
 */
package com.talverex.app.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ExternalImportQuota {
    public static final int MAX_FILES = 4;
    public static final long MAX_TOTAL_BYTES = 8L * 1024L * 1024L * 1024L;
    public static final long TTL_MILLIS = 24L * 60L * 60L * 1000L;
    /**
     * Names are 36 hex digits or hyphens, then a hyphen, then 1 to 128 name characters, and
     * String.matches requires the whole name to fit.
     */
    private static final String NAME =
            "[0-9a-f-]{36}-[A-Za-z0-9._-]{1,128}";

    public static final class Entry {
        public final String name;
        public final long size;
        public final long modifiedMillis;
        public final boolean regularFile;

        public Entry(String name, long size, long modifiedMillis, boolean regularFile) {
            this.name = name;
            this.size = size;
            this.modifiedMillis = modifiedMillis;
            this.regularFile = regularFile;
        }
    }

    public static final class Plan {
        public final List<String> expired;
        public final String rejection;

        Plan(List<String> expired, String rejection) {
            this.expired = Collections.unmodifiableList(expired);
            this.rejection = rejection;
        }

        public boolean allowed() {
            return rejection == null;
        }
    }

    private ExternalImportQuota() {
    }

    public static boolean isImportName(String name) {
        return name != null && name.matches(NAME);
    }

    public static Plan plan(List<Entry> entries, long incomingSize, long nowMillis) {
        var expired = new ArrayList<String>();
        // The size check runs before any entry is read, so a zero, negative or over-8 GiB import
        // is refused with an empty expired list.
        if (incomingSize <= 0L || incomingSize > MAX_TOTAL_BYTES) {
            return new Plan(expired, "IMPORT_SIZE");
        }
        int files = 0;
        long total = 0L;
        for (var entry : entries == null ? Collections.<Entry>emptyList() : entries) {
            if (entry == null || !isImportName(entry.name)) continue;
            // A matching name that is not a regular file aborts the whole plan, and any expired
            // names collected so far are dropped.
            if (!entry.regularFile) return new Plan(new ArrayList<>(), "IMPORT_SLOT_UNEXPECTED");
            // Expired entries count toward neither the file limit nor the byte limit.
            if (expired(entry.modifiedMillis, nowMillis)) {
                expired.add(entry.name);
                continue;
            }
            files++;
            // Negative sizes count as zero.
            total += Math.max(0L, entry.size);
        }
        // With 3 live files a fourth is allowed, and with 4 it is refused; refused plans still
        // carry their expired names.
        if (files >= MAX_FILES) return new Plan(expired, "IMPORT_QUOTA_FILES");
        // The subtraction cannot overflow because incomingSize is already at most MAX_TOTAL_BYTES;
        // for example, 6 GiB live plus 3 GiB incoming gives 6 > 5 and is refused.
        if (total > MAX_TOTAL_BYTES - incomingSize) return new Plan(expired, "IMPORT_QUOTA_BYTES");
        return new Plan(expired, null);
    }

    public static boolean expired(long modifiedMillis, long nowMillis) {
        // A timestamp in the future never expires, and an entry exactly 24 hours old counts as
        // expired.
        return modifiedMillis <= nowMillis && nowMillis - modifiedMillis >= TTL_MILLIS;
    }
}
