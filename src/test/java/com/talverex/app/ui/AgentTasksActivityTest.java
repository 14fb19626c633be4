package com.talverex.app.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.talverex.app.AgentTaskNotifications;
import com.talverex.app.BridgeFixture;
import com.talverex.app.core.GuestFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgentTasksActivityTest {
    @Test
    public void taskDetailsListTheGuestTurnAndStopIt() throws Exception {
        try (BridgeFixture fixture = new BridgeFixture().guest()) {
            fixture.dsh("sessions.send", null, BridgeFixture.LONG_ASK);
            assertTrue(GuestFixture.until(() -> fixture.taskRow("Generating reply · ") != null, 10_000L));
            AgentTasksActivity tasks = Robolectric.buildActivity(AgentTasksActivity.class, shadowOf(
                    BridgeFixture.action(fixture.taskRow("Generating reply · "),
                            "Task details").actionIntent).getSavedIntent()).setup().get();
            View page = tasks.getWindow().getDecorView();
            GuestFixture.idle(1000L);
            String shown = GuestFixture.texts(page);
            assertTrue(shown, shown.contains(BridgeFixture.LONG_ASK.substring(0, 40) + "\nGenerating reply\n"));
            GuestFixture.view(page, "Stop").performClick();
            assertTrue(AgentTaskNotifications.get(fixture.app).snapshot().get(0).stopping());
            assertTrue(GuestFixture.until(() -> GuestFixture.texts(page).contains("\nTask stopped\n"), 10_000L));
        }
    }
}
