package com.talverex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.talverex.app.R;
import com.talverex.app.core.GuestFixture;
import com.talverex.app.saf.SafGrants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SafAccessFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Another app's document provider: a folder tree whose document ids are relative paths. */
    public static final class Docs extends ContentProvider {
        static File root() { return RuntimeEnvironment.getApplication().getCacheDir(); }

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            String id = uri.getPathSegments().get(3);
            MatrixCursor cursor = new MatrixCursor(projection);
            File dir = new File(root(), id);
            File[] files = uri.getPathSegments().size() > 4 ? dir.listFiles() : new File[]{dir};
            for (File f : files) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    switch (projection[i]) {
                        case Document.COLUMN_DOCUMENT_ID -> row[i] = f == dir ? id : id + "/" + f.getName();
                        case Document.COLUMN_DISPLAY_NAME -> row[i] = f.getName();
                        case Document.COLUMN_MIME_TYPE -> row[i] = f.isDirectory() ? Document.MIME_TYPE_DIR : "text/plain";
                        case Document.COLUMN_SIZE -> row[i] = f.length();
                        case Document.COLUMN_LAST_MODIFIED -> row[i] = f.lastModified();
                        default -> { }
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static boolean shown(Activity main, String text) throws InterruptedException {
        return GuestFixture.until(() -> GuestFixture.view(main.getWindow().getDecorView(), text) != null, 10_000L);
    }

    @Test
    public void grantAddWriteSwitchBrowseAndRemove() throws Exception {
        GuestFixture.write(new File(Docs.root(), "Notes/a.txt"), "hello");
        GuestFixture.write(new File(Docs.root(), "Notes/sub/b.md"), "x");
        Robolectric.setupContentProvider(Docs.class, "docs.test");
        GuestFixture.welcome(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, MainActivity.homeIntent(app)).setup().get();
        main.findViewById(R.id.nav_settings).performClick();
        ArrayList<View> rows = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(rows, "Cross-app files", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        rows.get(0).performClick();
        assertTrue(shown(main, "No folders granted yet."));

        main.findViewById(R.id.saf_add).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri("docs.test", "Notes");
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree).addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        assertTrue(shown(main, "Read and write"));
        assertNotNull(GuestFixture.view(main.getWindow().getDecorView(), "Notes"));

        MaterialSwitch write = main.findViewById(R.id.saf_grant_write);
        write.performClick();
        assertFalse(SafGrants.list(app).get(0).writable);
        assertTrue(shown(main, "Read only (assistant writes off)"));

        main.findViewById(R.id.saf_grant_browse).performClick();
        assertTrue(shown(main, "a.txt"));
        ((View) GuestFixture.view(main.getWindow().getDecorView(), "sub").getParent().getParent()).performClick();
        assertTrue(shown(main, "b.md"));
        assertTrue(GuestFixture.texts(main.getWindow().getDecorView()).contains("Notes / sub\n"));
        main.getOnBackPressedDispatcher().onBackPressed();

        assertTrue(shown(main, "Read only (assistant writes off)"));
        main.findViewById(R.id.saf_grant_remove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(shown(main, "No folders granted yet."));
        assertTrue(app.getContentResolver().getPersistedUriPermissions().isEmpty());
    }
}
