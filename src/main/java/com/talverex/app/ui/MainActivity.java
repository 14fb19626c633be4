package com.talverex.app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.talverex.app.R;
import com.talverex.app.core.ConfigStore;
import com.talverex.app.core.EnvironmentAccess;
import com.talverex.app.core.HarnessController;
import com.talverex.app.util.CurrentReleaseNotes;
import com.talverex.app.util.DeployDisplay;
import com.talverex.app.util.DeployStages;
import com.talverex.app.util.MainRecreatePolicy;
import com.talverex.app.util.QuickActions;
import com.talverex.app.util.RecoveryBannerState;
import com.talverex.app.util.TaskNavigationPolicy;
import com.talverex.app.util.UiText;

import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** The launcher: four tabs (launch, plugins, settings, terminal) over the environment notice. */
public class MainActivity extends AppCompatActivity {
    private static final int[] TABS = {R.id.nav_launch, R.id.nav_plugins, R.id.nav_settings, R.id.nav_terminal};
    private static final String STATE_TAB = "main_tab";
    /** Identifies this process in saved state, so a recreate here skips the entry gate. */
    private static final String PROCESS = UUID.randomUUID().toString();
    private static final Executor IO = Executors.newSingleThreadExecutor();
    private static final long BANNER_REFRESH_MS = 2_500L;
    /** This process passed the entry gate. */
    private static boolean admitted;

    private final MainEntryGate gate = new MainEntryGate();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            renderBanner();
            if (deploy != null) renderDeploy(deploy.current());
            ui.postDelayed(this, BANNER_REFRESH_MS);
        }
    };
    private int tab = R.id.nav_launch;
    private boolean checking;
    private boolean maintenance;
    private BottomNavigationView bottomNav;
    private ShellRail rail;
    private EnvironmentNoticeBanner banner;
    private DeployCapsule capsule;
    private DeployMonitor deploy;

    public static Intent homeIntent(Context context) {
        return BrowserTasks.homeIntent(context);
    }

    public static Intent navigationIntent(Context context) {
        return BrowserTasks.navigationIntent(context);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        if (!new ConfigStore(this).isWelcomed()) {
            startActivity(new Intent(this, OnboardingActivity.class));
            finish();
            return;
        }
        if (BrowserTasks.duplicateLauncher(this, state)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        BrowserTasks.rememberMain(this);
        bottomNav = findViewById(R.id.bottom_nav);
        rail = findViewById(R.id.shell_rail);
        banner = findViewById(R.id.environment_recovery_banner);
        boolean wide = getResources().getConfiguration().screenWidthDp >= 600;
        rail.setVisibility(wide ? View.VISIBLE : View.GONE);
        bottomNav.setVisibility(wide ? View.GONE : View.VISIBLE);
        Menu menu = bottomNav.getMenu();
        menu.findItem(R.id.nav_launch).setTitle(UiText.choose("启动", "Launch"));
        menu.findItem(R.id.nav_plugins).setTitle(UiText.choose("插件", "Plugins"));
        menu.findItem(R.id.nav_settings).setTitle(UiText.choose("设置", "Settings"));
        menu.findItem(R.id.nav_terminal).setTitle(UiText.choose("终端", "Terminal"));
        bottomNav.setOnItemSelectedListener(item -> {
            select(item.getItemId());
            return true;
        });
        rail.setOnItemSelectedListener(this::select);
        findViewById(R.id.btn_more).setContentDescription(UiText.choose("更多", "More"));
        findViewById(R.id.btn_more).setOnClickListener(this::showQuickActions);
        banner.setOnClickListener(v -> openEnvironment());
        capsule = new DeployCapsule(this);
        capsule.setOnOpen(() -> DeployTaskSheet.show(this, deploy, false, null));
        ((ViewGroup) findViewById(R.id.app_bar)).addView(capsule, 1);
        deploy = new DeployMonitor(this, this, view -> runOnUiThread(() -> {
            renderDeploy(view);
            if (view.phase != DeployStages.Phase.RUNNING) followRuntime();
        }));
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                back();
            }
        });
        if (state != null && getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null) {
            tab = state.getInt(STATE_TAB, tab);
            mark(tab);
        } else {
            route(getIntent(), true);
        }
        if (!MainRecreatePolicy.skipEntryGate(state == null ? null
                : state.getString(MainRecreatePolicy.STATE_KEY), PROCESS, admitted)) {
            checkEntry();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        route(intent, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirstRunWebStart.schedule(this, getIntent());
        ui.removeCallbacks(refresh);
        ui.post(refresh);
    }

    @Override
    protected void onPause() {
        ui.removeCallbacks(refresh);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt(STATE_TAB, tab);
        if (admitted) out.putString(MainRecreatePolicy.STATE_KEY, PROCESS);
    }

    @Override
    protected void onDestroy() {
        gate.cancel();
        super.onDestroy();
    }

    /** Opens the terminal tab and hands it argv to run. */
    public void openTerminalWithCommand(String[] argv, String label) {
        select(R.id.nav_terminal);
        Fragment page = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (page instanceof TerminalFragment) ((TerminalFragment) page).runCommand(argv, label);
    }

    /** A fresh start opens the launch tab; a later intent changes tab only when it names one. */
    private void route(Intent intent, boolean fresh) {
        BrowserTasks.entry("MAIN", intent);
        if (BrowserTasks.nativeDestination(intent)) BrowserTasks.nativeNavigation();
        if (intent.getBooleanExtra("open_plugins", false)) select(R.id.nav_plugins);
        else if (intent.getBooleanExtra("open_terminal", false)) select(R.id.nav_terminal);
        else if (fresh || intent.getBooleanExtra("open_launch", false)) select(R.id.nav_launch);
    }

    /** Shows a tab's page; any settings page pushed over it is dropped first. */
    private void select(int id) {
        FragmentManager fragments = getSupportFragmentManager();
        if (fragments.getBackStackEntryCount() > 0) {
            fragments.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        if (id != tab || fragments.findFragmentById(R.id.fragment_container) == null) {
            UiMotion.tab(this, fragments.beginTransaction(), index(id) >= index(tab))
                    .replace(R.id.fragment_container, page(id))
                    .commitNow();
        }
        tab = id;
        mark(id);
        renderBanner();
    }

    private void mark(int id) {
        if (bottomNav.getSelectedItemId() != id) bottomNav.getMenu().findItem(id).setChecked(true);
        rail.setSelectedItemId(id);
    }

    private static int index(int id) {
        for (int i = 0; i < TABS.length; i++) if (TABS[i] == id) return i;
        return 0;
    }

    private static Fragment page(int id) {
        if (id == R.id.nav_plugins) return new PluginsFragment();
        if (id == R.id.nav_settings) return new SettingsFragment();
        if (id == R.id.nav_terminal) return new TerminalFragment();
        return new LaunchFragment();
    }

    private void back() {
        FragmentManager fragments = getSupportFragmentManager();
        if (TaskNavigationPolicy.back(fragments.getBackStackEntryCount(), false)
                == TaskNavigationPolicy.Back.POP_PAGE) {
            fragments.popBackStack();
        } else {
            BrowserTasks.exitMain(this);
        }
    }

    /** Checks off the UI thread whether pending host maintenance blocks the main entry. */
    private void checkEntry() {
        checking = true;
        Context app = getApplicationContext();
        gate.submit(IO, this::runOnUiThread,
                () -> {
                    HarnessController controller = HarnessController.get(app);
                    boolean blocked = MainEntryMaintenance.blocksEntry(controller);
                    // An admitted entry updates the runtime once per bundled candidate, unless
                    // limited entry was chosen for that candidate.
                    if (!blocked && !controller.config().isLimitedEntryAllowed(
                            EnvironmentAccess.limitedEntryKey(controller))) {
                        RuntimeMaintenanceStarter.autoStartUpdateIfEligible(app);
                    }
                    return blocked;
                },
                () -> !isFinishing() && !isDestroyed(),
                (needed, failed) -> {
                    checking = false;
                    maintenance = needed;
                    admitted = !needed && !failed;
                    renderBanner();
                });
    }

    /** The runtime task in the app bar; a success hides once it has been shown for a while. */
    private void renderDeploy(DeployStages.View view) {
        if (view.phase == DeployStages.Phase.SUCCEEDED && DeployDisplay.collapse(view.phase,
                DeployMonitor.successSeenAt(view.taskId), SystemClock.elapsedRealtime())) {
            DeployMonitor.collapse(view.taskId);
        }
        capsule.render(DeployMonitor.collapsed(view.taskId) ? DeployStages.idle() : view);
    }

    /** A runtime task ended (or none runs): the launch tab and the notice read the runtime again. */
    private void followRuntime() {
        Fragment page = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (page instanceof LaunchFragment) ((LaunchFragment) page).render();
        // The fresh reading's recovery covers pending maintenance; the entry check's flag is past.
        EnvironmentUiStatus.refresh(this, () -> runOnUiThread(() -> {
            maintenance = false;
            renderBanner();
        }));
    }

    /** The environment notice, shown on the launch tab only. */
    private void renderBanner() {
        if (banner == null) return;
        EnvironmentUiStatus.Snapshot status = EnvironmentUiStatus.get(this);
        RecoveryBannerState.Kind kind;
        String title;
        String detail;
        if (checking) {
            kind = RecoveryBannerState.Kind.CHECKING;
            title = UiText.choose("正在检查运行环境", "Checking the environment");
            detail = null;
        } else if (getIntent().getBooleanExtra("limited_entry", false) && !status.ready) {
            kind = RecoveryBannerState.Kind.LIMITED;
            title = UiText.choose("受限模式", "Limited mode");
            detail = UiText.choose("运行环境未就绪，部分功能不可用", "The environment is not ready; some features are unavailable");
        } else if (maintenance || status.recovery) {
            kind = RecoveryBannerState.Kind.AWAITING_CONFIRMATION;
            title = UiText.choose("运行环境需要维护", "The environment needs maintenance");
            detail = UiText.choose("点按查看并继续", "Tap to review and continue");
        } else if (status.repairs) {
            kind = RecoveryBannerState.Kind.REPAIR;
            title = UiText.choose("有待处理的启动修复", "A startup repair is pending");
            detail = UiText.choose("点按打开运行环境", "Tap to open the environment");
        } else {
            kind = RecoveryBannerState.Kind.NONE;
            title = null;
            detail = null;
        }
        banner.show(tab == R.id.nav_launch ? kind : RecoveryBannerState.Kind.NONE, title, detail);
    }

    private void openEnvironment() {
        startActivity(new Intent(this, RecoveryActivity.class));
    }

    private void showQuickActions(View anchor) {
        EnvironmentUiStatus.Snapshot status = EnvironmentUiStatus.get(this);
        // The environment and address rows only apply once an environment exists.
        QuickActionsBubble.show(this, anchor, status.ready,
                new QuickActionsBubble.Listener() {
                    @Override public void onAction(QuickActions.Action action) {
                        quickAction(action);
                    }

                    @Override public void onDismissed() {
                    }
                });
    }

    private void quickAction(QuickActions.Action action) {
        switch (action) {
            case DOWNLOADS:
                FileTransfersActivity.open(this);
                break;
            case ABOUT:
                CardSheet.show(this, UiText.choose("关于 DSHA", "About DSHA"), about());
                break;
            case ENVIRONMENT:
                openEnvironment();
                break;
            case ADDRESS:
                LanAccessUi.showAddresses(this);
                break;
        }
    }

    private String about() {
        String version = "";
        int build = 0;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (info.versionName != null) version = info.versionName;
            build = (int) info.getLongVersionCode();
        } catch (Exception ignored) {
            // Shown without a version.
        }
        return CurrentReleaseNotes.render(version, build, null, UiText.language());
    }
}
