/*
 * Deletes a fixed list of temporary paths on close: missing paths are skipped, and anything that
 * is not a regular file is refused with TEMPORARY_FILE_TYPE. Every path is attempted even after a
 * failure, and the first IOException is thrown at the end with later ones suppressed onto it.
 */
package com.talverex.app.backup;

import java.io.File;
import java.io.IOException;

/** Deletes only regular temporary files. */
final class BackupTemporaryFiles implements AutoCloseable {
    private final BackupFileSystem fs;
    private final File[] files;

    BackupTemporaryFiles(BackupFileSystem fs, File... files) {
        this.fs = fs;
        // Copying the array means later changes to the caller's array do not change which files
        // close removes.
        this.files = files.clone();
    }

    @Override public void close() throws IOException {
        IOException failure = null;
        for (File file : files) {
            try {
                String type = fs.stat(file).type;
                if (type.equals("MISSING")) continue;
                if (!type.equals("FILE")) {
                    throw new IOException("TEMPORARY_FILE_TYPE");
                }
                fs.delete(file);
            } catch (IOException e) {
                if (failure == null) failure = e;
                else if (failure != e) failure.addSuppressed(e);
            }
        }
        if (failure != null) throw failure;
    }
}
