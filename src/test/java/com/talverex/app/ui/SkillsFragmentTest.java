package com.talverex.app.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;

import com.talverex.app.R;
import com.talverex.app.core.GuestFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SkillsFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A document provider holding one picked SKILL.md. */
    public static final class Picked extends ContentProvider {
        static File file;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{"SKILL.md", file.length()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "text/markdown"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static Boolean switchOn(Activity main) {
        View toggle = tagged(main.getWindow().getDecorView(), "skill.switch:foo");
        return toggle == null ? null : ((android.widget.CompoundButton) toggle).isChecked();
    }

    private static View tagged(View root, String tag) { return root.findViewWithTag(tag); }

    private static boolean shown(Activity main, String tag) throws InterruptedException {
        return GuestFixture.until(() -> tagged(main.getWindow().getDecorView(), tag) != null, 10_000L);
    }

    @Test
    public void importSwitchOffAndOnTrashAndRestore() throws Exception {
        File skills = new File(app.getFilesDir(), "linux/ubuntu/root/.dsh/skills");
        GuestFixture.write(new File(skills, "foo/SKILL.md"), "---\nname: foo\ndescription: Foo helper\n---\nUse foo.\n");
        Picked.file = new File(app.getCacheDir(), "SKILL.md");
        GuestFixture.write(Picked.file, "---\nname: bar-notes\ndescription: \"Notes, for bar\"\nuser-invocable: false\n---\n# Bar\n");
        Robolectric.setupContentProvider(Picked.class, "skills.test");
        GuestFixture.welcome(app);
        Activity main = Robolectric.buildActivity(MainActivity.class, MainActivity.homeIntent(app)).setup().get();
        main.findViewById(R.id.nav_settings).performClick();
        ArrayList<View> rows = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(rows, "Workspace and skills", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        rows.get(0).performClick();
        GuestFixture.idle(500L);
        main.findViewById(R.id.workspace_skills).performClick();
        assertTrue(shown(main, "skill.switch:foo"));

        View root = main.getWindow().getDecorView();
        GuestFixture.view(root, "Import SKILL.md").performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://skills.test/SKILL.md")));
        assertTrue(GuestFixture.until(() -> new File(skills, "bar-notes/SKILL.md").isFile(), 10_000L));

        for (boolean on : new boolean[]{false, true}) {
            tagged(main.getWindow().getDecorView(), "skill.switch:foo").performClick();
            assertTrue(GuestFixture.until(() -> new File(skills, on ? "foo/SKILL.md" : "foo/SKILL.md.disabled").isFile()
                    && switchOn(main) == on, 10_000L));
        }

        tagged(main.getWindow().getDecorView(), "skill:foo").performClick();
        tagged(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "skills.delete").performClick();
        assertTrue(GuestFixture.until(() -> tagged(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "skills.delete.trash") != null, 10_000L));
        tagged(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "skills.delete.trash").performClick();
        assertTrue(GuestFixture.until(() -> !new File(skills, "foo").exists(), 10_000L));
        File[] slots = new File(skills.getParentFile(), ".dsha-skill-trash").listFiles();
        assertTrue(GuestFixture.read(new File(slots[0], "meta")).startsWith("version=1\nmember=foo\n"));

        assertTrue(GuestFixture.until(() -> GuestFixture.view(main.getWindow().getDecorView(), "Expand") != null, 10_000L));
        GuestFixture.view(main.getWindow().getDecorView(), "Expand").performClick();
        assertTrue(shown(main, "skill.restore:foo"));
        tagged(main.getWindow().getDecorView(), "skill.restore:foo").performClick();
        assertTrue(GuestFixture.until(() -> new File(skills, "foo/SKILL.md").isFile(), 10_000L));
    }
}
