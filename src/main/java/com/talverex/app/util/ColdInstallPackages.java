package com.talverex.app.util;

import com.talverex.app.backup.BackupFileSystem;

import java.io.File;
import java.io.IOException;

/** Binds the app's private files directory to the real data directory, so later work can prove it unchanged. */
public final class ColdInstallPackages {
    private ColdInstallPackages() {}

    public static final class HostRoot {
        public final File files;
        private final File data;
        private final BackupFileSystem.Node dataNode;
        private final BackupFileSystem.Node filesNode;

        HostRoot(File files, File data, BackupFileSystem.Node dataNode, BackupFileSystem.Node filesNode) {
            this.files = files;
            this.data = data;
            this.dataNode = dataNode;
            this.filesNode = filesNode;
        }

        /** Fails when the data or files directory is no longer the one bound. */
        public void verify(BackupFileSystem fs) throws IOException {
            if (!dataNode.same(fs.stat(data)) || !filesNode.same(fs.stat(files))) {
                throw new IOException("COLD_PACKAGE_HOST_ROOT_CHANGED");
            }
        }
    }

    /** {@code files} is {@code dataDir/files}, a real directory that must be the app's files directory. */
    public static HostRoot bindPrivateFiles(BackupFileSystem fs, File dataDir, File filesDir) throws IOException {
        if (dataDir == null || filesDir == null) throw new IOException("COLD_PACKAGE_HOST_ROOT");
        File data = dataDir.getCanonicalFile();
        BackupFileSystem.Node dataNode = fs.stat(data);
        if (!dataNode.type.equals("DIRECTORY")) throw new IOException("COLD_PACKAGE_HOST_ROOT");
        File files = fs.child(data, "files");
        BackupFileSystem.Node filesNode = fs.stat(files);
        if (!filesNode.type.equals("DIRECTORY")) throw new IOException("COLD_PACKAGE_FILES_LINK_OR_MISSING");
        if (!filesNode.same(fs.stat(filesDir.getCanonicalFile()))) throw new IOException("COLD_PACKAGE_HOST_ROOT");
        return new HostRoot(files, data, dataNode, filesNode);
    }
}
