package com.talverex.app.backup;

import java.io.File;
import java.io.IOException;

/** Where the guest keeps the user's DSH data: {@code <rootfs>/root/.dsh} under the app's files. */
public final class UserDataLayout {
    private final BackupFileSystem fs;
    private final File filesDir;

    public UserDataLayout(BackupFileSystem fs, File filesDir) {
        this.fs = fs;
        this.filesDir = filesDir;
    }

    public File current() throws IOException {
        File file = filesDir;
        for (String part : new String[]{"linux", "ubuntu", "root", ".dsh"}) {
            file = fs.child(file, part);
            if (fs.stat(file).type.equals("LINK")) throw new IOException("DATA_LOCATION_CHANGED");
        }
        return file;
    }
}
