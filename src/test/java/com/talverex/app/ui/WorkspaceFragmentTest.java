package com.talverex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import com.talverex.app.R;
import com.talverex.app.core.ConfigStore;
import com.talverex.app.core.GuestFixture;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class WorkspaceFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File root = new File(app.getFilesDir(), "linux/ubuntu/root");

    private Activity workspace() {
        // The default view-model factory keeps the first test's Application in a static field.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        GuestFixture.welcome(app);
        Activity main = Robolectric.buildActivity(MainActivity.class, MainActivity.homeIntent(app)).setup().get();
        main.findViewById(R.id.nav_settings).performClick();
        ArrayList<View> rows = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(rows, "Workspace and skills", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        rows.get(0).performClick();
        GuestFixture.idle(500L);
        return main;
    }

    private Set<String> archived(long row) throws Exception {
        assertEquals("Download/DSHA/", MediaFixture.ROWS.get(row).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(0, (int) MediaFixture.ROWS.get(row).getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        Set<String> names = new HashSet<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(MediaFixture.file(row)))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) names.add(e.getName());
        }
        return names;
    }

    /** From default settings (no project folder), then once a project folder is set. */
    @Test
    public void oneClickBackupWritesAVerifiedArchiveToDownload() throws Exception {
        GuestFixture.write(new File(root, ".dsh/sessions/s1.json"), "{\"title\":\"hello\"}");
        GuestFixture.write(new File(root, "proj/main.py"), "print(1)\n");
        MediaFixture.install();
        Activity main = workspace();
        TextView status = main.findViewById(R.id.workspace_backup_status);
        for (int row = 1; row <= 2; row++) {
            main.findViewById(R.id.workspace_backup).performClick();
            int rows = row;
            assertTrue(status.getText().toString(), GuestFixture.until(() -> MediaFixture.ROWS.size() == rows
                    && status.getText().toString().contains("Download/DSHA/dsha-backup-"), 20_000L));
            assertTrue(status.getText().toString(), status.getText().toString().startsWith("Backup complete; the destination was read back and verified."));
            app.getSharedPreferences(ConfigStore.PREFS, Context.MODE_PRIVATE).edit().putString("workdir", "proj").commit();
        }
        Set<String> first = archived(1L), second = archived(2L);
        assertTrue(first.toString(), first.containsAll(Set.of("settings.json", "dsh/sessions/s1.json")));
        assertTrue(first.toString(), first.stream().noneMatch(name -> name.startsWith("projects/")));
        assertTrue(second.toString(), second.containsAll(Set.of("settings.json", "dsh/sessions/s1.json", "projects/root/proj/main.py")));
    }

    @Test
    public void configurationResetKeepsTheOriginalAside() throws Exception {
        GuestFixture.write(new File(root, ".dsh/config.json"), "{\"model\":\"old\"}");
        app.getSharedPreferences(ConfigStore.PREFS, Context.MODE_PRIVATE).edit()
                .putString("workdir", "proj").putString("api_key", "sk-test").commit();
        Activity main = workspace();
        main.findViewById(R.id.workspace_reset).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView status = main.findViewById(R.id.workspace_status);
        assertTrue(GuestFixture.until(() -> status.getText().toString().startsWith("Configuration reset;"), 10_000L));
        String saved = status.getText().toString().split("\n")[1];
        assertTrue(saved, saved.startsWith("/root/.dsh/config-reset/"));
        assertEquals("{\"model\":\"old\"}", GuestFixture.read(new File(root.getParentFile(), saved + "/config.json")));
        JSONObject fresh = new JSONObject(GuestFixture.read(new File(root, ".dsh/config.json")));
        assertEquals("proj", fresh.getString("workdir"));
        assertEquals("sk-test", fresh.getJSONObject("env").getString("DEEPSEEK_API_KEY"));
    }
}
