/*
 * Builds a share-sheet intent that sends one content URI to another app, granting temporary read
 * access to it on both the send intent and the chooser that wraps it.
 */
package com.talverex.app.ui;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

public final class NativeFileShare {
    private NativeFileShare() {
    }

    public static Intent chooser(Uri uri, String label, String mimeType, String title) {
        // Only content-scheme URIs are accepted, because read grants through these flags apply to
        // content URIs; null, file or other schemes are rejected.
        if (uri == null || !"content".equals(uri.getScheme())) {
            throw new IllegalArgumentException("FILE_SHARE_URI_UNAVAILABLE");
        }
        // A MIME type without a slash, such as "text", falls back to the generic binary type.
        String type = mimeType == null || !mimeType.contains("/")
                ? "application/octet-stream" : mimeType;
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType(type)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The URI is also put in ClipData, so the read-grant flag covers it.
        send.setClipData(new ClipData(label, new String[]{type},
                new ClipData.Item(uri)));
        Intent chooser = Intent.createChooser(send, title)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // 选择器也带上同一份 ClipData，使读取授权随之传递。
        chooser.setClipData(send.getClipData());
        return chooser;
    }
}
