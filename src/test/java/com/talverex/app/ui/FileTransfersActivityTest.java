package com.talverex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import com.talverex.app.R;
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

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FileTransfersActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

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
        shadowOf(app).getNextStartedService();
        Notification shown = shadowOf(service("com.talverex.app.FILE_PAUSE", report).get()).getLastForegroundNotification();
        assertNotNull(shown);
        assertTrue(GuestFixture.until(() -> status(report) == DownloadTask.Status.PAUSED, 5_000L));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, MainActivity.homeIntent(app)).setup().get();
        main.findViewById(R.id.btn_more).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.quick_action_downloads).performClick();
        Activity downloads = Robolectric.buildActivity(FileTransfersActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        View root = downloads.getWindow().getDecorView();
        assertTrue(GuestFixture.until(() -> GuestFixture.texts(root).contains("1 records"), 5_000L));
        ArrayList<View> resume = new ArrayList<>();
        root.findViewsWithText(resume, "Resume: report.txt", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        resume.get(0).performClick();
        ServiceController<DownloadService> running = service(null, null);
        assertTrue(GuestFixture.until(() -> status(report) == DownloadTask.Status.COMPLETE, 20_000L));
        assertEquals("Download/DSHA/", MediaFixture.ROWS.get(1L).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("quarterly numbers\n", GuestFixture.read(MediaFixture.file(1L)));
        assertTrue(GuestFixture.until(() -> !new File(artifacts, "report.txt").exists(), 5_000L));
        assertEquals("report.txt", shadowOf(running.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        String draft = engine.enqueue(TransferArtifact.fromJson(offered(page, "draft.md")), "downloads");
        shadowOf(app).getNextStartedService();
        service("com.talverex.app.FILE_CANCEL", draft);
        assertTrue(GuestFixture.until(() -> status(draft) == DownloadTask.Status.CANCELLED
                && GuestFixture.texts(root).contains("2 records"), 5_000L));
    }
}
