/*
 * Gates local listeners on the local-network permission. Once the permission is held, the device
 * bridge and the LAN proxy start according to stored settings.
 */
package com.talverex.app.bridge;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.talverex.app.DeviceBridgeService;
import com.talverex.app.LanProxyService;
import com.talverex.app.core.ConfigStore;
import com.talverex.app.core.HarnessController;

/** Runtime local network permission check for local listeners. */
public final class LocalNetworkAccess {
  public static final String PERMISSION = "android.permission.ACCESS_LOCAL_NETWORK";

  private LocalNetworkAccess() {}

  public static boolean granted(Context context) {
    // Below SDK level 37 no check is made and access counts as granted. From 37 on, the runtime
    // permission must be granted.
    return Build.VERSION.SDK_INT < 37 || context.checkSelfPermission(PERMISSION)
        == PackageManager.PERMISSION_GRANTED;
  }

  /** Starts the configured local-network features once the permission is granted. */
  public static void applyConfiguredFeatures(Context context) {
    // Without the permission nothing starts and nothing is recorded, so calling again after a
    // grant starts the features.
    if (!granted(context)) {
      return;
    }
    Context application = context.getApplicationContext();
    // Each feature is checked separately, so the ADB bridge and the LAN proxy can be enabled
    // independently.
    if (DeviceBridgeService.isAdbEnabled(application)) {
      DeviceBridgeService.apply(application);
    }
    if (new ConfigStore(application).isLanMode()) {
      HarnessController harness = HarnessController.get(application);
      // The proxy gets the rootfs path, the web port and the web generation from the
      // HarnessController.
      LanProxyService.start(
          harness.proot().getRootfsDir().getAbsolutePath(),
          application,
          harness.getWebPort(),
          harness.getWebGeneration());
    }
  }
}
