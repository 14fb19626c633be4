package com.talverex.app.backup;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Streams and queries of content URIs, failing with IOException and stopping on cancellation. */
public final class DocumentStreams {
    public static InputStream input(ContentResolver resolver, Uri uri, BackupControl control) throws IOException {
        control.check();
        try {
            InputStream input = resolver.openInputStream(uri);
            if (input == null) throw new FileNotFoundException("SAF_UNREADABLE");
            return input;
        } catch (SecurityException e) {
            throw new IOException("SAF_PERMISSION_REVOKED", e);
        }
    }

    public static OutputStream output(ContentResolver resolver, Uri uri, BackupControl control) throws IOException {
        control.check();
        try {
            return resolver.openOutputStream(uri, "wt");
        } catch (SecurityException e) {
            throw new IOException("SAF_PERMISSION_REVOKED", e);
        }
    }

    public static Cursor query(ContentResolver resolver, Uri uri, String[] projection, BackupControl control) throws IOException {
        control.check();
        CancellationSignal signal = new CancellationSignal();
        try (AutoCloseable ignored = control.onCancel(signal::cancel)) {
            Cursor cursor = resolver.query(uri, projection, null, null, null, signal);
            if (cursor == null) throw new IOException("SAF_UNREADABLE");
            return cursor;
        } catch (SecurityException e) {
            throw new IOException("SAF_PERMISSION_REVOKED", e);
        } catch (IOException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private DocumentStreams() {}
}
