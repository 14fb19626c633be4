/*
 * Builds a change stamp from lstat data: "dev:ino" of a directory followed by one '|'-prefixed
 * segment per entry. Comparing two stamps with firstDifference finds the first entry that differs.
 * unavailableEntry is -1 when the directory is unusable, the index of the entry that is not a
 * regular file or cannot be stat'ed, and -3 on success, where value is non-null only on success.
 */
package com.talverex.app.runtime;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;

final class RuntimeAssetStamp {
    static final class Snapshot {
        final String value;
        final int unavailableEntry;
        Snapshot(String value, int unavailableEntry) {
            this.value = value; this.unavailableEntry = unavailableEntry;
        }
    }
    /**
     * Replaces the Os.lstat call that the two-argument overloads use by default.
     */
    interface Stats { StructStat lstat(File entry) throws ErrnoException; }

    private RuntimeAssetStamp() {}
    static String read(File directory, Iterable<File> entries) {
        return inspect(directory, entries).value;
    }
    static String read(File directory, Iterable<File> entries, Stats stats) {
        return inspect(directory, entries, stats).value;
    }
    static Snapshot inspect(File directory, Iterable<File> entries) {
        // Os.lstat does not follow symlinks, so a symlinked entry fails the S_ISREG check.
        return inspect(directory, entries, entry -> Os.lstat(entry.getAbsolutePath()));
    }
    static Snapshot inspect(File directory, Iterable<File> entries, Stats stats) {
        int index = -1;
        try {
            StructStat dir = stats.lstat(directory);
            if (!OsConstants.S_ISDIR(dir.st_mode)) return new Snapshot(null, -1);
            StringBuilder value = new StringBuilder();
            value.append(dir.st_dev).append(':').append(dir.st_ino);
            for (File entry : entries) {
                // The index is advanced before lstat, so an ErrnoException on entry i reports i,
                // and a directory failure reports -1.
                index++;
                StructStat stat = stats.lstat(entry);
                if (!OsConstants.S_ISREG(stat.st_mode)) return new Snapshot(null, index);
                // The segment holds device, inode, size, mtime and ctime with nanoseconds, and
                // mode.
                value.append('|').append(stat.st_dev).append(':').append(stat.st_ino).append(':')
                        .append(stat.st_size).append(':').append(stat.st_mtim.tv_sec).append(':')
                        .append(stat.st_mtim.tv_nsec).append(':').append(stat.st_ctim.tv_sec).append(':')
                        .append(stat.st_ctim.tv_nsec).append(':').append(stat.st_mode);
            }
            return new Snapshot(value.toString(), -3);
        } catch (ErrnoException ignored) {
            return new Snapshot(null, index);
        }
    }
    // Segment 0 is the directory, so a differing segment maps to entry index - 1.
    static int firstDifference(String expected, String actual) {
        if (expected == null || actual == null) return -2;
        // The -1 limit keeps trailing empty segments, so both strings split into exactly their
        // segment counts.
        String[] left = expected.split("\\|", -1);
        String[] right = actual.split("\\|", -1);
        for (int index = 0; index < Math.min(left.length, right.length); index++) {
            if (!left[index].equals(right[index])) return index - 1;
        }
        // When one stamp is a prefix of the other, the first extra entry is reported: "d|a|b"
        // against "d|a" gives min(3,2) - 1 = 1. Equal lengths with all segments matching give -3.
        return left.length == right.length ? -3 : Math.min(left.length, right.length) - 1;
    }
}
