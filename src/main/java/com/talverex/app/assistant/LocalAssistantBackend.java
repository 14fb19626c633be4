/*
 * Connects the assistant to a page server on the loopback address, tied to the one ready page
 * identity taken at construction. The constructor records that page, its generation and auth URL,
 * and the current screen connection. Each later operation first checks that the harness still
 * reports an equal ready identity, so any change makes it fail. call posts a method/args JSON
 * envelope with a cookie it exchanges lazily, caps and parses the reply, and maps failures to
 * coded IOExceptions. returnConversation opens the browser conversation for the same generation
 * and page instance.
 */
package com.talverex.app.assistant;

import android.content.Context;

import com.talverex.app.HttpShellService;
import com.talverex.app.control.ControlTaskAuthority;
import com.talverex.app.core.DiagnosticLog;
import com.talverex.app.core.HarnessController;
import com.talverex.app.ui.BrowserConversationRoute;
import com.talverex.app.util.PreviewPageSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class LocalAssistantBackend implements AssistantBackend {
    private final Context context;
    private final HarnessController harness;
    private final PreviewPageSession.Identity page;
    public final long generation;
    private final String authUrl;
    private final String controlConnection;
    /**
     * Cached auth cookie, fetched on first use and cleared after a 401 or 403 so the next call
     * exchanges a new one.
     */
    private String cookie;

    public LocalAssistantBackend(Context context) throws IOException {
        this.context = context.getApplicationContext();
        this.harness = HarnessController.get(context);
        page = harness.getReadyWebPageIdentity();
        // A null identity means no page is ready; the harness state flags are logged before
        // construction fails.
        if (page == null) {
            DiagnosticLog.record(context, "ASSISTANT_CONNECT", "LOCAL_NOT_READY generation="
                + harness.getWebGeneration() + " starting=" + harness.isStarting()
                + " restoring=" + harness.isRestoringWebSession()
                + " unresolved=" + harness.hasUnresolvedWebSession());
            throw new IOException("LOCAL_DSH_NOT_READY");
        }
        generation = page.generation();
        authUrl = page.authUrl();
        String current = HttpShellService.currentScreenConnection(context);
        // Normalized to the empty string, which ownsControlBinding treats as never matching.
        controlConnection = current == null ? "" : current;
    }

    @Override public boolean current() { return page.equals(harness.getReadyWebPageIdentity()); }
    @Override public boolean ownsControlBinding(ControlTaskAuthority.Binding binding) {
        // True only for a LOCAL_DSH binding whose connection equals the non-empty one captured at
        // construction, while the page is still current.
        return binding != null && binding.owner() == ControlTaskAuthority.Owner.LOCAL_DSH
            && !controlConnection.isEmpty() && controlConnection.equals(binding.connection())
            && current();
    }

    @Override public JSONObject call(String method, JSONObject args) throws IOException {
        if (!current()) throw new IOException("LOCAL_DSH_GENERATION_CHANGED");
        HttpURLConnection connection = null;
        try {
            URI page = URI.create(authUrl);
            if (!"http".equals(page.getScheme()) || !"127.0.0.1".equals(page.getHost()))
                throw new IOException("LOCAL_DSH_ORIGIN_INVALID");
            if (cookie == null || cookie.isBlank()) cookie = harness.exchangeDshAuthCookie();
            // current() is checked again after the exchange because the page may have changed
            // while the cookie was fetched.
            if (cookie == null || cookie.isBlank() || !current()) throw new IOException("LOCAL_DSH_AUTH_UNAVAILABLE");
            // Only the port is taken from the auth URL; its path and query are dropped in favour
            // of the fixed endpoint.
            URI endpoint = new URI("http", null, "127.0.0.1", page.getPort(),
                "/api/dsha-assistant", null, null);
            connection = (HttpURLConnection) endpoint.toURL().openConnection();
            // A redirect is therefore returned as its own status and fails below as a non-200
            // reply.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(12000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Cookie", cookie);
            byte[] body = new JSONObject().put("method", method).put("args", args).toString()
                .getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) { out.write(body); }
            int status = connection.getResponseCode();
            if (status != 200) {
                DiagnosticLog.record(context, "ASSISTANT_CONNECT",
                    "LOCAL_HTTP status=" + status + " generation=" + generation);
            }
            if (status == 404) throw new IOException("LOCAL_ASSISTANT_API_UNAVAILABLE");
            if (status == 401 || status == 403) {
                cookie = null;
                throw new IOException("LOCAL_DSH_AUTH_UNAVAILABLE");
            }
            // Non-200 bodies come from the error stream so a server-supplied code can be reported.
            try (InputStream in = status == 200 ? connection.getInputStream() : connection.getErrorStream()) {
                if (in == null) throw new IOException("LOCAL_DSH_EMPTY_RESPONSE");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1;) {
                    // The cap is 524288 bytes and is checked before writing; for example 520000
                    // bytes read plus a full 8192-byte chunk throws.
                    if (bytes.size() + read > 512 * 1024) throw new IOException("LOCAL_DSH_RESPONSE_TOO_LARGE");
                    bytes.write(buffer, 0, read);
                }
                // A reply that arrives after the page changed is discarded.
                if (!current()) throw new IOException("LOCAL_DSH_GENERATION_CHANGED");
                JSONObject response = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                // A rejected flag takes precedence over both the status and the ok flag.
                if (response.optBoolean("rejected")) throw new AssistantBackend.Rejected(response.optString("code"));
                if (status != 200 || !response.optBoolean("ok")) {
                    throw new IOException(response.optString("code", "LOCAL_DSH_REQUEST_FAILED"));
                }
                // A missing value object raises a JSONException, which is reported as a protocol
                // error.
                return response.getJSONObject("value");
            }
        } catch (IOException error) {
            throw error;
        } catch (Exception error) {
            // Non-IO failures, such as bad URI syntax or malformed JSON, become
            // LOCAL_DSH_PROTOCOL_ERROR with the cause kept.
            throw new IOException("LOCAL_DSH_PROTOCOL_ERROR", error);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override public void returnConversation(AssistantBinding binding)
            throws IOException {
        // The binding must carry this backend's generation as well as the page being current.
        if (!current() || binding.generation() != generation) {
            throw new IOException("LOCAL_DSH_GENERATION_CHANGED");
        }
        context.startActivity(BrowserConversationRoute.conversation(
            context, generation, page.instanceId(), binding.sessionId()));
    }
}
