package com.talverex.app.core;

import android.content.Context;

import com.talverex.app.util.SensitiveData;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Appends redacted "MM-dd HH:mm:ss [STAGE] detail" lines to the private diagnostic event log. */
public final class DiagnosticLog {
    static final String FILE = "diagnostic-events.txt";
    static final String PREVIOUS = "diagnostic-events.1.txt";
    static final long MAX_BYTES = 256 * 1024;
    private static final Object LOCK = new Object();

    private DiagnosticLog() {
    }

    /** Never throws: a log that cannot be written is skipped. */
    public static void record(Context context, String stage, String detail) {
        try {
            String line = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.ROOT).format(new Date())
                    + " [" + SensitiveData.redact(stage) + "] " + SensitiveData.redact(detail) + "\n";
            byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
            synchronized (LOCK) {
                File dir = context.getFilesDir();
                File file = new File(dir, FILE);
                // The full file becomes the previous one, so at most two files are kept.
                if (file.length() > 0 && file.length() + bytes.length > MAX_BYTES) {
                    File previous = new File(dir, PREVIOUS);
                    previous.delete();
                    file.renameTo(previous);
                }
                try (FileOutputStream out = new FileOutputStream(file, true)) {
                    out.write(bytes);
                }
            }
        } catch (Exception ignored) {
        }
    }
}
