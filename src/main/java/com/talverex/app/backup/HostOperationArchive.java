package com.talverex.app.backup;

import java.io.File;
import java.io.IOException;

/** Where backup job slots live: {@code host-backup-operations/<id>}, later {@code completed/<id>}. */
public final class HostOperationArchive {
    public static File root(File filesDir) {
        return new File(filesDir, "host-backup-operations");
    }

    public static File locate(BackupFileSystem fs, File root, String id) throws IOException {
        File active = fs.child(root, id);
        if (fs.stat(active).type.equals("DIRECTORY")) return active;
        File completed = fs.child(fs.child(root, "completed"), id);
        if (fs.stat(completed).type.equals("DIRECTORY")) return completed;
        throw new IOException("OPERATION_MISSING");
    }

    private HostOperationArchive() {}
}
