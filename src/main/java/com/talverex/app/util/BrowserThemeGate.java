/*
 * Filters theme-color reports from a preview page. A report is accepted only from one reporter
 * object for one page identity, only when it echoes this gate's random nonce, and only with a
 * strictly increasing sequence number. Because accept runs under a lock, the checks and the
 * sequence update happen together.
 */
package com.talverex.app.util;

import java.util.UUID;

/** Accepts page-authored theme-color reports only from one current preview page and generation. */
public final class BrowserThemeGate {
  private final Object owner;
  private final PreviewPageSession.Identity identity;
  /**
   * The nonce is 32 hex characters taken from a random UUID with its dashes removed, and each
   * report must repeat it exactly.
   */
  private final String nonce = UUID.randomUUID().toString().replace("-", "");
  /**
   * Starting at -1 lets the first accepted report use sequence 0.
   */
  private long sequence = -1;

  public BrowserThemeGate(Object owner, PreviewPageSession.Identity identity) {
    if (owner == null || identity == null) throw new IllegalArgumentException("BROWSER_THEME_IDENTITY");
    this.owner = owner;
    this.identity = identity;
  }
  public String nonce() { return nonce; }
  public PreviewPageSession.Identity identity() { return identity; }
  /**
   * Compares by reference, not equals, so only the exact owner object counts.
   */
  public boolean owns(Object reporter) { return reporter == owner; }

  /** Returns true only for a fresh report after every identity check passes. */
  public boolean accept(Object reporter, PreviewPageSession.Identity reporterIdentity,
      String reportNonce, long eventGeneration, String documentInstanceId,
      long eventSequence, boolean sameDocument, String documentServiceBaseUrl) {
    synchronized (this) {
      // Every condition must hold. The service check derives a loopback base URL from the
      // identity's auth URL and compares it with the document's base URL.
      if (reporter != owner || !sameDocument || !identity.equals(reporterIdentity)
          || !nonce.equals(reportNonce) || eventGeneration != identity.generation()
          || !identity.instanceId().equals(documentInstanceId)
          || !WebPreviewPolicy.sameService(
              WebPreviewPolicy.loopbackBaseUrl(identity.authUrl()), documentServiceBaseUrl)
          || eventSequence < 0 || eventSequence > 9007199254740991L || eventSequence <= sequence) {
        return false;
      }
      // The sequence is recorded only after all checks pass, so rejected reports never move it
      // forward. Replaying an accepted number, or sending an older one, then fails.
      sequence = eventSequence;
      return true;
    }
  }
}
