package com.talverex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.talverex.app.core.ConfigStore;
import com.talverex.app.core.GuestFixture;
import com.talverex.app.core.HarnessController;
import com.talverex.app.runtime.StoredWebSession;
import com.talverex.app.ui.AppEntryRouterActivity;
import com.talverex.app.ui.MainActivity;
import com.talverex.app.ui.WebPreviewActivity;
import com.talverex.app.util.PreviewPageSession;
import com.talverex.app.util.StartupTrace;
import com.talverex.app.util.WebStartProtection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class HarnessServiceTest {
    private Application app;
    private HarnessController controller;
    private MainActivity main;
    private ServiceController<HarnessService> service;
    private ServiceController<HttpShellService> bridge;

    @Before
    public void deploy() throws Exception {
        app = (Application) GuestFixture.app();
        ShadowProcess.setUid(realUid());
        GuestFixture.deploy(app);
        app.getSharedPreferences(ConfigStore.PREFS, Context.MODE_PRIVATE).edit().putBoolean("welcomed", true).commit();
        controller = HarnessController.get(app);
        main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.homeIntent(app).putExtra("open_launch", true)).setup().get();
    }

    @After
    public void stop() {
        controller.stopWeb();
        if (service != null) service.destroy();
        if (bridge != null) bridge.destroy();
    }

    @Test
    public void launchTabStartsTheGuestWebToReadyAndStopsIt() throws Exception {
        PreviewPageSession.Identity ready = start();
        HttpURLConnection page = (HttpURLConnection) new URL(ready.authUrl()).openConnection();
        assertEquals(200, page.getResponseCode());
        assertTrue(page.getHeaderField("Set-Cookie").startsWith("dsh_session="));
        String web = StoredWebSession.read(app).saved.webCommand();
        String preload = web.split(" ")[2];
        assertTrue(web, web.matches(".* --require \\S+/run/dsha-launcher/\\w+/bridge-token-compat.cjs --require \\S+/native-consent.cjs"
                + " --require \\S+/bridge-port.cjs \\S+/dsh/lib/bin.js web .*"));
        assertEquals(new String(app.getAssets().open("bridge-token-compat.cjs").readAllBytes()), new String(Files.readAllBytes(Paths.get(preload))));
        String environ = new String(Files.readAllBytes(Paths.get("/proc/" + StoredWebSession.read(app).saved.webPid() + "/environ")));
        assertTrue(environ.contains("DSHA_BRIDGE_URL=" + HttpShellService.bridgeEnvironment().get("DSHA_BRIDGE_URL") + "\0"));
        TextView meta = main.findViewById(R.id.launch_log_meta);
        assertTrue(meta.getText().toString(), meta.getText().toString().startsWith("Ready"));
        main.findViewById(R.id.launch_log_tab_raw).performClick();
        String log = ((TextView) main.findViewById(R.id.launch_log)).getText().toString();
        assertTrue(log, log.contains("Starting DSH Web") && log.contains("Exchanging the sign-in cookie")
                && log.contains("DSH Web: http://127.0.0.1:" + new URL(ready.authUrl()).getPort() + "/?token=***"));

        main.findViewById(R.id.launch_stop).performClick();
        assertTrue(GuestFixture.until(() -> !controller.isWebRunning() && !controller.requiresRuntimeProtection(), 20_000L));
        GuestFixture.idle(1000L);
        assertEquals("Stopped", meta.getText().toString());
        try (Socket ignored = new Socket("127.0.0.1", new URL(ready.authUrl()).getPort())) {
            fail("the guest Web still listens");
        } catch (ConnectException expected) {
            // The server process is gone.
        }
    }

    @Test
    public void withTheSettingsSwitchOnTheNotificationOpensTheWebPage() throws Exception {
        String url = start().authUrl();
        main.findViewById(R.id.nav_settings).performClick();
        main.findViewById(R.id.config_entry_web).performClick();
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(HarnessService.NOTIFICATION_ID);
        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(AppEntryRouterActivity.class.getName(), tapped.getComponent().getClassName());
        AppEntryRouterActivity router = Robolectric.buildActivity(AppEntryRouterActivity.class, tapped).create().get();
        Intent opened = shadowOf(router).getNextStartedActivity();
        assertEquals(WebPreviewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(url, opened.getStringExtra("url"));
    }

    @Test
    public void aStartArrivingAfterTheServiceLeftTheForegroundEntersItAgain() {
        Intent promote = new Intent(app, HarnessService.class).setAction(HarnessService.ACTION_PROMOTE);
        service = Robolectric.buildService(HarnessService.class, promote).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        WebStartProtection.Ticket ticket = controller.protection().begin();
        service.withIntent(new Intent(promote).putExtra(HarnessService.EXTRA_TICKET, ticket.id())).startCommand(0, 2);
        assertFalse(shadowOf(service.get()).isForegroundStopped());
        ticket.close();
    }

    /**
     * Taps Start; the services the tap starts are created in that order, each once the app has done
     * with the one before: the runtime service promotes the start, which runs to ready.
     */
    private PreviewPageSession.Identity start() throws InterruptedException {
        main.findViewById(R.id.launch_start).performClick();
        boolean ready = false;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (!HarnessService.class.getName().equals(started.getComponent().getClassName())) {
                if (bridge == null) bridge = Robolectric.buildService(HttpShellService.class, started).create().startCommand(0, 1);
                continue;
            }
            service = Robolectric.buildService(HarnessService.class, started).create().startCommand(0, 1);
            ready = GuestFixture.until(() -> controller.getReadyWebPageIdentity() != null, 20_000L);
        }
        StringBuilder log = new StringBuilder(controller.startFailure());
        for (StartupTrace.Entry entry : controller.startupDiagnostics().snapshot().entries) log.append('\n').append(entry.line);
        assertTrue(log.toString(), ready);
        GuestFixture.idle(1000L);
        return controller.getReadyWebPageIdentity();
    }

    /** The uid the guest processes really run under, which the session proof compares. */
    public static int realUid() throws IOException {
        for (String line : Files.readAllLines(Paths.get("/proc/self/status"))) {
            if (line.startsWith("Uid:")) return Integer.parseInt(line.substring(4).trim().split("\\s+")[0]);
        }
        throw new IOException("no Uid line");
    }
}
