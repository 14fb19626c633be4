/*
 * Buffers the rows of a document listing in a temporary SQLite file and returns them as a cursor
 * sorted by display name. The caller builds a snapshot, calls add once per row while one insert
 * transaction stays open, then calls finish, which commits and returns a cursor that owns the
 * snapshot from then on. Closing that cursor, or closing a snapshot that never handed one off,
 * runs dispose once: it closes the database, deletes the file and frees one of four process-wide
 * slots.
 */
package com.talverex.app;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.CancellationSignal;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

final class DocumentRowsSnapshot implements AutoCloseable {
    /**
     * Each constructed snapshot holds one permit until dispose releases it, so at most four exist
     * at a time.
     */
    private static final Semaphore ACTIVE = new Semaphore(4);
    private static final DatabaseOpener DEFAULT_DATABASE_OPENER =
            file -> SQLiteDatabase.openOrCreateDatabase(file, null);
    /**
     * Order matters: it matches the table's columns and the bind positions in add.
     */
    static final String[] COLUMNS = new String[]{
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            DocumentsContract.Document.COLUMN_FLAGS,
            DocumentsContract.Document.COLUMN_SIZE
    };

    private final File file;
    private SQLiteDatabase database;
    private SQLiteStatement insert;
    private boolean transaction;
    /**
     * Set once finish returns a cursor; from then on close() leaves cleanup to that cursor.
     */
    private boolean handedOff;
    private boolean disposed;

    DocumentRowsSnapshot(File cacheDirectory) throws IOException {
        this(cacheDirectory, DEFAULT_DATABASE_OPENER);
    }

    DocumentRowsSnapshot(File cacheDirectory, DatabaseOpener opener) throws IOException {
        // tryAcquire does not wait, so a fifth concurrent snapshot fails at once with a busy
        // IOException.
        if (!ACTIVE.tryAcquire()) {
            throw new IOException("DOCUMENT_LIST_BUSY");
        }
        try {
            file = File.createTempFile("dsha-document-list-", ".db", cacheDirectory);
        } catch (IOException | RuntimeException | Error e) {
            // dispose cannot run yet because there is no file, so the permit is returned here.
            ACTIVE.release();
            throw e;
        }
        try {
            database = opener.open(file);
            database.execSQL("PRAGMA temp_store=FILE");
            // A negative cache_size is read by SQLite as kibibytes, giving a page cache of about
            // 256 KiB.
            database.execSQL("PRAGMA cache_size=-256");
            database.execSQL("CREATE TABLE documents ("
                    + DocumentsContract.Document.COLUMN_DOCUMENT_ID + " TEXT, "
                    + DocumentsContract.Document.COLUMN_MIME_TYPE + " TEXT, "
                    + DocumentsContract.Document.COLUMN_DISPLAY_NAME + " TEXT, "
                    + DocumentsContract.Document.COLUMN_LAST_MODIFIED + " INTEGER, "
                    + DocumentsContract.Document.COLUMN_FLAGS + " INTEGER, "
                    + DocumentsContract.Document.COLUMN_SIZE + " INTEGER)");
            // All inserts share this transaction, which finish commits.
            database.beginTransaction();
            transaction = true;
            insert = database.compileStatement("INSERT INTO documents VALUES (?, ?, ?, ?, ?, ?)");
        } catch (Throwable e) {
            try {
                // Cleanup releases the permit and removes the file; a failure there is attached as
                // suppressed so the first cause still reaches the caller.
                dispose();
            } catch (Throwable suppressed) {
                e.addSuppressed(suppressed);
            }
            if (e instanceof Error) {
                throw (Error) e;
            }
            throw new IOException("DOCUMENT_LIST_STORAGE", e);
        }
    }

    void add(Object[] columnsInOrder) {
        if (columnsInOrder.length != COLUMNS.length) throw new IllegalArgumentException("DOCUMENT_COLUMNS");
        insert.clearBindings();
        for (int i = 0; i < columnsInOrder.length; i++) {
            Object value = columnsInOrder[i];
            // Positions are 1-based; a Number is bound as a long, so a Double 2.7 is stored as 2,
            // and any other object is bound as its toString().
            if (value == null) insert.bindNull(i + 1);
            else if (value instanceof Number) insert.bindLong(i + 1, ((Number) value).longValue());
            else insert.bindString(i + 1, value.toString());
        }
        insert.executeInsert();
    }

    Cursor finish(String[] requestedProjection, CancellationSignal signal) {
        insert.close();
        insert = null;
        database.setTransactionSuccessful();
        database.endTransaction();
        transaction = false;

        // Copied so later edits to the caller's array cannot change what the cursor reports.
        final String[] projection = (requestedProjection == null ? COLUMNS : requestedProjection).clone();
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < projection.length; i++) {
            if (i != 0) sql.append(", ");
            String column = projection[i];
            if (column == null) throw new IllegalArgumentException("DOCUMENT_COLUMN_NULL");
            // Embedded quotes are doubled, so a column named a"b becomes "a""b".
            String quoted = "\"" + column.replace("\"", "\"\"") + "\"";
            // Columns the table does not have are returned as NULL under the requested name.
            if (!Arrays.asList(COLUMNS).contains(column)) quoted = "NULL AS " + quoted;
            sql.append(quoted);
        }
        // A SELECT needs at least one result column, so an empty projection queries a placeholder
        // while the wrapper still reports zero columns.
        if (projection.length == 0) sql.append("NULL AS _empty");
        // The second, case-sensitive key breaks ties, so "apple" and "Apple" come back in a fixed
        // order.
        sql.append(" FROM documents ORDER BY ")
                .append(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
                .append(" COLLATE NOCASE, ")
                .append(DocumentsContract.Document.COLUMN_DISPLAY_NAME);

        Cursor source = database.rawQuery(sql.toString(), null, signal);
        try {
            // Counting runs the query now, so errors or cancellation surface here and the source
            // is closed before rethrowing.
            source.getCount();
        } catch (RuntimeException e) {
            source.close();
            throw e;
        }
        handedOff = true;
        return new CursorWrapper(source) {
            private boolean closed;

            @Override public String[] getColumnNames() { return projection.clone(); }
            @Override public int getColumnCount() { return projection.length; }
            // The closed flag makes repeated closes harmless, and the finally runs dispose even if
            // closing the source throws.
            @Override public synchronized void close() {
                if (closed) return;
                closed = true;
                try {
                    super.close();
                } finally {
                    DocumentRowsSnapshot.this.dispose();
                }
            }
        };
    }

    @Override public void close() { if (!handedOff) dispose(); }

    private synchronized void dispose() {
        if (disposed) return;
        disposed = true;
        try {
            if (insert != null) {
                insert.close();
                insert = null;
            }
        } finally {
            try {
                if (database != null) {
                    try {
                        // Ending a transaction never marked successful rolls back the inserts.
                        if (transaction) database.endTransaction();
                    } finally {
                        transaction = false;
                        database.close();
                        database = null;
                    }
                }
            } finally {
                try {
                    // deleteDatabase also removes SQLite's side files; a warning is logged only
                    // when the main file is still present.
                    if (!SQLiteDatabase.deleteDatabase(file) && file.exists()) {
                        Log.w("DshaDocs", "DOCUMENT_LIST_CACHE_CLEANUP");
                    }
                } finally {
                    ACTIVE.release();
                }
            }
        }
    }

    @FunctionalInterface
    interface DatabaseOpener {
        SQLiteDatabase open(File databaseFile);
    }
}
