package com.talverex.app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talverex.app.R;
import com.talverex.app.core.GuestFixture;
import com.talverex.app.core.HarnessController;
import com.talverex.app.util.PreviewPageSession;
import com.talverex.app.util.WebUploadStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebPreviewActivityTest {
    private static final String AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
    private final Application app = RuntimeEnvironment.getApplication();
    /** A page address whose port nothing listens on, for the jobs that need no running guest. */
    private String url;
    private String base;

    @Before
    public void closedPort() throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            base = "http://127.0.0.1:" + free.getLocalPort() + "/";
        }
        url = base + "?token=t";
    }

    /** Pages this test opened; closed afterwards, so no later restore waits for them. */
    private final List<ActivityController<WebPreviewActivity>> opened = new ArrayList<>();

    @After
    public void stop() {
        for (ActivityController<WebPreviewActivity> page : opened) {
            page.get().finish();
            page.pause().stop().destroy();
        }
        WebFixture.stop(app);
    }

    private ActivityController<WebPreviewActivity> open() {
        return open(WebPreviewActivity.intent(app, url, null));
    }

    private ActivityController<WebPreviewActivity> open(Intent intent) {
        ActivityController<WebPreviewActivity> page = Robolectric.buildActivity(WebPreviewActivity.class, intent).setup();
        opened.add(page);
        return page;
    }

    private static WebView web(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(R.id.web_container)).getChildAt(0);
    }

    private static WebChromeClient chrome(Activity activity) {
        return shadowOf(web(activity)).getWebChromeClient();
    }

    @Test
    public void agentTaskOpensTheRuntimePageWhichSurvivesRecreation() throws Exception {
        PreviewPageSession.Identity ready = WebFixture.start(app);
        ActivityController<WebPreviewActivity> page =
                open(BrowserConversationRoute.conversation(app, ready.generation(), ready.instanceId(), "s1"));
        WebView web = web(page.get());
        assertEquals(ready.authUrl(), shadowOf(web).getLastLoadedUrl());
        page.recreate();
        assertSame(web, web(page.get()));
        assertEquals(1, BrowserPageKeeper.forApplication(app).attaches());
    }

    @Test
    public void staleRouteShowsAnInvalidAddress() {
        Activity page = open(WebPreviewActivity.intent(app, url, null)
                .putExtra(BrowserConversationRoute.GENERATION, 4L).putExtra(BrowserConversationRoute.INSTANCE, "gone")).get();
        assertEquals(0, ((ViewGroup) page.findViewById(R.id.web_container)).getChildCount());
        assertEquals("Invalid conversation address", ((TextView) page.findViewById(R.id.web_error_title)).getText().toString());
    }

    @Test
    public void refusedConnectionShowsTheCrashPanel() {
        Activity page = open().get();
        WebView web = web(page);
        shadowOf(web).getWebViewClient().onReceivedError(web, request(url), new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            @Override public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        });
        assertEquals(View.VISIBLE, page.findViewById(R.id.web_error_panel).getVisibility());
        assertEquals("The service is not responding", ((TextView) page.findViewById(R.id.web_error_title)).getText().toString());
        page.findViewById(R.id.web_error_copy).performClick();
        String copied = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.startsWith("kind=HUNG") && !copied.contains("token=t"));
    }

    @Test
    public void uploadHandsThePageCopiesOfThePicksAndRefusesAFailedOrOversizedFile() throws Exception {
        Activity page = open().get();
        Uri report = Uri.parse("content://docs/report.pdf"), notes = Uri.parse("content://docs/notes.txt");
        shadowOf(app.getContentResolver()).registerInputStream(report, new ByteArrayInputStream("%PDF".getBytes()));
        shadowOf(app.getContentResolver()).registerInputStream(notes, new ByteArrayInputStream("notes".getBytes()));
        Intent both = new Intent();
        both.setClipData(new ClipData("picked", new String[] {"*/*"}, new ClipData.Item(report)));
        both.getClipData().addItem(new ClipData.Item(notes));
        Uri[] copies = upload(page, both);
        assertEquals(2, copies.length);
        assertEquals("report.pdf", copies[0].getLastPathSegment());
        assertEquals("%PDF", GuestFixture.read(new File(copies[0].getPath())));
        assertEquals("notes", GuestFixture.read(new File(copies[1].getPath())));
        assertTrue(copies[1].getPath().startsWith(app.getCacheDir().getPath()));

        Uri broken = Uri.parse("content://docs/broken.bin");
        shadowOf(app.getContentResolver()).registerInputStream(broken, new InputStream() {
            @Override public int read() throws IOException { throw new IOException("UPLOAD_SOURCE_READ"); }
        });
        assertNull(upload(page, new Intent().setData(broken)));
        assertEquals("Upload refused: UPLOAD_SOURCE_READ", ShadowToast.getTextOfLatestToast());
        // The per-file limit the page copies under, on a small limit: nothing past it is written.
        ByteArrayOutputStream kept = new ByteArrayOutputStream();
        try {
            WebUploadStream.copy(new ByteArrayInputStream(new byte[11]), 0L, 100L, 10L,
                    (data, count) -> kept.write(data, 0, count), () -> {});
            fail();
        } catch (WebUploadStream.LimitExceededException refused) {
            assertTrue(refused.fileLimit());
            assertEquals(0, kept.size());
        }
    }

    /** Asks for files as the page does, picks what {@code result} holds and waits for the page's answer. */
    private Uri[] upload(Activity page, Intent result) throws InterruptedException {
        Uri[][] answer = new Uri[1][];
        boolean[] answered = new boolean[1];
        assertTrue(chrome(page).onShowFileChooser(web(page), uris -> {
            answer[0] = uris;
            answered[0] = true;
        }, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[] {".pdf,application/pdf", "text/plain"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        }));
        Intent picker = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(page).receiveResult(picker, Activity.RESULT_OK, result);
        assertTrue(GuestFixture.until(() -> answered[0], 20_000L));
        return answer[0];
    }

    @Test
    public void outsideLinksOpenOnlyAsTheirSchemeAllows() {
        Activity page = open().get();
        WebView web = web(page);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, request("javascript:alert(1)")));
        assertNull(shadowOf(page).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web, request("mailto:team@example.com")));
        assertNull("a mail link asks first", shadowOf(page).getNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GuestFixture.idle(0L);
        assertEquals("mailto:team@example.com", shadowOf(page).getNextStartedActivity().getDataString());
    }

    @Test
    public void stoppingTheWebFromTheLaunchTabClosesTheOpenPageToTheMainScreen() throws Exception {
        WebFixture.start(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.homeIntent(app).putExtra("open_launch", true)).setup().get();
        main.findViewById(R.id.launch_open).performClick();
        Activity page = open(shadowOf(main).getNextStartedActivity()).get();
        WebFixture.loaded(web(page));
        main.findViewById(R.id.launch_stop).performClick();
        assertTrue(GuestFixture.until(page::isFinishing, 20_000L));
        assertEquals(View.GONE, page.findViewById(R.id.web_error_panel).getVisibility());
        Intent home = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("open_launch", false));
    }

    @Test
    public void grantedMicrophoneReachesOnlyTheServicePage() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity page = open().get();
        assertArrayEquals(new String[] {AUDIO}, decide(page, base, AUDIO));
        assertArrayEquals(new String[0], decide(page, "http://127.0.0.1:1/", AUDIO));
        assertArrayEquals(new String[0], decide(page, base, AUDIO, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
    }

    @Test
    public void microphoneAsksForTheAndroidPermissionFirst() {
        Activity page = open().get();
        String[][] decision = new String[1][];
        chrome(page).onPermissionRequest(permission(base, decision, AUDIO));
        assertNull(decision[0]);
        ShadowActivity.PermissionsRequest ask = shadowOf(page).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, ask.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        page.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(new String[] {AUDIO}, decision[0]);
    }

    @Test
    public void leavingALoadedPageEntersPictureInPicture() {
        ActivityController<WebPreviewActivity> page = open();
        page.userLeaving();
        assertFalse("an unloaded page stays full screen", page.get().isInPictureInPictureMode());
        WebFixture.loaded(web(page.get()));
        page.userLeaving();
        assertTrue(page.get().isInPictureInPictureMode());
    }

    @Test
    public void pageFileActionQueuesTheArtifactAndOpensTheSaveScreen() throws Exception {
        PreviewPageSession.Identity ready = WebFixture.start(app);
        url = ready.authUrl();
        File artifacts = new File(HarnessController.get(app).proot().getRootfsDir(), "root/.dsh/artifacts");
        artifacts.mkdirs();
        GuestFixture.write(new File(artifacts, "report.txt"), "quarterly numbers\n");
        Activity page = open().get();
        WebView web = web(page);
        WebFixture.loaded(web);
        HttpURLConnection list = (HttpURLConnection) new URL(url.substring(0, url.indexOf('?')) + "api/dsha/files/list").openConnection();
        list.setRequestProperty("Cookie", WebFixture.cookie(ready.authUrl()));
        JSONObject artifact = new JSONArray(new String(list.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject(0);
        assertEquals(18, artifact.getLong("bytes"));

        JSONObject result = new JSONObject(((WebFileActions) shadowOf(web).getJavascriptInterface(WebFileActions.BRIDGE))
                .request(new JSONObject().put("action", "saveas").put("artifact", artifact).toString()));
        assertTrue(result.toString(), result.getBoolean("ok"));
        GuestFixture.idle(100L);
        Intent save = shadowOf(page).getNextStartedActivity();
        assertEquals(FileTransfersActivity.class.getName(), save.getComponent().getClassName());
        assertEquals(result.getString("task"), save.getStringExtra("transfer_explicit_task"));
        String owner = save.getStringExtra("transfer_explicit_document");
        assertTrue(WebFileActions.destinationCurrent(owner));
        WebFixture.loaded(web);
        assertFalse("a new document no longer owns the request", WebFileActions.destinationCurrent(owner));
    }

    private String[] decide(Activity page, String origin, String... resources) {
        String[][] decision = new String[1][];
        chrome(page).onPermissionRequest(permission(origin, decision, resources));
        return decision[0];
    }

    private static PermissionRequest permission(String origin, String[][] decision, String... resources) {
        return new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return resources; }
            @Override public void grant(String[] granted) { decision[0] = granted; }
            @Override public void deny() { decision[0] = new String[0]; }
        };
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
