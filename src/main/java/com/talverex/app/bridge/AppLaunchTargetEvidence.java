/*
 * Wraps a package name as app-launch target evidence. The name must pass
 * ScreenConfirmationPolicy.validPackage or the constructor throws, so every instance holds an
 * accepted name, and kind is one fixed string.
 */
package com.talverex.app.bridge;

import com.talverex.app.capabilities.TargetEvidence;
import com.talverex.app.util.ScreenConfirmationPolicy;

/** Target evidence for launching an application identified by its package name. */
public final class AppLaunchTargetEvidence implements TargetEvidence {
  public final String packageName;

  public AppLaunchTargetEvidence(String packageName) {
    if (!ScreenConfirmationPolicy.validPackage(packageName)) {
      throw new IllegalArgumentException("INVALID_APPLICATION_TARGET");
    }
    this.packageName = packageName;
  }

  @Override
  public String kind() {
    return "android-application-launch";
  }
}
