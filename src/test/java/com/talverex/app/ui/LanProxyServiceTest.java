package com.talverex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.talverex.app.LanProxyService;
import com.talverex.app.R;
import com.talverex.app.core.GuestFixture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class LanProxyServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        WebFixture.stop(app);
    }

    @Test
    public void lanClientSignsInAndReachesThePageWithTheRuntimeCookie() throws Exception {
        WebFixture.start(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, MainActivity.homeIntent(app)).setup().get();
        main.findViewById(R.id.nav_settings).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.config_lan_password).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        fill(dialog.getWindow().getDecorView(), "garden-path-42");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.config_lan_mode).performClick();
        Intent started;
        while (!LanProxyService.class.getName().equals((started = shadowOf(app).getNextStartedService()).getComponent().getClassName())) { }
        Robolectric.buildService(LanProxyService.class, started).create().startCommand(0, 1);
        assertTrue(GuestFixture.until(() -> LanProxyService.port() > 0, 5_000L));
        String lan = "http://127.0.0.1:" + LanProxyService.port() + "/";

        assertEquals(401, call(lan, "GET", null, null).getResponseCode());
        assertEquals(401, call(lan + "__dsha_lan/login", "POST", null, "password=wrong-password").getResponseCode());
        HttpURLConnection login = call(lan + "__dsha_lan/login", "POST", null, "password=garden-path-42");
        assertEquals(303, login.getResponseCode());
        HttpURLConnection page = call(lan, "GET", login.getHeaderField("Set-Cookie").split(";", 2)[0], null);
        assertEquals(200, page.getResponseCode());
        String body = new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(body, body.contains("DSH 0.2.2-rc.1"));
    }

    @Test
    public void cookieOfAnOlderRunOrWithLineBreaksIsRefused() {
        long current = LanProxyService.authGeneration();
        assertFalse(LanProxyService.setDshAuthCookie("dsh_session=a", current - 1));
        assertFalse(LanProxyService.setDshAuthCookie("dsh_session=c\r\nX: y", current));
        assertTrue(LanProxyService.setDshAuthCookie("dsh_session=b", current));
    }

    private static void fill(View view, String text) {
        if (view instanceof EditText field) field.setText(text);
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) fill(group.getChildAt(i), text);
        }
    }

    private static HttpURLConnection call(String url, String method, String cookie, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        if (form != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }
}
