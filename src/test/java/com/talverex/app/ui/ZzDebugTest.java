package com.talverex.app.ui;

import android.net.Uri;
import com.talverex.app.backup.BackupControl;
import com.talverex.app.backup.DocumentStreams;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ZzDebugTest {
    @Test public void read() throws Exception {
        SkillsFragmentTest.Picked.file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "SKILL.md");
        com.talverex.app.core.GuestFixture.write(SkillsFragmentTest.Picked.file, "---\nname: x\ndescription: y\n---\n");
        Robolectric.setupContentProvider(SkillsFragmentTest.Picked.class, "skills.test");
        Uri uri = Uri.parse("content://skills.test/SKILL.md");
        Thread t = new Thread(() -> {
            try {
                android.database.Cursor c = DocumentStreams.query(RuntimeEnvironment.getApplication().getContentResolver(), uri, new String[]{"_display_name", "_size"}, new BackupControl(null));
                System.out.println("DBG query " + c.moveToFirst() + " " + c.getString(0));
                System.out.println("DBG read " + new String(DocumentStreams.input(RuntimeEnvironment.getApplication().getContentResolver(), uri, new BackupControl(null)).readAllBytes()));
            } catch (Throwable e) { e.printStackTrace(System.out); }
        });
        t.start(); t.join(10000); System.out.println("DBG alive " + t.isAlive());
        if (t.isAlive()) for (StackTraceElement e : t.getStackTrace()) System.out.println("DBG  " + e);
    }
}
