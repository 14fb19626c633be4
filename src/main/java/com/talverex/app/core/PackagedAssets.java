/*
 * Reads a named text asset from the Android app package as UTF-8 with line endings normalized to
 * "\n". On any failure it returns an empty string after logging a redacted reason.
 */
package com.talverex.app.core;

import android.content.Context;
import android.util.Log;

import com.talverex.app.util.SensitiveData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Text-asset helper whose failures are logged with redacted details. */
public final class PackagedAssets {
    private PackagedAssets() {}

    /** Returns an empty string when the packaged asset cannot be read. */
    public static String read(Context context, String name) {
        try {
            return readText(context.getAssets().open(name));
        } catch (Exception exception) {
            String message = SensitiveData.redact(String.valueOf(exception.getMessage()));
            // Caps the logged message at 200 characters after redaction.
            if (message.length() > 200) message = message.substring(0, 200);
            Log.w("DSHA", "Packaged asset read failed: " + SensitiveData.redact(String.valueOf(name))
                    + " (" + exception.getClass().getSimpleName() + ": " + message + ")");
            return "";
        }
    }

    static String readText(InputStream raw) throws IOException {
        // The try-with-resources closes the caller's stream even when reading fails.
        try (InputStream input = raw; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            for (int size; (size = input.read(buffer)) != -1; ) output.write(buffer, 0, size);
            // CRLF is replaced before lone CR, so "a\r\nb\rc" becomes "a\nb\nc"; the reverse order
            // would turn each CRLF into two newlines.
            return output.toString("UTF-8").replace("\r\n", "\n").replace("\r", "\n");
        }
    }
}
