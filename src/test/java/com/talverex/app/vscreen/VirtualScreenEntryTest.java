package com.talverex.app.vscreen;

import static com.talverex.app.vscreen.VirtualScreenActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.talverex.app.DshaAccessibilityService;
import com.talverex.app.core.GuestFixture;
import com.talverex.app.R;
import com.talverex.app.RootShell;
import com.talverex.app.core.ConfigStore;
import com.talverex.app.ui.MainActivity;
import com.talverex.app.util.VirtualScreenLifecycleState;
import com.talverex.app.util.VirtualScreenPreviewPolicy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Predicate;

/** The virtual screen from the app's screens: the settings entry, the strip and the root switch. */
@RunWith(RobolectricTestRunner.class)
public class VirtualScreenEntryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final VirtualScreenHostStandIn host = new VirtualScreenHostStandIn();
    private MainActivity activity;

    @Before
    public void openTheApp() {
        ReflectionHelpers.setStaticField(VirtualScreenManager.class, "instance", null);
        GuestFixture.welcome(app);
        activity = Robolectric.buildActivity(MainActivity.class, MainActivity.homeIntent(app)).setup().get();
    }

    @After
    public void noHost() {
        VirtualScreenManager.host = null;
    }

    private VirtualScreenManager running() {
        ReflectionHelpers.setStaticField(RootShell.class, "suPaths", new String[]{new File("stubs/root/su").getAbsolutePath()});
        new ConfigStore(app).setRootShellAllowed(true);
        VirtualScreenManager.host = host;
        VirtualScreenManager manager = VirtualScreenManager.from(app);
        assertEquals("", manager.start("portrait"));
        return manager;
    }

    private void deviceAccess() {
        click(activity.findViewById(R.id.nav_settings));
        click(find(activity.getWindow().getDecorView(), v -> "Device access".contentEquals(String.valueOf(v.getContentDescription()))));
    }

    private static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View find(View view, Predicate<View> match) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (match.test(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    private static Predicate<View> text(String text) {
        return v -> v instanceof TextView && text.contentEquals(((TextView) v).getText());
    }

    @Test
    public void screenOperationEntryOpensTheVirtualScreenPage() {
        deviceAccess();
        click(activity.findViewById(R.id.screen_entry));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.screen_virtual_group).getVisibility());
        click(activity.findViewById(R.id.screen_virtual_row));
        assertEquals(VirtualScreenActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        click(activity.findViewById(R.id.screen_virtual_preview_row));
        View full = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text("Full preview (old behavior)"));
        while (!full.isClickable()) full = (View) full.getParent();
        click(full);
        assertEquals("full", app.getSharedPreferences("talverex", Context.MODE_PRIVATE).getString("vscreen_preview_mode", ""));
        assertEquals("Full preview (in-page window)",
                ((TextView) activity.findViewById(R.id.screen_virtual_preview_sub)).getText().toString());
    }

    @Test
    public void theStripShowsTheRunningScreenOverTheAppsScreens() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                DshaAccessibilityService.component(app));
        running();
        host.show("com.mail.app");
        await(() -> find(activity.getWindow().getDecorView(), text("Virtual screen · com.mail.app")) != null);
        View strip = activity.findViewById(R.id.vscreen_preview_strip);
        assertEquals("Operating the virtual screen: com.mail.app. Tap to open controls.", strip.getContentDescription());
        click(strip);
        assertEquals(VirtualScreenActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(find(strip, text("\u00d7")));
        assertTrue(VirtualScreenPreviewSettings.collapsed(app));
        await(() -> activity.findViewById(R.id.vscreen_preview_strip) == null);
    }

    @Test
    public void fullModeShowsTheFrameInAnInPageWindow() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                DshaAccessibilityService.component(app));
        VirtualScreenPreviewSettings.setMode(app, VirtualScreenPreviewPolicy.Mode.FULL);
        running();
        View[] window = new View[1];
        await(() -> (window[0] = find(activity.getWindow().getDecorView(), v -> v instanceof ImageView
                && ((ImageView) v).getDrawable() != null
                && "Virtual screen. Tap to open controls.".equals(String.valueOf(v.getContentDescription())))) != null);
        assertNull(activity.findViewById(R.id.vscreen_preview_strip));
        click(window[0]);
        assertEquals(VirtualScreenActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startingTheReadyScreenAgainClearsTheEarlierFailure() {
        VirtualScreenManager manager = running();
        assertEquals("INVALID_ORIENTATION", manager.start("sideways"));
        assertEquals("", manager.start("portrait"));
        assertEquals("", manager.lastCode());
    }

    @Test
    public void switchingRootOffClosesTheVirtualScreen() throws Exception {
        VirtualScreenManager manager = running();
        deviceAccess();
        click(activity.findViewById(R.id.channels_entry));
        click(find(activity.getWindow().getDecorView(),
                v -> v instanceof MaterialSwitch && "Allow root shell".contentEquals(v.getContentDescription())));
        assertTrue(!RootShell.enabled(app));
        await(() -> manager.state() == VirtualScreenLifecycleState.STOPPED && "VSCREEN_REVOKED".equals(manager.lastCode()));
        JSONObject journal = new JSONObject(new String(Files.readAllBytes(
                new File(app.getFilesDir(), "vscreen/vscreen-session-v1.json").toPath())));
        assertEquals("STOPPED", journal.getString("state"));
    }
}
