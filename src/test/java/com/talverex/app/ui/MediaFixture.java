package com.talverex.app.ui;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

/** The device's MediaStore for a test: rows with their values, and one file per row. */
public final class MediaFixture extends ContentProvider {
    public static final Map<Long, ContentValues> ROWS = new LinkedHashMap<>();
    /** When set, reading an item back reads this file instead (a missing one fails the read). */
    public static File readBack;

    public static void install() {
        ROWS.clear();
        readBack = null;
        Robolectric.setupContentProvider(MediaFixture.class, "media");
    }

    public static File file(long id) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "media-" + id);
    }

    @Override public boolean onCreate() { return true; }

    @Override public Uri insert(Uri uri, ContentValues values) {
        long id = ROWS.size() + 1;
        ROWS.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        if (!ROWS.containsKey(id)) throw new FileNotFoundException(uri.toString());
        File file = mode.startsWith("r") && readBack != null ? readBack : file(id);
        if (mode.startsWith("r") && !file.exists()) throw new FileNotFoundException(file.getPath());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
    }

    @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
        ContentValues row = ROWS.get(ContentUris.parseId(uri));
        MatrixCursor cursor = new MatrixCursor(projection);
        if (row == null) return cursor;
        Object[] values = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
        cursor.addRow(values);
        return cursor;
    }

    @Override public int update(Uri uri, ContentValues values, String s, String[] a) {
        ContentValues row = ROWS.get(ContentUris.parseId(uri));
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    @Override public int delete(Uri uri, String s, String[] a) {
        file(ContentUris.parseId(uri)).delete();
        return ROWS.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
    }

    @Override public String getType(Uri uri) { return null; }
}
