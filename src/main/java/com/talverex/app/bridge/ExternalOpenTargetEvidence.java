/*
 * Holds a URI and its scheme as external-open target evidence. Both must be non-null and
 * non-empty. kind embeds the scheme, so scheme "https" gives "external-open:https".
 */
package com.talverex.app.bridge;

import com.talverex.app.capabilities.TargetEvidence;

/** Target evidence for opening a URI externally. */
public final class ExternalOpenTargetEvidence implements TargetEvidence {
  public final String uri;
  public final String scheme;

  public ExternalOpenTargetEvidence(String uri, String scheme) {
    if (uri == null || uri.isEmpty() || scheme == null || scheme.isEmpty()) {
      throw new IllegalArgumentException("EXTERNAL_TARGET_INVALID");
    }
    this.uri = uri;
    this.scheme = scheme;
  }

  @Override
  public String kind() {
    return "external-open:" + scheme;
  }
}
