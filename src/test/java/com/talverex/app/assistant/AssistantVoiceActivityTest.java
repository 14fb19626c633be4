package com.talverex.app.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.widget.EditText;

import com.talverex.app.BridgeFixture;
import com.talverex.app.core.GuestFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AssistantVoiceActivityTest {
    @Test
    public void theTopRecognitionResultBecomesTheDraftAndIsNotSent() throws Exception {
        try (BridgeFixture fixture = new BridgeFixture().guest()) {
            ComponentName speech = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
            shadowOf(fixture.app.getPackageManager()).addServiceIfNotPresent(speech);
            shadowOf(fixture.app.getPackageManager()).addIntentFilterForService(speech,
                    new IntentFilter(RecognitionService.SERVICE_INTERFACE));
            fixture.assistant();
            AssistantSessionController session = AssistantSessionController.active();
            AssistantActivity editor = Robolectric.buildActivity(AssistantActivity.class,
                    AssistantWindow.editorIntent(fixture.app)).setup().get();
            AssistantActivityTest.click(editor, "Voice input");
            AssistantVoiceActivity voice = Robolectric.buildActivity(AssistantVoiceActivity.class,
                    shadowOf(editor).getNextStartedActivity()).setup().get();
            Bundle results = new Bundle();
            results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                    new ArrayList<>(List.of("book a table for two at eight", "book a cable for two at eight")));
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);

            assertTrue(voice.isFinishing());
            assertEquals("book a table for two at eight", session.snapshot().draft());
            GuestFixture.idle(2000L);
            EditText input = AssistantActivityTest.find(AssistantActivityTest.page(editor), EditText.class);
            assertEquals("book a table for two at eight", input.getText().toString());
            assertEquals(AssistantSessionState.Phase.IDLE, session.snapshot().phase());
            assertEquals("", session.snapshot().text());
        }
    }
}
