package com.talverex.app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.talverex.app.util.NativeConsentPolicy;
import com.talverex.app.util.NativeConsentPolicy.ReadState;
import com.talverex.app.util.ScreenConfirmationPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeviceGrantsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(DeviceGrants.PREFS, Context.MODE_PRIVATE);

    @Test
    public void malformedConsentDeniesRefusesSavesAndRebuildsOffPastEveryRevision() {
        DeviceGrants grants = new DeviceGrants(app);
        grants.setGlobalAllowed(true);
        long revision = grants.consentSnapshot().revision();
        prefs.edit().putString("native_consent", "2\ntrue\nseven").commit();

        NativeConsentPolicy.Snapshot broken = grants.consentSnapshot();
        assertEquals(ReadState.MALFORMED, broken.readState());
        assertFalse(grants.consentPolicy().globalAllow());
        grants.setGlobalAllowed(true);
        assertEquals(NativeConsentPolicy.SaveState.INVALID_RECORD, grants.consentSnapshot().saveState());
        assertEquals(ReadState.MALFORMED, grants.consentSnapshot().readState());

        DeviceGrants.ConsentRecovery recovery = grants.prepareConsentRecovery();
        grants.rebuildConsentDisabled(recovery);
        NativeConsentPolicy.Snapshot rebuilt = grants.consentSnapshot();
        assertEquals(ReadState.OFF, rebuilt.readState());
        assertEquals(revision + 1, rebuilt.revision());
        assertEquals("2\ntrue\nseven", prefs.getString("native_consent_kept", null));
        assertNull(grants.prepareConsentRecovery());
    }

    @Test
    public void unreadableRecordNeedsReconfirmationAfterItReadsAgain() {
        DeviceGrants grants = new DeviceGrants(app);
        grants.setGlobalAllowed(true);
        prefs.edit().putInt("native_consent", 3).commit();
        assertEquals(ReadState.READ_UNAVAILABLE, grants.consentSnapshot().readState());
        prefs.edit().putString("native_consent", "2\ntrue\n9").commit();
        assertEquals(ReadState.RECONFIRM_REQUIRED, grants.consentSnapshot().readState());
        assertFalse(grants.consentPolicy().globalAllow());
        grants.setGlobalAllowed(false);
        assertEquals(ReadState.OFF, grants.consentSnapshot().readState());
        assertEquals(10, grants.consentSnapshot().revision());
    }

    @Test
    public void invalidScreenRulesAreNotSaved() {
        DeviceGrants grants = new DeviceGrants(app);
        assertTrue(grants.setScreenPolicy(ScreenConfirmationPolicy.Mode.CUSTOM,
                Map.of("com.example.mail", ScreenConfirmationPolicy.Rule.ALLOW)));
        assertFalse(grants.setScreenPolicy(ScreenConfirmationPolicy.Mode.ALLOW_ALL,
                Map.of("mail", ScreenConfirmationPolicy.Rule.ALLOW)));
        assertEquals(ScreenConfirmationPolicy.Mode.CUSTOM, grants.screenPolicy().mode);
        assertFalse(grants.setSensitiveScreenApps(java.util.Set.of("com.example.bank"), java.util.Set.of("com.example.bank")));
        assertTrue(grants.sensitiveScreenPolicy().trustApps().isEmpty());
    }
}
