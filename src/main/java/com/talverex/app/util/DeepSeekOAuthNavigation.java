/*
 * Accepts a navigation only when both services are the same and the target is an https URL on the
 * default port with no user info or fragment. The host must be platform.deepseek.com and the path
 * exactly "/dsh/authorize"; any query is allowed.
 */
package com.talverex.app.util;

import java.net.URI;

/** Allows only the exact service-owned OAuth handoff URL. */
public final class DeepSeekOAuthNavigation {
  private DeepSeekOAuthNavigation() {}

  public static boolean allowed(String currentService, String candidateService, String target) {
    if (!WebPreviewPolicy.sameService(currentService, candidateService) || target == null
        || target.length() > 65536) {
      return false;
    }
    try {
      URI uri = new URI(target);
      return "https".equals(uri.getScheme())
          && "platform.deepseek.com".equalsIgnoreCase(uri.getHost())
          && (uri.getPort() == -1 || uri.getPort() == 443)
          && uri.getRawUserInfo() == null
          && "/dsh/authorize".equals(uri.getRawPath())
          && uri.getRawFragment() == null;
    } catch (Exception e) {
      // Unparseable targets are rejected.
      return false;
    }
  }
}
