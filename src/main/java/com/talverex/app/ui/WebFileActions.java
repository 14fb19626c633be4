package com.talverex.app.ui;

import android.webkit.JavascriptInterface;

import com.talverex.app.transfer.DownloadEngine;
import com.talverex.app.transfer.TransferArtifact;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The page's bridge for file actions: it queues the artifact with the download engine and, for
 * share and save-as, opens the transfer screen, which asks here whether the requesting document
 * is still the one on screen.
 */
public final class WebFileActions {
    static final String BRIDGE = "DSHAFiles";
    /** Destination request owner to the document that made it. */
    private static final Map<String, String> OWNERS = new HashMap<>();
    /** The trusted document now in the page, or null. */
    private static String document;
    private final WebPreviewActivity.Retained page;

    WebFileActions(WebPreviewActivity.Retained page) {
        this.page = page;
    }

    /** A new main-frame load; only a page of the service may make requests. */
    static synchronized void pageStarted(boolean trusted) {
        document = trusted ? UUID.randomUUID().toString() : null;
    }

    public static synchronized boolean destinationCurrent(String owner) {
        return owner != null && document != null && document.equals(OWNERS.get(owner));
    }

    public static synchronized void retireDestination(String owner) {
        if (owner != null) OWNERS.remove(owner);
    }

    /** {@code {"action":"downloads|gallery|saveas|share","artifact":{...}}} → result JSON. */
    @JavascriptInterface
    public String request(String json) {
        try {
            JSONObject value = new JSONObject(json);
            String action = value.getString("action");
            TransferArtifact artifact = TransferArtifact.fromJson(value.getJSONObject("artifact"));
            WebPreviewActivity host = page.owner.get();
            String requester;
            synchronized (WebFileActions.class) {
                requester = document;
            }
            if (host == null || requester == null) throw new IOException("FILE_PAGE_UNAVAILABLE");
            String task = DownloadEngine.get(host).enqueue(artifact, action);
            if (action.equals("share") || action.equals("saveas")) {
                String owner = UUID.randomUUID().toString();
                synchronized (WebFileActions.class) {
                    OWNERS.put(owner, requester);
                }
                host.runOnUiThread(() -> host.startActivity(
                        FileTransfersActivity.destinationIntent(host, task, action, owner)));
            }
            return new JSONObject().put("ok", true).put("task", task).toString();
        } catch (Exception failure) {
            String message = failure.getMessage();
            return "{\"ok\":false,\"error\":" + JSONObject.quote(
                    message != null && message.matches("[A-Z0-9_]+") ? message : "FILE_ACTION_FAILED")
                    + "}";
        }
    }
}
