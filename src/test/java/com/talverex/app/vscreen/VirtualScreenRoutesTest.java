package com.talverex.app.vscreen;

import static org.junit.Assert.assertEquals;

import com.talverex.app.BridgeFixture;
import com.talverex.app.HttpShellService;
import com.talverex.app.RootShell;
import com.talverex.app.core.ConfigStore;
import com.talverex.app.screen.ScreenMode;
import com.talverex.app.util.ScreenModePolicy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The agent's /vscreen/* routes: only in the user's virtual mode, and not while paused. */
@RunWith(RobolectricTestRunner.class)
public class VirtualScreenRoutesTest {
    @After
    public void noHost() {
        VirtualScreenManager.host = null;
    }

    @Test
    public void theAgentTouchesTheVirtualScreenOnlyInVirtualModeAndUnpaused() throws Exception {
        ReflectionHelpers.setStaticField(VirtualScreenManager.class, "instance", null);
        try (BridgeFixture fixture = new BridgeFixture().open()) {
            assertEquals("409 {\"ok\":false,\"error\":\"SCREEN_MODE_OFF\",\"nextAction\":\"CHECK_STATUS\"}",
                    fixture.call("/vscreen/tap", "{\"x\":10,\"y\":10}"));
            ReflectionHelpers.setStaticField(RootShell.class, "suPaths", new String[]{new File("stubs/root/su").getAbsolutePath()});
            new ConfigStore(fixture.app).setRootShellAllowed(true);
            VirtualScreenManager.host = new VirtualScreenHostStandIn();
            assertEquals("", ScreenMode.request(fixture.app, ScreenModePolicy.Mode.VIRTUAL, "portrait").code);
            JSONObject tap = new JSONObject(fixture.call("/vscreen/tap", "{\"x\":10,\"y\":10}").substring(4));
            assertEquals(VirtualScreenManager.from(fixture.app).status().getInt("displayId"), tap.getInt("displayId"));
            assertEquals(2, new JSONObject(fixture.call("/vscreen/status", "{}").substring(4)).getLong("frameSeq"));
            HttpShellService.setScreenPaused(fixture.app, true);
            assertEquals("SCREEN_PAUSED", new JSONObject(fixture.call("/vscreen/tap", "{\"x\":10,\"y\":10}")
                    .substring(4)).getString("error"));
            assertEquals("", VirtualScreenManager.from(fixture.app).stop());
        }
    }
}
