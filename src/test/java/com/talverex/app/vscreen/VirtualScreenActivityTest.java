package com.talverex.app.vscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talverex.app.DshaAccessibilityService;
import com.talverex.app.R;
import com.talverex.app.RootShell;
import com.talverex.app.core.ConfigStore;
import com.talverex.app.util.VirtualScreenLifecycleState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The virtual screen page: create, preview, tap, type and close through the host stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VirtualScreenActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final VirtualScreenHostStandIn host = new VirtualScreenHostStandIn();

    @Before
    public void freshManager() {
        ReflectionHelpers.setStaticField(VirtualScreenManager.class, "instance", null);
        // No accessibility service: an earlier test may have left one connected.
        Object lease = ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.getStaticField(DshaAccessibilityService.class, "CONNECTION"), "snapshot");
        if (lease != null) ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(lease, "service"), "onDestroy");
    }

    @After
    public void noHost() {
        VirtualScreenManager.host = null;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    private static String text(VirtualScreenActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void withoutADeviceChannelTheScreenIsNotCreated() throws Exception {
        VirtualScreenActivity activity = Robolectric.setupActivity(VirtualScreenActivity.class);
        activity.findViewById(R.id.vscreen_create_portrait).performClick();
        await(() -> activity.findViewById(R.id.vscreen_stage_progress).getVisibility() == View.GONE
                && text(activity, R.id.vscreen_state).contains("DEVICE_CHANNEL_UNAVAILABLE"));
        assertEquals("No device channel available: turn on Root, Shizuku or ADB.", text(activity, R.id.vscreen_stage_message));
    }

    @Test
    public void createPreviewTapTypeAndClose() throws Exception {
        ReflectionHelpers.setStaticField(RootShell.class, "suPaths", new String[]{new File("stubs/root/su").getAbsolutePath()});
        new ConfigStore(app).setRootShellAllowed(true);
        VirtualScreenManager.host = host;
        ActivityController<VirtualScreenActivity> controller = Robolectric.buildActivity(VirtualScreenActivity.class).setup();
        VirtualScreenActivity activity = controller.get();
        VirtualScreenManager manager = VirtualScreenManager.from(app);
        activity.findViewById(R.id.vscreen_create_portrait).performClick();
        await(() -> manager.state() == VirtualScreenLifecycleState.READY
                && activity.findViewById(R.id.vscreen_preview_panel).getVisibility() == View.VISIBLE);
        assertEquals(1008, manager.status().optInt("width"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vscreen_tool_group).getVisibility());

        View preview = activity.findViewById(R.id.vscreen_preview_panel);
        preview.layout(0, 0, 504, 896);
        long now = SystemClock.uptimeMillis();
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 200, 0));
        await(() -> manager.request("/vscreen/status", "").optLong("frameSeq") == 2);

        activity.findViewById(R.id.vscreen_tool_keyboard).performClick();
        ((EditText) activity.findViewById(R.id.vscreen_text)).setText("hello");
        activity.findViewById(R.id.vscreen_text_send).performClick();
        await(() -> "hello".contentEquals(host.typed));

        activity.findViewById(R.id.vscreen_tool_close).performClick();
        await(() -> "STOPPED".equals(text(activity, R.id.vscreen_state)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vscreen_create_group).getVisibility());
    }
}
