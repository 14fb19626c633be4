/*
 * Binds a declared app-data directory to its no_backup child and keeps a stat of each so that
 * later calls can detect a swapped directory. bind builds a Home, which rejects relative paths, a
 * home not named no_backup, a home whose canonical parent is not the canonical data directory, and
 * any target that is not a directory. verify repeats the canonical-path and stat comparisons; it
 * runs at the end of construction and can be called again later.
 */
package com.talverex.app.util;

import com.talverex.app.backup.BackupFileSystem;

import java.io.File;
import java.io.IOException;

/** Binds the app-data directory to its no_backup web-session directory and re-verifies both. */
public final class WebSessionStorage {
    public static final class Home {
        private final File declaredData;
        private final File declaredHome;
        private final File authority;
        /**
         * Stats taken at bind time, which verify compares with fresh ones.
         */
        private final BackupFileSystem.Node dataIdentity;
        private final BackupFileSystem.Node homeIdentity;

        /**
         * Built as a child of the canonical authority rather than from declaredHome, so it names
         * the resolved location.
         */
        public final File directory;

        private Home(BackupFileSystem system, File declaredData, File declaredHome)
                throws IOException {
            if (declaredData == null
                    || declaredHome == null
                    || !declaredData.isAbsolute()
                    || !declaredHome.isAbsolute()
                    || !"no_backup".equals(declaredHome.getName())
                    || declaredHome.getParentFile() == null) {
                throw new IOException("WEB_SESSION_PRIVATE_DIRECTORY");
            }
            this.declaredData = declaredData;
            this.declaredHome = declaredHome;

            // Canonical forms resolve links, so the two declared paths may differ in text as long
            // as both resolve to the same directory.
            authority = declaredData.getCanonicalFile();
            if (!authority.equals(declaredHome.getParentFile().getCanonicalFile())) {
                throw new IOException("WEB_SESSION_PRIVATE_DIRECTORY");
            }
            dataIdentity = system.stat(authority);
            if (!dataIdentity.type.equals("DIRECTORY")) {
                throw new IOException("WEB_SESSION_PRIVATE_DIRECTORY");
            }
            directory = system.child(authority, "no_backup");
            homeIdentity = system.stat(directory);
            if (!homeIdentity.type.equals("DIRECTORY")) {
                throw new IOException("WEB_SESSION_PRIVATE_DIRECTORY");
            }
            // Running verify at once proves the stats and paths still agree after all the steps
            // above.
            verify(system);
        }

        public void verify(BackupFileSystem system) throws IOException {
            // Each call resolves both declared paths and stats both directories again instead of
            // relying on earlier results.
            if (!authority.equals(declaredData.getCanonicalFile())
                    || !authority.equals(declaredHome.getParentFile().getCanonicalFile())
                    || !sameDirectory(dataIdentity, system.stat(authority))
                    || !sameDirectory(homeIdentity, system.stat(directory))) {
                throw new IOException("WEB_SESSION_PRIVATE_DIRECTORY_CHANGED");
            }
        }

        private static boolean sameDirectory(BackupFileSystem.Node expected, BackupFileSystem.Node actual) {
            // Matching device and key on two directory stats are taken to mean the same directory.
            return expected.type.equals("DIRECTORY")
                    && actual.type.equals("DIRECTORY")
                    && expected.device == actual.device
                    && expected.key.equals(actual.key);
        }
    }

    private WebSessionStorage() {}

    public static Home bind(BackupFileSystem system, File declaredData, File declaredHome)
            throws IOException {
        return new Home(system, declaredData, declaredHome);
    }
}
