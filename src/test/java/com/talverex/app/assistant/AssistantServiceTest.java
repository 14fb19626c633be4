package com.talverex.app.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.RemoteInput;
import android.os.Bundle;
import android.view.WindowManager;

import com.talverex.app.BridgeFixture;
import com.talverex.app.core.GuestFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AssistantServiceTest {
    @Test
    public void theTaskNotificationRepliesShowsTheOverlayAndStopsTheTask() throws Exception {
        try (BridgeFixture fixture = new BridgeFixture().guest()) {
            AssistantService service = fixture.assistant().get();
            AssistantSessionController session = AssistantSessionController.active();
            Notification notification = shadowOf(service).getLastForegroundNotification();
            assertEquals("DSHA floating assistant", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(List.of("Reply", "Show floating window", "Stop task"), Arrays.stream(notification.actions)
                    .map(action -> action.title.toString()).toList());
            ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(WindowManager.class));
            assertEquals(1, windows.getViews().size());
            assertTrue(GuestFixture.until(() -> session.snapshot().terminalKnown(), 10_000L));

            String text = "summarise the open pull requests of this week and list the ones that still wait for a review from me";
            Bundle typed = new Bundle();
            typed.putCharSequence(AssistantService.REPLY_KEY, text);
            android.content.Intent reply = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
            RemoteInput.addResultsToIntent(notification.actions[0].getRemoteInputs(), reply, typed);
            fixture.assistant.withIntent(reply).startCommand(0, 2);
            assertTrue(GuestFixture.until(() -> session.snapshot().text()
                    .startsWith("You:\n" + text + "\n\nDSH (generating):\n20 words received"), 10_000L));

            fixture.assistant.withIntent(shadowOf(notification.actions[1].actionIntent).getSavedIntent()).startCommand(0, 3);
            assertTrue(session.snapshot().expanded());
            fixture.assistant.withIntent(shadowOf(notification.actions[2].actionIntent).getSavedIntent()).startCommand(0, 4);
            assertTrue(GuestFixture.until(() -> session.snapshot().phase() == AssistantSessionState.Phase.STOPPED, 10_000L));
            assertTrue(session.snapshot().text().contains("DSH:\n20 words received"));
            assertFalse(session.snapshot().text().endsWith("from me"));
        }
    }
}
