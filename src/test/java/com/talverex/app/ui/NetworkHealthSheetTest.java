package com.talverex.app.ui;

import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.talverex.app.R;
import com.talverex.app.core.GuestFixture;
import com.talverex.app.nethealth.NetworkHealthMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkHealthSheetTest {
    @Test
    public void checkNowWithoutNetworkShowsVerdictAndCopiesReport() throws Exception {
        Context app = GuestFixture.app();
        // No active network, so the check never reaches the live probe.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        // The monitor is per process; an earlier test's one would hold that test's application.
        ReflectionHelpers.setStaticField(NetworkHealthMonitor.class, "instance", null);
        DiagnosticActivity page = Robolectric.buildActivity(DiagnosticActivity.class).setup().get();
        page.findViewById(R.id.diagnostic_tools_network).performClick();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        GuestFixture.view(sheet, "Check now").performClick();
        assertTrue(GuestFixture.until(() -> GuestFixture.texts(sheet).contains("net=none"), 10_000L));
        assertTrue(GuestFixture.texts(sheet).contains("No network issues found"));
        GuestFixture.view(sheet, "Copy check report").performClick();
        String report = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(report, report.startsWith("DSHA_NET_HEALTH_CHECK_V1\nverdict=OK\nevidence=web=0 fgs=0 net=none")
                && report.contains("probe_host=api.deepseek.com"));
    }
}
