/*
 * Screen that captures one spoken phrase through the platform SpeechRecognizer and places the top
 * result into the active assistant session as a draft without sending it. onCreate binds to
 * AssistantSessionController.active() and opens composing under the tag "voice", then either
 * requests microphone permission or starts listening; onResults writes the draft and closes the
 * screen. Each step that touches the session first checks that it is still the active one. onStop
 * releases the recognizer and ends composing.
 */
package com.talverex.app.assistant;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talverex.app.util.UiText;

import java.util.ArrayList;

public final class AssistantVoiceActivity extends AppCompatActivity implements RecognitionListener {
    /**
     * Request code that onRequestPermissionsResult matches to recognize this screen's microphone
     * request.
     */
    private static final int AUDIO = 195;
    private AssistantSessionController session;
    private SpeechRecognizer recognizer;
    private TextView status;
    private boolean started;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Captured once here; later steps compare it with the current active controller so that a
        // replaced session is left alone.
        session = AssistantSessionController.active();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        status.setText(UiText.choose(
                "语音输入：识别结果将作为草稿，不会自动发送。",
                "Voice input adds a draft. It is not sent automatically."));
        root.addView(status);
        Button back = new Button(this);
        back.setText(UiText.choose("返回文字输入", "Return to text input"));
        root.addView(back);
        back.setOnClickListener(click -> finish());
        setContentView(root);
        // With no active session the screen closes straight away, before composing starts.
        if (session == null) {
            finish();
            return;
        }
        // Paired with endComposing("voice") in onStop; when recognition is unavailable the screen
        // stays open showing the message.
        session.beginComposing("voice");
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            status.setText(UiText.choose("系统语音识别不可用，请返回文字输入。",
                    "System speech recognition is unavailable. Use text input."));
            return;
        }
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, AUDIO);
            return;
        }
        start();
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions,
                                                     int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // An interrupted request delivers empty arrays, which is treated as a denial.
        if (code == AUDIO && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            start();
        } else {
            status.setText(UiText.choose("麦克风权限未授予，请返回文字输入。",
                    "Microphone permission was not granted. Use text input."));
        }
    }

    private void start() {
        // The started flag keeps a second call from creating another recognizer, and the call does
        // nothing once the screen is finishing or the session was replaced.
        if (started || isFinishing() || session != AssistantSessionController.active()) return;
        started = true;
        recognizer = SpeechRecognizer.createSpeechRecognizer(this);
        recognizer.setRecognitionListener(this);
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
        try {
            recognizer.startListening(intent);
            status.setText(UiText.choose("请说话…", "Speak now…"));
        } catch (RuntimeException failure) {
            status.setText(UiText.choose("无法启动系统语音识别，请返回文字输入。",
                    "Unable to start speech recognition. Use text input."));
        }
    }

    @Override public void onResults(Bundle results) {
        ArrayList<String> spoken = results.getStringArrayList(
                SpeechRecognizer.RESULTS_RECOGNITION);
        // Uses the first recognition candidate; the screen closes even when there is no text or
        // the session changed.
        if (session == AssistantSessionController.active() && spoken != null &&
                !spoken.isEmpty()) session.setDraft(spoken.get(0));
        finish();
    }

    @Override public void onError(int error) {
        // Shows the numeric error code and keeps the screen open so the user can go back.
        status.setText(String.format(UiText.choose(
                "语音识别未完成（%s），请返回文字输入。",
                "Speech recognition did not finish (%s). Use text input."), error));
    }

    @Override protected void onStop() {
        if (recognizer != null) {
            recognizer.cancel();
            recognizer.destroy();
            // Nulled so that onDestroy does not release the same recognizer twice.
            recognizer = null;
        }
        // Composing ends only for a session that is still active.
        if (session != null && session == AssistantSessionController.active()) {
            session.endComposing("voice");
        }
        super.onStop();
    }

    @Override protected void onDestroy() {
        // Releases a recognizer still held here; after onStop it is null and nothing happens.
        if (recognizer != null) {
            recognizer.cancel();
            recognizer.destroy();
        }
        super.onDestroy();
    }

    @Override public void onReadyForSpeech(Bundle params) { }

    @Override public void onBeginningOfSpeech() { }

    @Override public void onRmsChanged(float rmsdB) { }

    @Override public void onBufferReceived(byte[] buffer) { }

    @Override public void onEndOfSpeech() {
        // Only feedback between the end of speech and the arrival of results.
        status.setText(UiText.choose("正在识别…", "Recognizing…"));
    }

    @Override public void onPartialResults(Bundle partialResults) { }

    @Override public void onEvent(int eventType, Bundle params) { }
}
