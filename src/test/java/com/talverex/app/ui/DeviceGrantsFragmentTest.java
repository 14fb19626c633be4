package com.talverex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.talverex.app.DeviceBridgeService;
import com.talverex.app.DshaAccessibilityService;
import com.talverex.app.core.GuestFixture;
import com.talverex.app.HttpShellService;
import com.talverex.app.R;
import com.talverex.app.RootShell;
import com.talverex.app.ShizukuServiceStandIn;
import com.talverex.app.ShizukuShell;
import com.talverex.app.core.ConfigStore;
import com.talverex.app.core.DeviceGrants;
import com.talverex.app.screen.ScreenMode;
import com.talverex.app.util.NativeConsentPolicy;
import com.talverex.app.util.ScreenConfirmationPolicy;
import com.talverex.app.util.ScreenModePolicy;
import com.talverex.app.util.ShizukuManagers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import rikka.shizuku.Shizuku;

/** Settings → Device access, opened from the settings tab of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class DeviceGrantsFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppCompatActivity activity;
    private final String[] suPaths = ReflectionHelpers.getStaticField(RootShell.class, "suPaths");
    private final java.util.concurrent.Executor screenModeExecutor = ScreenOperationFragment.screenModeExecutor;

    @Before
    public void openDeviceAccess() {
        GuestFixture.welcome(app);
        new DeviceGrants(app).setGlobalAllowed(false);
        activity = Robolectric.buildActivity(MainActivity.class, MainActivity.homeIntent(app)).setup().get();
        activity.findViewById(R.id.nav_settings).performClick();
        idle();
        click(find(v -> "Device access".contentEquals(String.valueOf(v.getContentDescription()))));
    }

    @After
    public void resume() {
        HttpShellService.setScreenPaused(app, false);
        ScreenOperationFragment.screenModeExecutor = screenModeExecutor;
        ReflectionHelpers.setStaticField(RootShell.class, "suPaths", suPaths);
        ReflectionHelpers.setStaticField(RootShell.class, "lastExit", -1);
        ReflectionHelpers.setStaticField(RootShell.class, "lastResult", "");
        DeviceBridgeService.adbState = "off";
    }

    @Test
    public void screenOperationSettings() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                DshaAccessibilityService.component(app));
        ReflectionHelpers.callInstanceMethod(Robolectric.setupService(DshaAccessibilityService.class), "onServiceConnected");
        ScreenOperationFragment.screenModeExecutor = Runnable::run;
        click(activity.findViewById(R.id.screen_entry));
        TextView a11y = activity.findViewById(R.id.config_a11y_status);
        assertTrue(a11y.getText().toString().startsWith("Connected"));

        click(activity.findViewById(R.id.screen_mode_row));
        dialog().getListView().performItemClick(null, 1, 1);
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(ScreenModePolicy.Mode.PHYSICAL, ScreenMode.current(app));
        assertEquals("Physical screen · switched", text(R.id.screen_mode_status));

        click(activity.findViewById(R.id.screen_pause));
        assertTrue(HttpShellService.screenPaused());
        assertTrue(a11y.getText().toString().startsWith("Paused"));

        click(find(v -> v instanceof TextView && "By app".contentEquals(((TextView) v).getText())));
        click(find(v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith("Add apps")));
        button(DialogInterface.BUTTON_NEGATIVE);
        button(DialogInterface.BUTTON_NEUTRAL);
        ((EditText) find(dialog().getWindow().getDecorView(), v -> v instanceof EditText)).setText("com.example.mail");
        button(DialogInterface.BUTTON_POSITIVE);
        ScreenConfirmationPolicy policy = new DeviceGrants(app).screenPolicy();
        assertEquals(ScreenConfirmationPolicy.Mode.CUSTOM, policy.mode);
        assertEquals(ScreenConfirmationPolicy.Rule.ALLOW, policy.rules.get("com.example.mail"));

        click(activity.findViewById(R.id.screen_revoke));
        button(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(ScreenConfirmationPolicy.Mode.MANUAL, new DeviceGrants(app).screenPolicy().mode);
        assertTrue(new DeviceGrants(app).screenPolicy().rules.isEmpty());
        assertTrue(HttpShellService.screenPaused());
    }

    @Test
    public void globalConsentSwitchNeedsTheRedConfirmation() {
        View global = find(v -> v instanceof TextView && "Skip DSHA safety confirmations".contentEquals(((TextView) v).getText()));
        click(global);
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(NativeConsentPolicy.ReadState.OFF, new DeviceGrants(app).consentSnapshot().readState());
        click(global);
        button(DialogInterface.BUTTON_NEGATIVE);
        NativeConsentPolicy.Snapshot on = new DeviceGrants(app).consentSnapshot();
        assertEquals(NativeConsentPolicy.ReadState.ON, on.readState());
        assertEquals(NativeConsentPolicy.SaveState.CACHE_VERIFIED, on.saveState());
        assertTrue(((android.widget.Checkable) global).isChecked());
        click(global);
        assertEquals(NativeConsentPolicy.ReadState.OFF, new DeviceGrants(app).consentSnapshot().readState());
        assertEquals(on.revision() + 1, new DeviceGrants(app).consentSnapshot().revision());
    }

    @Test
    public void channelStatusForRootShizukuAndAdb() throws Exception {
        ReflectionHelpers.setStaticField(RootShell.class, "suPaths",
                new String[]{new File("stubs/root/su").getAbsolutePath()});
        new ConfigStore(app).setRootShellAllowed(true);
        activity.getSupportFragmentManager().popBackStackImmediate();
        click(find(v -> "Device access".contentEquals(String.valueOf(v.getContentDescription()))));
        assertEquals("Shizuku not running · Root strict · ADB off", text(R.id.channels_entry_status));
        click(activity.findViewById(R.id.channels_entry));
        assertTrue(find(v -> v instanceof TextView && ((TextView) v).getText().toString()
                .endsWith("Root access not verified yet")) != null);
        assertTrue(find(v -> v instanceof TextView && "Neither Stellar nor Shizuku is installed"
                .contentEquals(((TextView) v).getText())) != null);
        assertTrue(find(v -> v instanceof TextView && ((TextView) v).getText().toString()
                .startsWith("Pairing becomes available when the runtime is ready")) != null);

        click(find(v -> v instanceof TextView && "Verify root access".contentEquals(((TextView) v).getText())));
        for (long end = System.currentTimeMillis() + 20_000L;
                !(ShadowDialog.getLatestDialog() instanceof AlertDialog) && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(RootShell.status(app).endsWith("Root channel responded · device commands are still protected by policy"));
        assertTrue(find(v -> v instanceof TextView && ((TextView) v).getText().toString()
                .endsWith("Root channel responded · device commands are still protected by policy")) != null);
    }

    @Test
    public void shizukuChannelAuthorizesAndRunsACommand() throws Exception {
        PackageInfo manager = new PackageInfo();
        manager.packageName = ShizukuManagers.STELLAR;
        shadowOf(app.getPackageManager()).installPackage(manager);
        ShizukuServiceStandIn.start(app);
        try {
            click(activity.findViewById(R.id.channels_entry));
            assertTrue(find(v -> v instanceof TextView && "Service connected, not authorized yet"
                    .contentEquals(((TextView) v).getText())) != null);
            click(find(v -> v instanceof TextView && "Authorize Stellar".contentEquals(((TextView) v).getText())));
            Predicate<View> verify = v -> v instanceof TextView && "Verify Stellar connection".contentEquals(((TextView) v).getText());
            assertTrue(GuestFixture.until(() -> find(verify) != null, 10_000L));
            click(find(verify));
            assertTrue(GuestFixture.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 20_000L));
            String shown = GuestFixture.texts(dialog().getWindow().getDecorView());
            assertTrue(shown, shown.contains("uid=") && shown.contains("[EXIT=0]"));
        } finally {
            Shizuku.onBinderReceived(null, app.getPackageName());
        }
    }

    @Test
    public void aShizukuCommandWritingMuchToItsErrorStreamEnds() throws Exception {
        ShizukuServiceStandIn.start(app);
        try {
            ShizukuShell.requestPermission((code, result) -> {});
            assertTrue(GuestFixture.until(ShizukuShell::isReady, 10_000L));
            FutureTask<String> run = new FutureTask<>(() -> ShizukuShell.exec("head -c 200000 /dev/zero >&2; echo done"));
            Thread thread = new Thread(run);
            thread.setDaemon(true);
            thread.start();
            assertEquals("done\n[EXIT=0]", run.get(20, TimeUnit.SECONDS));
        } finally {
            Shizuku.onBinderReceived(null, app.getPackageName());
        }
    }

    @Test
    public void adbChannelPairsAndConnectsToThisDevice() throws Exception {
        GuestFixture.deploy(GuestFixture.app());
        click(activity.findViewById(R.id.channels_entry));
        click(find(v -> v instanceof TextView && "ADB wireless pairing".contentEquals(((TextView) v).getText())));
        AdbPairActivity pair = Robolectric.buildActivity(AdbPairActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        TextView status = pair.findViewById(R.id.adb_pair_status);
        for (String host : new String[]{"phone.invalid", "127.0.0.1"}) {
            ((EditText) pair.findViewById(R.id.adb_pair_host)).setText(host + ":5555");
            ((EditText) pair.findViewById(R.id.adb_pair_port)).setText("37099");
            ((EditText) pair.findViewById(R.id.adb_pair_code)).setText("123456");
            pair.findViewById(R.id.adb_pair_start).performClick();
            assertTrue(GuestFixture.until(() -> !status.getText().toString().startsWith("Pairing"), 20_000L));
            // Not this device: adb's reason shows.
            if (!host.startsWith("127")) assertTrue(status.getText().toString().startsWith("Failed: Unable to start pairing client."));
        }
        assertEquals("127.0.0.1:5555 · connected", status.getText().toString());
        Robolectric.buildService(DeviceBridgeService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(GuestFixture.until(() -> "connected".equals(DeviceBridgeService.adbState), 20_000L));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(View view) {
        view.performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void button(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    private View find(Predicate<View> match) {
        return find(activity.getWindow().getDecorView(), match);
    }

    private static View find(View view, Predicate<View> match) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }
}
