package com.talverex.app.ui;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.talverex.app.R;
import com.talverex.app.core.ConfigStore;
import com.talverex.app.core.HarnessController;
import com.talverex.app.util.BrowserUploadRequestState;
import com.talverex.app.util.DeepSeekOAuthNavigation;
import com.talverex.app.util.DshAuthUrl;
import com.talverex.app.util.ExternalOpenPolicy;
import com.talverex.app.util.PreviewPageSession;
import com.talverex.app.util.UiText;
import com.talverex.app.util.WebCrashReport;
import com.talverex.app.util.WebPreviewPolicy;
import com.talverex.app.util.WebTransferPolicy;
import com.talverex.app.util.WebUploadDiskBudget;
import com.talverex.app.util.WebUploadSourceRetry;
import com.talverex.app.util.WebUploadStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Shows the runtime's conversation page full screen, keeping the page across recreation. */
public final class WebPreviewActivity extends PictureInPictureActivity {

    /** The page resources that outlive one activity instance; BrowserPageKeeper holds them. */
    static final class Retained {
        View view;
        BrowserPageKeeper keeper;
        WeakReference<WebPreviewActivity> owner = new WeakReference<>(null);
        boolean ready;
        /** The address last loaded, so a route with the same address keeps the page. */
        String url;
        final PreviewPageSession pageSession = new PreviewPageSession();

        void dispose() {
            if (view instanceof WebView web) {
                web.stopLoading();
                web.destroy();
            }
            view = null;
            ready = false;
            WebFileActions.pageStarted(false);
        }
    }

    private static final ExecutorService UPLOADS = Executors.newSingleThreadExecutor();
    /** One for the app, so two uploads cannot both pass the check against the same free space. */
    private static final WebUploadDiskBudget UPLOAD_SPACE = new WebUploadDiskBudget();

    private BrowserPageKeeper keeper;
    private Retained page;
    private WebCrashPanel panel;
    private Runnable stopPreview;
    private BrowserMicrophone microphone;
    private WebViewMicrophone webMicrophone;
    private ValueCallback<Uri[]> upload;
    private final BrowserUploadRequestState<View, File> uploads = new BrowserUploadRequestState<>();
    private final ActivityResultLauncher<Intent> uploadPicker = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                ValueCallback<Uri[]> callback = upload;
                upload = null;
                if (callback != null) copy(callback, uris(result.getResultCode(), result.getData()));
            });
    /** The controller's listeners run on any thread. */
    private final Runnable webRunChanged = () -> runOnUiThread(this::serviceChanged);

    public static Intent intent(Context context, String url, String cookie) {
        return BrowserConversationRoute.conversation(context, url, cookie);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (BrowserTasks.forwardToLiveBrowser(this)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_web_preview);
        WebFullscreenUi.install(this);
        stopPreview = BrowserOriginRestore.registerPreview(this);
        BrowserConversationRoute.register(this);
        keeper = BrowserPageKeeper.forApplication(this);
        microphone = new BrowserMicrophone(this);
        panel = new WebCrashPanel(findViewById(R.id.web_error_panel),
                findViewById(R.id.web_error_title), findViewById(R.id.web_error_detail),
                this::findViewById, this::onCrashAction);
        findViewById(R.id.web_retry).setOnClickListener(v -> onCrashAction(panel.primaryAction()));
        row(R.id.web_error_browser, WebCrashReport.Action.BROWSER);
        row(R.id.web_error_logs, WebCrashReport.Action.LOGS);
        row(R.id.web_error_recovery, WebCrashReport.Action.RECOVERY);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                BrowserTasks.openMain(WebPreviewActivity.this);
            }
        });
        page = keeper.acquire(this);
        if (page.view == null) {
            open();
        } else {
            attach();
        }
    }

    private void row(int id, WebCrashReport.Action action) {
        View row = findViewById(id);
        TextView label = row instanceof ViewGroup group ? (TextView) group.getChildAt(0) : (TextView) row;
        label.setText(WebCrashPanel.actionLabel(action));
        row.setOnClickListener(v -> onCrashAction(action));
    }

    /** Creates the page for the intent's address, or shows why it cannot. */
    private void open() {
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        PreviewPageSession.Identity identity =
                HarnessController.get(this).getReadyWebPageIdentity();
        if (WebPreviewPolicy.loopbackBaseUrl(url) == null
                || !BrowserConversationRoute.current(intent, identity)) {
            showCrash(WebCrashReport.Kind.INVALID_ADDRESS, null, url, "route");
            return;
        }
        WebView web;
        try {
            web = new WebView(new MutableContextWrapper(this));
            WebSettings settings = web.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setMediaPlaybackRequiresUserGesture(false);
            web.addJavascriptInterface(new WebFileActions(page), WebFileActions.BRIDGE);
        } catch (RuntimeException | LinkageError error) {
            keeper.retireFrom(this, BrowserPageKeeper.REASON_INIT_FAILED);
            page = null;
            showCrash(WebCrashReport.Kind.WEBVIEW_INIT, null, url, error.toString());
            return;
        }
        page.view = web;
        cookie(url, intent.getStringExtra("cookie"));
        attach();
        load(url, identity);
    }

    /** Puts the kept page into this activity's window and points its callbacks here. */
    private void attach() {
        WebView web = (WebView) page.view;
        ((MutableContextWrapper) web.getContext()).setBaseContext(this);
        web.setWebViewClient(new PageClient());
        web.setWebChromeClient(new PageChrome());
        webMicrophone = new WebViewMicrophone(microphone, web, this::base,
                () -> page != null && keeper.owns(this) && !isFinishing());
        ((ViewGroup) findViewById(R.id.web_container)).addView(web, 0,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        findViewById(R.id.web_progress).setVisibility(page.ready ? View.GONE : View.VISIBLE);
    }

    private void load(String url, PreviewPageSession.Identity identity) {
        if (identity != null) page.pageSession.bind(identity);
        page.url = url;
        page.ready = false;
        // The page's origin may keep drafts on this port; a later port can restore them.
        new ConfigStore(this).addWebOriginPort(Uri.parse(url).getPort());
        panel.root.setVisibility(View.GONE);
        findViewById(R.id.web_progress).setVisibility(View.VISIBLE);
        ((WebView) page.view).loadUrl(url);
    }

    private static void cookie(String url, String cookie) {
        if (cookie == null || cookie.isEmpty()) return;
        CookieManager manager = CookieManager.getInstance();
        for (String pair : cookie.split(";")) {
            if (!pair.isBlank()) manager.setCookie(url, pair.trim());
        }
    }

    private String base() {
        return page == null ? null : WebPreviewPolicy.loopbackBaseUrl(page.url);
    }

    private void showCrash(WebCrashReport.Kind kind, WebCrashReport.Facts facts, String url,
            String technical) {
        findViewById(R.id.web_progress).setVisibility(View.GONE);
        panel.show(kind, null, null, facts,
                "kind=" + kind + " url=" + (url == null ? "" : DshAuthUrl.redact(url))
                        + " detail=" + technical,
                WebPreviewPolicy.loopbackBaseUrl(url) != null);
    }

    void onCrashAction(WebCrashReport.Action action) {
        if (action == null || action == WebCrashReport.Action.HOME) {
            BrowserTasks.openMain(this);
            return;
        }
        switch (action) {
            case RELOAD -> reload();
            case RECHECK -> HarnessController.get(this)
                    .requestWebSessionRecheck(() -> runOnUiThread(this::reload));
            case BROWSER -> external(page != null ? page.url : getIntent().getStringExtra("url"));
            case STORE -> {
                PackageInfo engine = WebView.getCurrentWebViewPackage();
                external("market://details?id="
                        + (engine != null ? engine.packageName : "com.google.android.webview"));
            }
            case LOGS -> startActivity(DiagnosticActivity.downloadLogs(this));
            case RECOVERY -> startActivity(new Intent(this, RecoveryActivity.class));
            default -> { }
        }
    }

    private void reload() {
        if (isFinishing() || isDestroyed()) return;
        if (page == null || page.view == null) {
            page = keeper.acquire(this);
            open();
        } else {
            load(page.url, HarnessController.get(this).getReadyWebPageIdentity());
        }
    }

    private void external(String url) {
        if (url == null) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignored) {
            // Nothing on the device opens this address.
        }
    }

    /** Opens an address the page leaves the service for, as its scheme allows. */
    private void leave(String url) {
        switch (ExternalOpenPolicy.classify(url)) {
            case SAFE -> external(url);
            case CONFIRM -> new DshaDialogBuilder(this)
                    .setTitle(UiText.choose("打开其他应用？", "Open another app?"))
                    .setMessage(url)
                    .setPositiveButton(UiText.choose("打开", "Open"), (dialog, which) -> external(url))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            case FORBIDDEN -> { }
        }
    }

    /**
     * Copies the picked files into a cache folder of this request and hands the page the copies;
     * a request that is replaced, cancelled or outlived by its page gets nothing.
     */
    private void copy(ValueCallback<Uri[]> callback, Uri[] picked) {
        View browser = page == null ? null : page.view;
        if (picked == null || browser == null) {
            callback.onReceiveValue(null);
            return;
        }
        File cache = new File(getCacheDir(), "web-uploads/" + UUID.randomUUID());
        BrowserUploadRequestState.Ticket<View, File> ticket = uploads.begin(browser, cache);
        WebUploadSourceRetry.Check check = () -> {
            if (!uploads.owns(ticket, browser, cache)) throw new IOException("UPLOAD_CANCELLED");
        };
        ContentResolver resolver = getContentResolver();
        UPLOADS.execute(() -> {
            Uri[] copies = new Uri[picked.length];
            String failure = null;
            try {
                long total = 0L;
                for (int i = 0; i < picked.length; i++) {
                    Uri source = picked[i];
                    File copy = new File(new File(cache, Integer.toString(i)), name(resolver, source));
                    if (!copy.getParentFile().mkdirs()) throw new IOException("UPLOAD_CACHE");
                    try (InputStream in = WebUploadSourceRetry.open(() -> resolver.openInputStream(source),
                                    check, WebPreviewActivity::pause);
                            OutputStream out = new FileOutputStream(copy)) {
                        total = WebUploadStream.copy(in, total, WebTransferPolicy.UPLOAD_BATCH_BYTES,
                                WebTransferPolicy.UPLOAD_FILE_BYTES, (data, count) -> UPLOAD_SPACE.write(
                                        count, cache::getUsableSpace, () -> out.write(data, 0, count)),
                                check);
                    }
                    copies[i] = Uri.fromFile(copy);
                }
            } catch (IOException | RuntimeException error) {
                failure = String.valueOf(error.getMessage());
                delete(cache);
            }
            String refused = failure;
            runOnUiThread(() -> {
                boolean current = uploads.owns(ticket, page == null ? null : page.view, cache);
                uploads.finish(ticket);
                callback.onReceiveValue(current && refused == null ? copies : null);
                if (current && refused != null) {
                    Toast.makeText(this, UiText.choose("上传未完成：", "Upload refused: ") + refused,
                            Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    private static void pause(long millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interrupted) {
            throw new InterruptedIOException("UPLOAD_CANCELLED");
        }
    }

    /** The picked file's own name, without any folder. */
    private static String name(ContentResolver resolver, Uri uri) {
        try (Cursor row = resolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (row != null && row.moveToFirst() && row.getString(0) != null) {
                return new File(row.getString(0)).getName();
            }
        } catch (RuntimeException unreadable) {
            // The address's last segment names it instead.
        }
        String last = uri.getLastPathSegment();
        return last == null || last.isEmpty() ? "upload" : new File(last).getName();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    /**
     * The Web run this page was loaded for ended: the user's own Stop closes the page to the main
     * screen; a run that ended by itself closes it into the ended panel.
     */
    private void serviceChanged() {
        PreviewPageSession.Identity identity = page == null ? null : page.pageSession.identity();
        HarnessController controller = HarnessController.get(this);
        if (identity == null || isFinishing() || !controller.isWebSessionExited(identity)) return;
        if (controller.isUserStopped()) {
            BrowserTasks.openMain(this);
            BrowserTasks.finishEmptyHost(this);
            return;
        }
        WebCrashReport.Kind kind = WebCrashReport.ended(controller.getReadyWebPageIdentity() != null,
                false, false, controller.isStarting());
        if (kind == null) return;
        String url = page.url;
        keeper.retireFrom(this, BrowserPageKeeper.REASON_WEB_SESSION);
        page = null;
        BrowserTasks.browserUnavailable(this);
        showCrash(kind, null, url, "service-ended");
    }

    static Uri[] uris(int resultCode, Intent data) {
        if (resultCode != RESULT_OK || data == null) return null;
        ClipData clip = data.getClipData();
        if (clip != null) {
            Uri[] picked = new Uri[clip.getItemCount()];
            for (int i = 0; i < picked.length; i++) picked[i] = clip.getItemAt(i).getUri();
            return picked;
        }
        return data.getData() == null ? null : new Uri[] {data.getData()};
    }

    @Override
    boolean pictureInPictureContentReady() {
        return page != null && page.view != null && page.ready && keeper.owns(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        presentation.show();
        if (page == null || page.view == null) {
            if (page == null) page = keeper.acquire(this);
            open();
            return;
        }
        String url = intent.getStringExtra("url");
        PreviewPageSession.Identity identity =
                HarnessController.get(this).getReadyWebPageIdentity();
        // A stale route keeps the page on screen; a new address of a current route replaces it.
        if (url != null && !url.equals(page.url) && WebPreviewPolicy.loopbackBaseUrl(url) != null
                && BrowserConversationRoute.current(intent, identity)) {
            cookie(url, intent.getStringExtra("cookie"));
            load(url, identity);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (keeper == null) return;
        HarnessController.get(this).addReadyWebPageListener(webRunChanged);
        serviceChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BrowserTasks.browserResumed(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        HarnessController.get(this).removeReadyWebPageListener(webRunChanged);
        BrowserTasks.rememberBackground(this);
    }

    @Override
    protected void onDestroy() {
        if (keeper != null) {
            stopPreview.run();
            BrowserConversationRoute.unregister(this);
            if (webMicrophone != null) webMicrophone.cancel();
            else microphone.cancel();
            if (upload != null) upload.onReceiveValue(null);
            upload = null;
            uploads.close();
            long generation = BrowserPageKeeper.generationOf(page);
            boolean changing = isChangingConfigurations();
            String trigger;
            if (isFinishing() && !changing) {
                trigger = BrowserPageKeeper.REASON_FINISH;
                keeper.retireFrom(this, trigger);
            } else {
                trigger = changing ? BrowserPageKeeper.REASON_CONFIG : BrowserPageKeeper.REASON_SYSTEM;
                if (keeper.detach(this, trigger)) {
                    // The kept page must not hold this window or activity while it waits.
                    ((ViewGroup) findViewById(R.id.web_container)).removeView(page.view);
                    ((MutableContextWrapper) page.view.getContext())
                            .setBaseContext(getApplicationContext());
                }
            }
            WebPageDiagnostics.pageDestroy(this, trigger, changing, isFinishing(), generation);
        }
        super.onDestroy();
    }

    private final class PageClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            WebFileActions.pageStarted(WebPreviewPolicy.sameService(base(), url));
            findViewById(R.id.web_progress).setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (page != null && page.view == view) page.ready = true;
            findViewById(R.id.web_progress).setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String target = request.getUrl().toString();
            String base = base();
            if (WebPreviewPolicy.sameService(base, target) || DeepSeekOAuthNavigation.allowed(
                    base, WebPreviewPolicy.loopbackBaseUrl(view.getUrl()), target)) {
                return false;
            }
            leave(target);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                WebResourceError error) {
            if (!request.isForMainFrame()) return;
            WebCrashReport.Facts facts = new WebCrashReport.Facts();
            facts.errorCode = error.getErrorCode();
            showCrash(WebCrashReport.network(facts.errorCode), facts, request.getUrl().toString(),
                    facts.errorCode + " " + error.getDescription());
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request,
                WebResourceResponse response) {
            if (!request.isForMainFrame()) return;
            WebCrashReport.Facts facts = new WebCrashReport.Facts();
            facts.httpStatus = response.getStatusCode();
            showCrash(WebCrashReport.http(facts.httpStatus), facts, request.getUrl().toString(),
                    "HTTP " + facts.httpStatus);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (page == null || page.view != view) return true;
            String url = page.url;
            keeper.retireFrom(WebPreviewActivity.this, BrowserPageKeeper.REASON_RENDERER);
            page = null;
            BrowserTasks.browserUnavailable(WebPreviewActivity.this);
            showCrash(detail.didCrash() ? WebCrashReport.Kind.RENDER_CRASH
                    : WebCrashReport.Kind.RENDER_RECLAIMED, null, url, "renderer");
            return true;
        }
    }

    private final class PageChrome extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            ((ProgressBar) findViewById(R.id.web_progress)).setProgress(progress);
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                FileChooserParams params) {
            if (upload != null) upload.onReceiveValue(null);
            uploads.invalidate();
            upload = callback;
            try {
                RecentsPrivacyGuard.launch(uploadPicker, WebUploadChooser.intent(
                        params.createIntent(),
                        params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE,
                        params.getAcceptTypes()));
            } catch (RuntimeException unavailable) {
                upload = null;
                callback.onReceiveValue(null);
            }
            return true;
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            if (webMicrophone != null) {
                webMicrophone.request(request);
            } else {
                request.deny();
            }
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            if (webMicrophone != null) webMicrophone.cancelled(request);
        }
    }
}
