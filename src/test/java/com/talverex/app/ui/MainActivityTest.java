package com.talverex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.talverex.app.R;
import com.talverex.app.core.BackupTask;
import com.talverex.app.core.ConfigStore;
import com.talverex.app.core.GuestFixture;
import com.talverex.app.util.BackupTaskKinds;
import com.talverex.app.util.DeployStages;
import com.talverex.app.util.RecoveryBannerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity start(Intent intent) {
        GuestFixture.welcome(app);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void welcomedShowsTabsAndSettingsList() {
        MainActivity main = start(MainActivity.homeIntent(app));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof LaunchFragment);
        main.findViewById(R.id.nav_settings).performClick();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof SettingsFragment);
        assertNotNull(main.findViewById(R.id.settings_theme));
    }

    @Test
    public void pluginsTabSurvivesARecreateAndSwitchesBack() {
        GuestFixture.welcome(app);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                MainActivity.homeIntent(app).putExtra("open_plugins", true)).setup();
        MainActivity main = controller.recreate().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof PluginsFragment);
        main.findViewById(R.id.nav_launch).performClick();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof LaunchFragment);
    }

    @Test
    public void notWelcomedStartsOnboarding() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void quickActionsShowAboutAndOpenDownloadsAndNoRuntimeRowsWithoutARuntime() throws Exception {
        MainActivity main = start(MainActivity.homeIntent(app));
        EnvironmentNoticeBanner banner = main.findViewById(R.id.environment_recovery_banner);
        assertTrue(GuestFixture.until(() -> banner.kind() == RecoveryBannerState.Kind.AWAITING_CONFIRMATION, 20_000L));
        main.findViewById(R.id.btn_more).performClick();
        View popup = Shadows.shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals(View.GONE, popup.findViewById(R.id.quick_action_environment).getVisibility());
        popup.findViewById(R.id.quick_action_about).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<>();
        about.getWindow().getDecorView().findViewsWithText(found, "does not include release notes",
                View.FIND_VIEWS_WITH_TEXT);
        assertTrue(about.isShowing() && !found.isEmpty());
        main.findViewById(R.id.btn_more).performClick();
        Shadows.shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.quick_action_downloads).performClick();
        assertEquals(FileTransfersActivity.class.getName(),
                Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void limitedEntryShowsTheEnvironmentNoticeOnTheLaunchTab() throws Exception {
        MainActivity main = start(MainActivity.homeIntent(app).putExtra("limited_entry", true));
        EnvironmentNoticeBanner banner = main.findViewById(R.id.environment_recovery_banner);
        for (long end = System.currentTimeMillis() + 20_000L;
                banner.kind() == RecoveryBannerState.Kind.CHECKING && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(RecoveryBannerState.Kind.LIMITED, banner.kind());
        assertEquals(View.VISIBLE, banner.getVisibility());
        main.findViewById(R.id.nav_plugins).performClick();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void aDeploymentEndingOnTheLaunchTabEnablesStartAndClearsTheNotice() throws Exception {
        Application app = (Application) GuestFixture.app();
        GuestFixture.welcome(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, MainActivity.homeIntent(app)).setup().get();
        View start = main.findViewById(R.id.launch_start);
        EnvironmentNoticeBanner banner = main.findViewById(R.id.environment_recovery_banner);
        assertTrue(GuestFixture.until(() -> banner.kind() == RecoveryBannerState.Kind.AWAITING_CONFIRMATION, 20_000L));
        assertFalse(start.isEnabled());
        assertTrue(BackupTask.get(app).updateEnvironment(true));
        DeployCapsule capsule = (DeployCapsule) ((ViewGroup) main.findViewById(R.id.app_bar)).getChildAt(1);
        assertTrue(GuestFixture.until(() -> capsule.view().phase == DeployStages.Phase.SUCCEEDED, 60_000L));
        // The clock stands still from here, so no periodic refresh runs: the task's end alone redraws.
        for (long end = System.currentTimeMillis() + 10_000L;
                banner.kind() != RecoveryBannerState.Kind.NONE && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(RecoveryBannerState.Kind.NONE, banner.kind());
        assertTrue(start.isEnabled());
    }

    @Test
    public void entryUpdatesAnOlderRuntimeOnceAndShowsTheTaskInTheAppBar() throws Exception {
        Application app = (Application) GuestFixture.app();
        GuestFixture.deploy(app);
        File linux = new File(app.getFilesDir(), "linux");
        String older = "{\"runtimeId\":\"dsha-guest-stand-in\",\"dshVersion\":\"0.2.1-rc.5\",\"baseVersion\":\"stand-in-1\"}";
        GuestFixture.write(new File(linux, ".runtime-descriptor.json"), older);
        GuestFixture.write(new File(linux, "ubuntu/root/.dsh/script-version"), "0.2.1-rc.5\n");
        BackupTask task = BackupTask.get(app);
        long before = task.snapshot().id;
        new ConfigStore(app).setWelcomed(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, MainActivity.homeIntent(app)).setup().get();
        DeployCapsule capsule = (DeployCapsule) ((ViewGroup) main.findViewById(R.id.app_bar)).getChildAt(1);
        assertTrue(GuestFixture.until(() -> capsule.view().phase == DeployStages.Phase.SUCCEEDED, 30_000L));
        long updated = task.snapshot().id;
        assertTrue(updated != before && BackupTaskKinds.UPDATE_RUNTIME.equals(task.snapshot().kind));
        assertTrue(GuestFixture.read(new File(linux, ".runtime-descriptor.json")).contains("0.2.2-rc.1"));
        GuestFixture.idle(8_000L);
        assertFalse(capsule.view().visible());

        GuestFixture.write(new File(linux, ".runtime-descriptor.json"), older);
        Robolectric.buildActivity(MainActivity.class, MainActivity.homeIntent(app)).setup();
        GuestFixture.until(() -> false, 1_000L);
        assertEquals(updated, task.snapshot().id);
    }
}
