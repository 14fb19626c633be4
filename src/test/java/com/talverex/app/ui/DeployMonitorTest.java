package com.talverex.app.ui;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.talverex.app.core.BackupTask;
import com.talverex.app.core.GuestFixture;
import com.talverex.app.core.HarnessController;
import com.talverex.app.util.BoundedProcessRunner;
import com.talverex.app.util.RuntimeWorkPort;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeployMonitorTest {
    @Test
    public void startDeploymentShowsProgressThenInstallsTheRuntime() throws Exception {
        Context app = GuestFixture.app();
        // Labelled runtime work holds the task in its first stage until it ends.
        RuntimeWorkPort.Work terminal = RuntimeWorkPort.begin("terminal");
        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        GuestFixture.view(activity.getWindow().getDecorView(), "Start deployment").performClick();
        BackupTask task = BackupTask.get(app);
        assertTrue(task.busy());
        assertTrue(GuestFixture.until(() -> task.snapshot().lastStage.startsWith("正在停止 Web"), 10_000L));
        GuestFixture.idle(1_500L);

        DeployCapsule capsule = find(activity.getWindow().getDecorView());
        assertEquals("Deploying", capsule.view().label());
        assertEquals("1/8", DeployCapsule.counterText(capsule.view()));
        capsule.performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(GuestFixture.texts(sheet.getWindow().getDecorView()).contains("Step 1 of 8 · Prepare deployment"));
        ShadowNotificationManager shade = shadowOf(app.getSystemService(NotificationManager.class));
        Notification shown = shade.getNotification(DeployNotification.ID);
        assertEquals("Runtime deployment", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Step 1 of 8 · Prepare deployment", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        terminal.close();
        assertTrue(GuestFixture.awaitTask(app).startsWith("SUCCEEDED"));
        assertEquals("检查启动配置…", task.snapshot().lastStage);
        assertTrue(GuestFixture.until(() -> capsule.view().label().equals("Environment ready"), 10_000L));
        shown = shade.getNotification(DeployNotification.ID);
        assertEquals("The runtime is deployed and passed its checks.", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(0, shown.flags & Notification.FLAG_ONGOING_EVENT);
        File linux = new File(app.getFilesDir(), "linux");
        assertEquals("0.2.2-rc.1\n", GuestFixture.read(new File(linux, ".offline-version")));
        Process dsh = HarnessController.get(app).proot().execRootfs("dsh --version");
        assertEquals("0.2.2-rc.1", BoundedProcessRunner.collect(dsh, 20_000L, 4096, Process::destroy).output.trim());
    }

    private static DeployCapsule find(android.view.View view) {
        if (view instanceof DeployCapsule) return (DeployCapsule) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                DeployCapsule found = find(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
