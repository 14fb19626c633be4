package com.talverex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import com.talverex.app.core.GuestFixture;
import com.talverex.app.util.AgentTaskState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AgentTaskNotificationsTest {
    @Test
    public void aGuestTurnIsShownAsATaskNotificationUntilItEnds() throws Exception {
        try (BridgeFixture fixture = new BridgeFixture().guest()) {
            fixture.dsh("sessions.send", null, BridgeFixture.LONG_ASK);
            Notification[] running = new Notification[1];
            assertTrue(GuestFixture.until(() -> (running[0] = fixture.taskRow("Generating reply · ")) != null, 10_000L));
            assertEquals(BridgeFixture.LONG_ASK.substring(0, 40), running[0].extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Turn 1", running[0].extras.getString(Notification.EXTRA_SUB_TEXT));
            assertTrue(running[0].extras.getString(Notification.EXTRA_TEXT).matches("Generating reply · \\d+/26 words"));
            assertEquals(List.of("Stop", "Task details"), Arrays.stream(running[0].actions).map(a -> a.title.toString()).toList());
            assertTrue(GuestFixture.until(() -> fixture.taskRow("Task completed · ") != null, 15_000L));
            // The ended row hides after its delay, though the row is rendered again every second.
            assertTrue(GuestFixture.until(() -> fixture.taskRow("Task completed · ") == null, 15_000L));
        }
    }

    @Test
    public void stopAndAQuickAnswerFromTheNotificationReachTheGuestTurn() throws Exception {
        try (BridgeFixture fixture = new BridgeFixture().guest()) {
            String session = fixture.dsh("sessions.send", null, BridgeFixture.LONG_ASK).getString("sessionId");
            assertTrue(GuestFixture.until(() -> fixture.taskRow("Generating reply · ") != null, 10_000L));
            BridgeFixture.action(fixture.taskRow("Generating reply · "), "Stop").actionIntent.send();
            assertTrue(GuestFixture.until(() -> fixture.taskRow("Task stopped · ") != null, 10_000L));
            assertFalse(fixture.dsh("sessions.status", session, "").toString().contains("23 words received: " + BridgeFixture.LONG_ASK));

            fixture.dsh("sessions.send", session, "ask: Deploy the preview build now? yes / no");
            Notification[] waiting = new Notification[1];
            assertTrue(GuestFixture.until(() -> (waiting[0] = fixture.taskRow("Waiting for you")) != null, 10_000L));
            assertEquals("Turn 2", waiting[0].extras.getString(Notification.EXTRA_SUB_TEXT));
            BridgeFixture.action(waiting[0], "yes").actionIntent.send();
            assertTrue(GuestFixture.until(() -> fixture.taskRow("Task completed · ") != null, 10_000L));
            JSONArray messages = fixture.dsh("sessions.status", session, "").getJSONArray("messages");
            JSONObject last = messages.getJSONObject(messages.length() - 1);
            assertEquals("1 words received: yes", last.getString("text"));
        }
    }

    @Test
    public void aStopOnARowRevivedAfterLostVisibilityIsHandedOut() {
        AgentTaskState state = new AgentTaskState();
        String client = "0123456789abcdef0123456789abcdef";
        state.identity(1, "runtime");
        assertTrue(state.bind(client));
        AgentTaskState.Key key = new AgentTaskState.Key(1, "runtime", "session", 1);
        assertTrue(state.event(client, key, 1, "running", "", 1_000L));
        String action = state.snapshot(1_000L).get(0).action();
        assertTrue(state.requestStop(key, action, 1_000L));
        assertNotNull(state.claim(client, 1, "runtime"));
        assertEquals("connection-lost", state.snapshot(70_000L).get(0).reason());
        assertTrue(state.event(client, key, 2, "running", "", 70_000L));
        assertTrue(state.requestStop(key, action, 70_000L));
        assertNotNull(state.claim(client, 1, "runtime"));
    }
}
