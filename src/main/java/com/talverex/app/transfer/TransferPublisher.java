/*
 * Copies a transfer file to one of three places: a share cache inside app storage served through a
 * FileProvider, a new MediaStore entry under Pictures or Downloads, or a document URI the caller
 * picked. Each route hashes the bytes as it copies and then rereads the written copy, so size and
 * SHA-256 are checked twice against the artifact before anything is reported. For MediaStore and
 * document targets, the journal records the URI as pending before any bytes are written. The final
 * Result is passed to the journal only inside the lifecycle lock, after one last control check.
 */
package com.talverex.app.transfer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.talverex.app.backup.BackupControl;
import com.talverex.app.backup.DocumentStreams;
import com.talverex.app.util.FileIntegrity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class TransferPublisher {
    private TransferPublisher() {
    }

    /**
     * The destination "share" goes to the app cache, "gallery" to Pictures and "saveas" to
     * targetUri; any other value falls through to a Downloads entry.
     */
    static void publish(
            Context context, File file, TransferArtifact artifact, String destination, String generation,
            Uri targetUri, BackupControl control, Object lifecycleLock, Journal journal
    ) throws Exception {
        if ("share".equals(destination)) {
            share(context, file, artifact, generation, control, lifecycleLock, journal);
            return;
        }
        String mime = artifact.mime;
        boolean media = "gallery".equals(destination);
        if (media) {
            // Only the header is decoded, so the content must really parse as an image. The
            // detected type then replaces artifact.mime: a file declared as octet-stream that
            // decodes as PNG is stored as image/png.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream stream = TransferFiles.read(file)) {
                BitmapFactory.decodeStream(stream, null, options);
            }
            if (options.outWidth <= 0 || options.outHeight <= 0 || options.outMimeType == null
                    || !options.outMimeType.startsWith("image/")) {
                throw new IOException("FILE_NOT_REAL_IMAGE");
            }
            mime = options.outMimeType;
        }
        boolean saveAs = "saveas".equals(destination);
        Uri uri;
        if (saveAs) {
            // Only content-scheme targets are accepted, so a null or file URI fails before any
            // write.
            if (targetUri == null || !"content".equals(targetUri.getScheme())) {
                throw new IOException("FILE_SAVE_TARGET_REQUIRED");
            }
            uri = targetUri;
        } else {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, artifact.name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            String base = media ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOWNLOADS;
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, base + "/DSHA/");
            // A pending entry stays hidden from other apps until IS_PENDING is cleared at the end.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            uri = context.getContentResolver().insert(
                    media ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    values
            );
            if (uri == null) {
                throw new IOException("FILE_DESTINATION_CREATE_FAILED");
            }
        }

        try {
            // The journal gets the URI before the copy, so a later failure leaves a record of
            // where bytes may have been written.
            journal.pending(uri, saveAs ? "saf" : "media");
        } catch (Exception original) {
            // The media entry was created here, so drop it when it cannot be recorded.
            if (!saveAs) {
                try {
                    context.getContentResolver().delete(uri, null, null);
                } catch (Exception ignored) {
                }
            }
            throw original;
        }
        try (InputStream stream = TransferFiles.read(file);
             OutputStream destinationStream = DocumentStreams.output(context.getContentResolver(), uri, control)) {
            require(artifact, FileIntegrity.copy(stream, destinationStream, artifact.bytes, control::check));
        }
        // Reading back through the resolver shows that the stored bytes match, not just the bytes
        // that were sent.
        try (InputStream verification = DocumentStreams.input(context.getContentResolver(), uri, control)) {
            require(artifact, FileIntegrity.copy(verification, null, artifact.bytes, control::check));
        }
        String displayName = artifact.name;
        try (Cursor cursor = DocumentStreams.query(
                context.getContentResolver(), uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME},
                control
        )) {
            // The provider may have stored the entry under a different name, so its name is used
            // when a non-null row comes back; otherwise the artifact name stays.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                displayName = cursor.getString(0);
            }
        }
        // Publishing and completion share the lock and a final check, so no result is recorded
        // once control reports a stop.
        synchronized (lifecycleLock) {
            control.check();
            if (!saveAs) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                // Exactly one row must change; zero rows means the entry vanished, and then the
                // copy is not reported.
                if (context.getContentResolver().update(uri, values, null, null) != 1) {
                    throw new IOException("FILE_PUBLICATION_FAILED");
                }
            }
            String location = !saveAs
                    ? (media ? "Pictures/DSHA" : "Download/DSHA")
                    : "所选文档";
            journal.complete(new Result(uri, displayName, mime, location));
        }
    }

    private static void share(
            Context context, File file, TransferArtifact artifact, String generation, BackupControl control,
            Object lifecycleLock, Journal journal
    ) throws Exception {
        // The finished file is kept at transfers/share/<generation>/<name>, and the in-progress
        // copy at transfers/<generation>/share-pending.
        File root = TransferFiles.directory(context.getFilesDir().getCanonicalFile(), "transfers");
        File cache = TransferFiles.directory(TransferFiles.directory(root, "share"), generation);
        File generationDirectory = TransferFiles.directory(root, generation);
        File temporary = TransferFiles.FS.child(generationDirectory, "share-pending");
        File target = new File(cache, artifact.name);
        // A cached file from an earlier run is reused only if its bytes verify; on a mismatch this
        // throws rather than rewriting it.
        if (TransferFiles.FS.stat(target).type.equals("FILE")) {
            try (InputStream stream = TransferFiles.read(target)) {
                require(artifact, FileIntegrity.copy(stream, null, artifact.bytes, control::check));
            }
            synchronized (lifecycleLock) {
                control.check();
                journal.complete(new Result(
                        FileProvider.getUriForFile(context, context.getPackageName() + ".updates", target),
                        target.getName(), artifact.mime, "应用分享缓存"
                ));
            }
            return;
        }
        try (InputStream stream = TransferFiles.read(file);
             OutputStream destinationStream = TransferFiles.write(temporary, 0)) {
            require(artifact, FileIntegrity.copy(stream, destinationStream, artifact.bytes, control::check));
        }
        try (InputStream stream = TransferFiles.read(temporary)) {
            require(artifact, FileIntegrity.copy(stream, null, artifact.bytes, control::check));
        }
        synchronized (lifecycleLock) {
            control.check();
            // The move happens only after verification, so target never holds a partial copy; the
            // directory sync makes the rename durable.
            TransferFiles.FS.move(temporary, target);
            TransferFiles.FS.syncDirectory(cache);
            Uri uri = FileProvider.getUriForFile(
                    context, context.getPackageName() + ".updates", target
            );
            journal.complete(new Result(uri, target.getName(), artifact.mime, "应用分享缓存"));
        }
    }

    /**
     * Both checks must pass: a copy of the right length with a different digest still fails.
     * Passing a null output to copy only hashes the stream.
     */
    static void require(TransferArtifact artifact, FileIntegrity.Result result) throws IOException {
        if (result.size != artifact.bytes || !result.sha256.equals(artifact.sha256)) {
            throw new IOException("FILE_SHA256_MISMATCH");
        }
    }

    /**
     * Implemented by the caller, which keeps the state between pending and complete.
     */
    interface Journal {
        void pending(Uri uri, String kind) throws Exception;

        void complete(Result result) throws Exception;
    }

    record Result(Uri uri, String name, String mime, String location) {
    }
}
