package com.talverex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import com.talverex.app.R;
import com.talverex.app.backup.AndroidBackupFileSystem;
import com.talverex.app.backup.BackupFileSystem;
import com.talverex.app.core.GuestFixture;
import com.talverex.app.transfer.DownloadEngine;
import com.talverex.app.transfer.DownloadService;
import com.talverex.app.transfer.DownloadTask;
import com.talverex.app.transfer.TransferArtifact;
import com.talverex.app.util.PreviewPageSession;
import com.talverex.app.util.WebPreviewPolicy;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.LinkOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talverex.app.transfer", shadows = FileTransfersActivityTest.PartialFiles.class)
public class FileTransfersActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Stands in for the kernel calls TransferFiles.write walks the path with (O_PATH descriptors under
     * /proc/self/fd), which the test sandbox lacks: the same checks, then a no-follow channel.
     */
    @Implements(className = "com.talverex.app.transfer.TransferFiles", isInAndroidSdk = false)
    public static class PartialFiles {
        @Implementation
        protected static OutputStream write(File file, long offset) throws IOException {
            BackupFileSystem.Node node = new AndroidBackupFileSystem().stat(file);
            if (!node.type.equals("MISSING") && !node.type.equals("FILE")) throw new IOException("FILE_PARTIAL_UNSAFE");
            if (offset > 0 && (!node.type.equals("FILE") || node.size != offset)) throw new IOException("FILE_PARTIAL_CHANGED");
            FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS,
                    node.type.equals("MISSING") ? StandardOpenOption.CREATE_NEW : StandardOpenOption.WRITE);
            if (offset == 0) channel.truncate(0);
            channel.position(offset);
            return Channels.newOutputStream(channel);
        }
    }

    /** What the page offers: the guest's artifacts, by name. */
    private static JSONObject offered(PreviewPageSession.Identity page, String name) throws Exception {
        HttpURLConnection list = (HttpURLConnection) new URL(
                WebPreviewPolicy.loopbackBaseUrl(page.authUrl()) + "api/dsha/files/list").openConnection();
        list.setRequestProperty("Cookie", WebFixture.cookie(page.authUrl()));
        try (InputStream in = list.getInputStream()) {
            JSONArray all = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("name").equals(name)) return all.getJSONObject(i);
        }
        throw new AssertionError(name);
    }

    /** Runs the service the engine asked for, or sends it a notification action instead. */
    private ServiceController<DownloadService> service(String action, String task) {
        Intent next = shadowOf(app).getNextStartedService();
        Intent start = action == null ? next : new Intent(app, DownloadService.class).setAction(action).putExtra("taskId", task);
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
        return Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
    }

    private DownloadTask.Status status(String id) {
        for (DownloadTask t : DownloadEngine.get(app).state().getValue().tasks) if (t.id.equals(id)) return t.status;
        return null;
    }

    @Test
    public void guestDownloadPausesResumesCompletesAndCancels() throws Exception {
        PreviewPageSession.Identity page = WebFixture.start(app);
        File artifacts = new File(app.getFilesDir(), "linux/ubuntu/root/.dsh/artifacts");
        GuestFixture.write(new File(artifacts, "report.txt"), "quarterly numbers\n");
        GuestFixture.write(new File(artifacts, "draft.md"), "# draft\n");
        MediaFixture.install();
        DownloadEngine engine = DownloadEngine.get(app);
        while (shadowOf(app).getNextStartedService() != null) { }

        String report = engine.enqueue(TransferArtifact.fromJson(offered(page, "report.txt")), "downloads");
        assertNotNull(shadowOf(service("com.talverex.app.FILE_PAUSE", report).get()).getLastForegroundNotification());
        assertTrue(GuestFixture.until(() -> status(report) == DownloadTask.Status.PAUSED, 20_000L));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, MainActivity.homeIntent(app)).setup().get();
        main.findViewById(R.id.btn_more).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.quick_action_downloads).performClick();
        Activity downloads = Robolectric.buildActivity(FileTransfersActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        View root = downloads.getWindow().getDecorView();
        assertTrue(GuestFixture.until(() -> GuestFixture.texts(root).contains("1 records"), 20_000L));
        ArrayList<View> resume = new ArrayList<>();
        root.findViewsWithText(resume, "Resume: report.txt", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        resume.get(0).performClick();
        service(null, null);
        assertTrue(GuestFixture.until(() -> status(report) == DownloadTask.Status.COMPLETE, 20_000L));
        assertEquals("Download/DSHA/", MediaFixture.ROWS.get(1L).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("quarterly numbers\n", GuestFixture.read(MediaFixture.file(1L)));
        assertTrue(GuestFixture.until(() -> !new File(artifacts, "report.txt").exists(), 20_000L));
        Notification done = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(9062);
        assertEquals(FileTransfersActivity.class.getName(),
                shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());

        String draft = engine.enqueue(TransferArtifact.fromJson(offered(page, "draft.md")), "downloads");
        service("com.talverex.app.FILE_CANCEL", draft);
        assertTrue(GuestFixture.until(() -> status(draft) == DownloadTask.Status.CANCELLED
                && GuestFixture.texts(root).contains("2 records"), 20_000L));
    }

    @Test
    public void rejectedLocalImportLeavesNoTaskDirectory() throws Exception {
        File source = new File(app.getCacheDir(), "web-downloads/notes.txt");
        GuestFixture.write(source, "notes\n");
        DownloadEngine engine = DownloadEngine.get(app);
        File transfers = new File(app.getFilesDir(), "transfers");
        String[] before = transfers.list();
        IOException rejected = assertThrows(IOException.class,
                () -> engine.enqueueLocal(source, "notes.txt", "text/plain", "elsewhere"));
        assertEquals("FILE_DESTINATION_INVALID", rejected.getMessage());
        assertEquals(before.length, transfers.list().length);
    }
}
