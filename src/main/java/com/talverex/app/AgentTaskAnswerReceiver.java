package com.talverex.app;

import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.talverex.app.util.UiText;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AgentTaskAnswerReceiver extends BroadcastReceiver {
    private static final String TAG = "DSHA";
    private static final int TIMEOUT_MS = 4000;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A toggle only updates the stored selection and submits nothing.
        if ("dsha-task-toggle".equals(intent.getAction())) {
            String action = intent.getStringExtra("rowAction");
            String label = intent.getStringExtra("label");
            if (action != null && label != null) AgentTaskNotifications.toggleSelection(context, action, label);
            return;
        }
        int port = intent.getIntExtra("port", -1);
        String path = intent.getStringExtra("path");
        String secret = intent.getStringExtra("token");
        String callId = intent.getStringExtra("callId");
        String questionId = intent.getStringExtra("questionId");
        String rowAction = intent.getStringExtra("rowAction");
        boolean multi = intent.getBooleanExtra("multi", false);
        boolean custom = intent.getBooleanExtra("custom", false);

        String customText = "";
        if (custom) {
            Bundle remote = RemoteInput.getResultsFromIntent(intent);
            CharSequence raw = remote == null ? null
                    : remote.getCharSequence("dsha_answer_text");
            customText = raw == null ? "" : raw.toString().trim();
            // Code points are counted, so a character outside the BMP counts once, not as two
            // chars.
            int codePoints = customText.codePointCount(0, customText.length());
            if (codePoints > 2000) {
                note(context, UiText.choose("回答过长，未提交", "Answer too long, not submitted"));
                return;
            }
        }

        List<String> selected = new ArrayList<>();
        // Multi-choice answers come from the selection stored under rowAction; single-choice
        // answers come from this intent's label extra.
        if (multi && rowAction != null) {
            selected.addAll(AgentTaskNotifications.selection(context, rowAction));
        } else {
            String one = intent.getStringExtra("label");
            if (one != null && !one.isEmpty()) selected.add(one);
        }
        if (selected.size() > 8) {
            note(context, UiText.choose("选择过多，未提交", "Too many selections, not submitted"));
            return;
        }
        for (String value : selected) {
            int codePoints = value == null ? 0 : value.codePointCount(0, value.length());
            if (value == null || value.isEmpty() || codePoints > 80) {
                note(context, UiText.choose("选项已失效，请点通知进入对话回答",
                        "Options expired; open the chat to answer"));
                return;
            }
        }

        // Nothing to send. Multi mode hints that nothing was ticked; single mode treats the link
        // as stale.
        if (selected.isEmpty() && customText.isEmpty()) {
            note(context, multi
                    ? UiText.choose("还没有选择，请勾选后点“提交”", "Nothing selected yet")
                    : UiText.choose("回答入口已失效，请点通知进入对话回答",
                    "Answer link expired; open the chat to answer"));
            return;
        }
        // The token must be exactly 64 lowercase hex digits. The path must start with "/" because
        // it is appended straight after host:port.
        if (port < 1 || port > 65535 || path == null || !path.startsWith("/")
                || path.length() > 64
                || secret == null || !secret.matches("[a-f0-9]{64}")
                || callId == null || callId.isEmpty() || callId.length() > 128
                || questionId == null || questionId.isEmpty() || questionId.length() > 128) {
            note(context, UiText.choose("回答入口已失效，请点通知进入对话回答",
                    "Answer link expired; open the chat to answer"));
            return;
        }

        // goAsync keeps the broadcast alive while the request runs off the main thread; finish
        // must run on every path, hence the finally below.
        final PendingResult pending = goAsync();
        final List<String> choices = selected;
        final String text = customText;
        new Thread(() -> {
            try {
                // An empty result means the answer was accepted.
                String reject = answer(port, path, secret, callId, questionId, choices, text);
                if (!reject.isEmpty()) note(context, UiText.format(UiText.choose(
                                "回答未提交（%s），请点通知进入对话回答",
                                "Answer not accepted (%s); tap the notification to answer in the chat"),
                        reject));
            } catch (Throwable throwable) {
                Log.w(TAG, "TASK_ANSWER_FAILED", throwable);
                note(context, UiText.choose("回答提交失败，请点通知进入对话回答",
                        "Answer failed; tap the notification to answer in the chat"));
            } finally {
                pending.finish();
            }
        }, "dsha-task-answer").start();
    }

    private static void note(Context context, String message) {
        // Toasts must be posted to the main looper because note is also called from the worker
        // thread.
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(context, message, Toast.LENGTH_LONG).show());
    }

    private static String answer(int port, String path, String token, String callId,
                                 String questionId, List<String> selected, String custom) throws Exception {
        JSONObject answer = new JSONObject()
                .put("id", questionId)
                .put("selected", new JSONArray(selected));
        if (!custom.isEmpty()) answer.put("custom", custom);
        JSONObject body = new JSONObject()
                .put("token", token)
                .put("callId", callId)
                .put("answers", new JSONArray().put(answer));
        String requestBody = body.toString();
        HttpURLConnection connection = (HttpURLConnection)
                new URL("http://127.0.0.1:" + port + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            byte[] bytes = requestBody.getBytes(StandardCharsets.UTF_8);
            // The length is in UTF-8 bytes, not chars: one CJK character adds 3.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(bytes);
            }
            int code = connection.getResponseCode();
            // Only 200 counts as accepted; any other status, including other 2xx, is reported as a
            // rejection.
            if (code == 200) return "";
            String rejection = errorBody(connection);
            String reason = errorCode(rejection);
            Log.w(TAG, "TASK_ANSWER_REJECTED " + code + (rejection.isEmpty() ? "" : " " + rejection));
            // For example, status 409 with body {"error":"stale"} returns "HTTP 409 stale".
            return "HTTP " + code + (reason.isEmpty() ? "" : " " + reason);
        } finally {
            connection.disconnect();
        }
    }

    private static String errorBody(HttpURLConnection connection) {
        try {
            // Reads at most the first 256 bytes of the error response.
            try (InputStream stream = connection.getErrorStream()) {
                if (stream == null) return "";
                byte[] buffer = new byte[256];
                // A single read may return fewer bytes than are available.
                int n = stream.read(buffer);
                return n <= 0 ? "" : new String(buffer, 0, n,
                        StandardCharsets.UTF_8).replaceAll("\\s+", " ").trim();
            }
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Plain text search instead of JSON parsing, because the body may be cut at 256 bytes. Returns
     * "" when no quoted value follows the key.
     */
    private static String errorCode(String body) {
        int key = body.indexOf("\"error\"");
        if (key < 0) return "";
        int open = body.indexOf(':', key);
        int start = open < 0 ? -1 : body.indexOf('"', open);
        int end = start < 0 ? -1 : body.indexOf('"', start + 1);
        if (end <= start) return "";
        String code = body.substring(start + 1, end);
        // Values longer than 40 characters are dropped.
        return code.length() > 40 ? "" : code;
    }
}
