/*
 * Reads a text asset of up to 2 MiB as UTF-8 and turns CRLF and lone CR into LF. On any
 * IOException, including the size limit, it records RUNTIME_ASSET_TEXT_UNAVAILABLE with the asset
 * name and exception type, and returns an empty string.
 */
package com.talverex.app.runtime;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class RuntimeAssetText {
    private RuntimeAssetText() {}
    static String read(Context appContext, String name) {
        try (InputStream input = appContext.getAssets().open(name);
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[16 * 1024];
            int read;
            while ((read = input.read(chunk)) != -1) {
                if (output.size() + read > 2 * 1024 * 1024) {
                    throw new IOException("RUNTIME_TEXT_ASSET_LIMIT");
                }
                output.write(chunk, 0, read);
            }
            // "\r\n" is replaced before "\r"; the other order would turn each CRLF into two
            // newlines.
            return output.toString("UTF-8").replace("\r\n", "\n").replace("\r", "\n");
        } catch (IOException error) {
            RuntimeHostPorts.fromOwner(appContext.getApplicationContext()).record(
                    "RUNTIME_ASSET_TEXT_UNAVAILABLE", name + ":" + error.getClass().getSimpleName());
            return "";
        }
    }
}
