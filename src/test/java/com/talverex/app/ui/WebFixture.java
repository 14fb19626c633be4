package com.talverex.app.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talverex.app.HarnessService;
import com.talverex.app.R;
import com.talverex.app.core.ConfigStore;
import com.talverex.app.core.GuestFixture;
import com.talverex.app.core.HarnessController;
import com.talverex.app.util.PreviewPageSession;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Deploys the guest stand-in and starts its Web from the launch tab, as a user does. */
final class WebFixture {
    private static ServiceController<HarnessService> service;

    private WebFixture() {}

    static PreviewPageSession.Identity start(Application app) throws Exception {
        GuestFixture.app();
        for (String line : Files.readAllLines(Paths.get("/proc/self/status"))) {
            if (line.startsWith("Uid:")) ShadowProcess.setUid(Integer.parseInt(line.substring(4).trim().split("\\s+")[0]));
        }
        GuestFixture.deploy(app);
        app.getSharedPreferences(ConfigStore.PREFS, Context.MODE_PRIVATE).edit().putBoolean("welcomed", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.homeIntent(app).putExtra("open_launch", true)).setup().get();
        main.findViewById(R.id.launch_start).performClick();
        Intent promote;
        while ((promote = shadowOf(app).getNextStartedService()) != null
                && !HarnessService.class.getName().equals(promote.getComponent().getClassName())) { }
        service = Robolectric.buildService(HarnessService.class, promote).create().startCommand(0, 1);
        HarnessController controller = HarnessController.get(app);
        assertTrue(controller.startFailure(),
                GuestFixture.until(() -> controller.getReadyWebPageIdentity() != null, 20_000L));
        GuestFixture.idle(1000L);
        return controller.getReadyWebPageIdentity();
    }

    /** Stops the Web and ends the service, which would otherwise outlive this test's application. */
    static void stop(Application app) {
        HarnessController.get(app).stopWeb();
        if (service != null) service.destroy();
        service = null;
    }

    /** What the page's browser reports once its current address has loaded. */
    static void loaded(WebView web) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, web.getUrl(), null);
        client.onPageFinished(web, web.getUrl());
    }

    /** The session cookie the stand-in sets for a browser visiting the auth URL. */
    static String cookie(String authUrl) throws IOException {
        HttpURLConnection visit = (HttpURLConnection) new URL(authUrl).openConnection();
        visit.setInstanceFollowRedirects(false);
        visit.setRequestProperty("Sec-Fetch-Mode", "navigate");
        visit.getResponseCode();
        return visit.getHeaderField("Set-Cookie").split(";", 2)[0];
    }
}
