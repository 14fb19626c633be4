package com.talverex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talverex.app.R;
import com.talverex.app.core.ConfigStore;
import com.talverex.app.core.GuestFixture;
import com.talverex.app.util.PreviewPageSession;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class BrowserOriginRestoreTest {
    /** Runs the restore page's script in node, as the browser would, with a localStorage. */
    private static final String PAGE = String.join("\n",
            "const [html, config, origin, seed] = process.argv.slice(1);",
            "const store = new Map(Object.entries(JSON.parse(seed)));",
            "globalThis.localStorage = { get length() { return store.size; }, key: (i) => [...store.keys()][i],",
            "  getItem: (k) => store.has(k) ? store.get(k) : null, setItem: (k, v) => store.set(k, String(v)) };",
            "const send = fetch;",
            "globalThis.fetch = (url, init) => send(url, { ...init, headers: { ...init.headers, Origin: origin } });",
            "let start; const status = {};",
            "globalThis.window = { addEventListener: (name, handler) => { start = handler; } };",
            "globalThis.document = { getElementById: () => status };",
            "eval(html.match(/<script>([\\s\\S]*)<\\/script>/)[1]);",
            "start({ detail: config }).then(() => console.log(JSON.stringify(",
            "  { status: status.textContent, store: Object.fromEntries(store) })));");
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        WebFixture.stop(app);
    }

    @Test
    public void draftsOfAPreviousPortReachTheCurrentPage() throws Exception {
        PreviewPageSession.Identity ready = WebFixture.start(app);
        String base = ready.authUrl().substring(0, ready.authUrl().indexOf('?'));
        int old;
        try (ServerSocket free = new ServerSocket(0)) {
            old = free.getLocalPort();
        }
        new ConfigStore(app).addWebOriginPort(old);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, MainActivity.homeIntent(app)).setup().get();
        main.findViewById(R.id.nav_settings).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.config_restore_port_drafts).performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("WebView · " + old, choice.getListView().getAdapter().getItem(0));
        shadowOf(choice.getListView()).performItemClick(0);
        Intent restore = shadowOf(main).getNextStartedActivity();
        BrowserOriginRestoreActivity activity = Robolectric.buildActivity(BrowserOriginRestoreActivity.class, restore).setup().get();
        ViewGroup container = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(GuestFixture.until(() -> container.getChildCount() == 2, 20_000L));
        WebView surface = (WebView) container.getChildAt(1);
        String source = "http://127.0.0.1:" + old;
        assertEquals(source + "/__dsha/browser-origin-restore", shadowOf(surface).getLastLoadedUrl());

        JSONObject captured = page(surface, get(source + "/__dsha/browser-origin-restore", null), source,
                "{\"dsh.conversation.a\":\"draft\",\"theme\":\"dark\"}");
        assertEquals("Read 1 items", captured.getString("status"));
        assertTrue(GuestFixture.until(() -> ready.authUrl().equals(shadowOf(surface).getLastLoadedUrl()), 5_000L));
        // The stand-in sends a browser's auth visit on to "/"; the surface then opens the restore page there.
        surface.loadUrl(base);
        WebFixture.loaded(surface);
        assertEquals(base + "__dsha/browser-origin-restore", shadowOf(surface).getLastLoadedUrl());
        JSONObject restored = page(surface, get(base + "__dsha/browser-origin-restore", WebFixture.cookie(ready.authUrl())),
                base.substring(0, base.length() - 1), "{}");
        assertEquals("draft", restored.getJSONObject("store").getString("dsh.conversation.a"));
        assertFalse(restored.getJSONObject("store").has("theme"));
        TextView status = (TextView) container.getChildAt(0);
        assertTrue(status.getText().toString(), GuestFixture.until(
                () -> status.getText().toString().startsWith("Restore result: 1 written, 0 conflicts, 0 unknown."), 5_000L));
    }

    @Test
    public void authPageFinishingBeforeItsRedirectLeavesTheConfigurationForTheRestorePage() {
        BrowserOriginRestoreWebView restore = new BrowserOriginRestoreWebView(app);
        WebView surface = (WebView) restore.view();
        restore.load("http://127.0.0.1:8080/?token=t", "{}");
        WebFixture.loaded(surface);
        surface.loadUrl("http://127.0.0.1:8080/");
        WebFixture.loaded(surface);
        assertNull(shadowOf(surface).getLastEvaluatedJavascript());
        WebFixture.loaded(surface);
        assertTrue(shadowOf(surface).getLastEvaluatedJavascript().contains("dsha-origin-restore-start"));
        restore.close();
    }

    /** Finishes the surface's load, then runs the page with the configuration it dispatched. */
    private static JSONObject page(WebView surface, String html, String origin, String seed) throws Exception {
        WebFixture.loaded(surface);
        String script = shadowOf(surface).getLastEvaluatedJavascript();
        String config = (String) new JSONTokener(script.substring(script.indexOf("{detail:") + 8,
                script.lastIndexOf("}));"))).nextValue();
        Process node = new ProcessBuilder("node", "-e", PAGE, html, config, origin, seed).redirectErrorStream(true).start();
        String out = new String(node.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(out, 0, node.waitFor());
        return new JSONObject(out.substring(out.lastIndexOf('\n') + 1));
    }

    private static String get(String url, String cookie) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
