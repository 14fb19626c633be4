/*
 * A screenless trampoline activity that decides where an app entry should land and then removes
 * its own task. pending() wraps a legacy MainActivity intent as an extra, and onCreate routes once
 * from it. route() launches that legacy intent unless the stored settings call for the web entry.
 * In that case it first tries to bring back a live browser, then the web auth page, and finally
 * falls back to the main screen flagged as an app entry.
 */
package com.talverex.app.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.talverex.app.core.ConfigStore;
import com.talverex.app.core.HarnessController;
import com.talverex.app.util.EntryTarget;

/** Routes an app entry to the live browser, the web auth page or the main screen. */
public final class AppEntryRouterActivity extends Activity {
    static final String EXTRA_APP_ENTRY = "dsha-app-entry";
    static final String EXTRA_LEGACY = "dsha-entry-legacy";

    /**
     * The caller's flags go straight to PendingIntent.getActivity; the legacy intent travels as a
     * parcelable extra.
     */
    public static PendingIntent pending(Context context, int requestCode, Intent legacy, int flags) {
        Intent target = new Intent(context, AppEntryRouterActivity.class)
                .putExtra(EXTRA_LEGACY, legacy)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return PendingIntent.getActivity(context, requestCode, target, flags);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);
        // Routing happens only on first creation; a recreated instance skips it but still
        // finishes.
        if (savedInstanceState == null) {
            try {
                route();
            } catch (RuntimeException error) {
                Log.w("DSHA", "APP_ENTRY_ROUTE: " + error.getClass().getSimpleName());
                startActivity(MainActivity.homeIntent(this));
            }
        }
        // Runs on every path, so the router never stays in recents; no-animation overrides on both
        // sides hide it.
        finishAndRemoveTask();
        overridePendingTransition(0, 0);
    }

    private void route() {
        ConfigStore configStore = new ConfigStore(this);
        Intent legacy = legacy();
        // The entry target, welcome flag and startup-recovery request together decide whether this
        // entry goes to the web.
        if (!EntryTarget.notificationWeb(configStore.getEntryTarget(),
                configStore.isWelcomed(), configStore.isStartupRecoveryRequested())) {
            Log.i("DSHA", "APP_ENTRY_ROUTE MAIN");
            startActivity(legacy);
            return;
        }
        // True means an existing browser was brought forward, so nothing else is started.
        if (BrowserTasks.returnToLiveBrowser(this)) {
            Log.i("DSHA", "APP_ENTRY_ROUTE RETURN_WEB");
            return;
        }
        HarnessController controller = HarnessController.get(this);
        String authUrl = controller.getWebAuthUrl();
        // Opens the auth page only when no browser return is pending, a non-empty URL exists, and
        // the controller is neither stopping nor stopped by the user.
        if (!BrowserTasks.returnPending() && authUrl != null && !authUrl.isEmpty()
                && !controller.isStopping() && !controller.isUserStopped()) {
            Log.i("DSHA", "APP_ENTRY_ROUTE OPEN_WEB");
            startActivity(WebPreviewActivity.intent(this, authUrl, null));
            return;
        }
        Log.i("DSHA", "APP_ENTRY_ROUTE MAIN_ENTRY");
        Intent main = MainActivity.navigationIntent(this)
                .putExtra(EXTRA_APP_ENTRY, true)
                .putExtra("open_launch", true);
        // Makes sure the launch intent carries no native-home extra, whatever navigationIntent
        // set.
        main.removeExtra("dsha-native-home");
        startActivity(main);
    }

    private Intent legacy() {
        Intent legacy = getIntent().getParcelableExtra(EXTRA_LEGACY);
        // Only an explicit intent for MainActivity in this package is reused; a missing extra or
        // any other target falls back to homeIntent.
        if (legacy == null || legacy.getComponent() == null
                || !getPackageName().equals(legacy.getComponent().getPackageName())
                || !MainActivity.class.getName().equals(legacy.getComponent().getClassName())) {
            return MainActivity.homeIntent(this);
        }
        return legacy.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
