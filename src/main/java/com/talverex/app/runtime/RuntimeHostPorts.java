package com.talverex.app.runtime;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Host facilities the runtime classes report through: a bounded runtime-health event log. */
final class RuntimeHostPorts {
    private static final long MAX_BYTES = 64 * 1024;
    private final File log;

    private RuntimeHostPorts(File log) { this.log = log; }

    static RuntimeHostPorts fromOwner(Context context) {
        return new RuntimeHostPorts(new File(context.getFilesDir(), "runtime-health/events.txt"));
    }

    /** Appends "millis code detail"; a full log starts over. */
    synchronized void record(String code, String detail) {
        Log.w("DSHA-RUNTIME", code + " " + detail);
        try {
            File dir = log.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) return;
            boolean append = log.length() < MAX_BYTES;
            try (FileOutputStream out = new FileOutputStream(log, append)) {
                out.write((System.currentTimeMillis() + " " + code + " " + detail.replace('\n', ' ') + "\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException ignored) {
            // The event is still in the system log.
        }
    }
}
