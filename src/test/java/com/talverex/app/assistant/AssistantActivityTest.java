package com.talverex.app.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.talverex.app.BridgeFixture;
import com.talverex.app.core.GuestFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssistantActivityTest {
    static View page(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    static boolean shown(Activity activity, String text) {
        View view = GuestFixture.view(page(activity), text);
        return view != null && view.isEnabled();
    }

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof android.view.ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(Activity activity, String text) {
        GuestFixture.view(page(activity), text).performClick();
    }

    @Test
    public void picksANewConversationThenSendsAndStopsItsTask() throws Exception {
        try (BridgeFixture fixture = new BridgeFixture().guest()) {
            AssistantActivity picker = Robolectric.buildActivity(AssistantActivity.class).setup().get();
            assertTrue(GuestFixture.until(() -> shown(picker, "New conversation"), 10_000L));
            assertTrue(GuestFixture.texts(page(picker)).startsWith("Local DSH conversations\n"));
            click(picker, "New conversation");
            fixture.assistant = Robolectric.buildService(AssistantService.class,
                    fixture.started(AssistantService.class)).create().startCommand(0, 1);
            assertTrue(GuestFixture.until(() -> shown(picker, "Send"), 10_000L));

            String text = "please compare the three largest lakes on every continent and say which ones freeze over in a normal winter";
            EditText input = find(page(picker), EditText.class);
            input.setText(text);
            click(picker, "Send");
            assertTrue(picker.isFinishing());
            AssistantSessionController session = AssistantSessionController.active();
            assertTrue(GuestFixture.until(() -> session.snapshot().text()
                    .startsWith("You:\n" + text + "\n\nDSH (generating):\n19 words received"), 10_000L));

            AssistantActivity editor = Robolectric.buildActivity(AssistantActivity.class, shadowOf(
                    shadowOf(fixture.assistant.get()).getLastForegroundNotification().contentIntent).getSavedIntent())
                    .setup().get();
            click(editor, "Stop current task");
            assertTrue(GuestFixture.until(() -> session.snapshot().phase() == AssistantSessionState.Phase.STOPPED, 10_000L));
            assertTrue(GuestFixture.texts(page(editor)), GuestFixture.texts(page(editor)).startsWith("Local · Stopped\n"));
            assertTrue(session.snapshot().text().contains("DSH:\n19 words received"));
            assertFalse(session.snapshot().text().endsWith("winter"));
            assertEquals("", session.snapshot().draft());
        }
    }
}
