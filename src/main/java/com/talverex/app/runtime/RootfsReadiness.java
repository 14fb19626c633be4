/*
 * Reports whether the rootfs under a slot is usable, returning false instead of throwing when any
 * IOException occurs. It builds DocumentPaths over the slot's grandparent directory with a symlink
 * reader, then lets RootfsBootstrap.ready probe paths relative to linux/ubuntu. Each probe is
 * resolved through those paths and inspected with lstat.
 */
package com.talverex.app.runtime;

import com.talverex.app.util.DocumentPaths;
import com.talverex.app.util.RootfsBootstrap;

import java.io.File;
import java.io.IOException;

/** Checks whether the Ubuntu rootfs under the given slot is complete. */
final class RootfsReadiness {
    static boolean ready(File slot) {
        try {
            DocumentPaths paths = new DocumentPaths(slot.getParentFile().getParentFile(),
                    candidate -> {
                        try {
                            // lstat does not follow links; only a symlink yields its target, other
                            // entries and ENOENT yield null, and any other errno becomes an
                            // IOException that makes the check fail.
                            android.system.StructStat st = android.system.Os.lstat(candidate.getPath());
                            return android.system.OsConstants.S_ISLNK(st.st_mode)
                                    ? android.system.Os.readlink(candidate.getPath()) : null;
                        } catch (android.system.ErrnoException e) {
                            if (e.errno != android.system.OsConstants.ENOENT) throw new IOException(e);
                            return null;
                        }
                    });
            return RootfsBootstrap.ready(relative -> {
                File file = paths.resolve("linux/ubuntu" + relative, true);
                try {
                    android.system.StructStat st = android.system.Os.lstat(file.getPath());
                    // A regular file with no execute bit for user, group or other is rejected;
                    // mode 0644 fails while 0755 passes, and non-regular entries skip this test.
                    if (android.system.OsConstants.S_ISREG(st.st_mode)
                            && (st.st_mode & 0111) == 0)
                        throw new IOException("Missing executable mode");
                    return file;
                } catch (android.system.ErrnoException e) {
                    // A missing entry or other lstat error becomes an IOException, which the outer
                    // catch turns into false.
                    throw new IOException(e);
                }
            });
        } catch (IOException e) {
            return false;
        }
    }
    private RootfsReadiness() {}
}
