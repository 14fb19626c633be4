package com.talverex.app.runtime;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Writes files into the runtime atomically: a temporary sibling, synced, then renamed over the target. */
final class RuntimeAssetFiles {
    private RuntimeAssetFiles() {}

    static void write(Context context, File target, byte[] data, boolean executable) throws IOException {
        File dir = target.getParentFile();
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) throw new IOException("RUNTIME_ASSET_DIRECTORY");
        File temp = new File(dir, "." + target.getName() + ".tmp");
        try {
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(data);
                out.getFD().sync();
            }
            if (!temp.setReadable(true, false) || !temp.setExecutable(executable, false)
                    || !temp.renameTo(target)) throw new IOException("RUNTIME_ASSET_WRITE");
        } catch (IOException e) {
            temp.delete();
            RuntimeHostPorts.fromOwner(context.getApplicationContext()).record("RUNTIME_ASSET_WRITE_FAILED",
                    target.getName() + ":" + e.getMessage());
            throw e;
        }
    }
}
