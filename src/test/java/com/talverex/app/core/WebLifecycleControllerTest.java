package com.talverex.app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talverex.app.HarnessServiceTest;
import com.talverex.app.util.PreviewPageSession;
import com.talverex.app.util.StartupTrace;
import com.talverex.app.util.WebStartProtection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;


@RunWith(RobolectricTestRunner.class)
public class WebLifecycleControllerTest {
    @Test
    public void aLiveRunRecordedByAnEarlierAppProcessIsTakenOverAndAStoppedOneIsNot() throws Exception {
        Context app = GuestFixture.app();
        ShadowProcess.setUid(HarnessServiceTest.realUid());
        GuestFixture.deploy(app);
        HarnessController controller = HarnessController.get(app);
        WebStartProtection.Ticket ticket = controller.protection().begin();
        assertTrue(controller.protection().promote(ticket.id(), this, () -> true));
        assertTrue(controller.startProtectedWeb(ticket, false, false, null));
        assertTrue(GuestFixture.until(() -> controller.getReadyWebPageIdentity() != null, 20_000L));
        PreviewPageSession.Identity ready = controller.getReadyWebPageIdentity();

        HarnessSessionState next = new HarnessSessionState();
        WebLifecycleController later = new WebLifecycleController(app, controller.config(), controller.proot(),
                next, new StartupTrace(), () -> {});
        assertEquals(WebSessionRecovery.Result.RESTORED, later.recover().result());
        assertEquals(ready, next.currentRun.identity);
        assertEquals(ready.generation(), next.lifecycle.generation());

        assertTrue(controller.stopWeb());
        WebLifecycleController after = new WebLifecycleController(app, controller.config(), controller.proot(),
                new HarnessSessionState(), new StartupTrace(), () -> {});
        assertEquals(WebSessionRecovery.Result.NONE, after.recover().result());
    }
}
