/*
 * Collects renderer diagnostics from two sources. Native flags and main-frame load codes are
 * stored directly. A script report replaces the previous one only after a strict shape check.
 * snapshot merges both. Script facts appear there only when the caller's current nonce equals the
 * nonce of the last accepted report, and the report's age is given as a coarse bucket. All state
 * access is synchronized on the instance.
 */
package com.talverex.app.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;

/** Receives only Trial's closed diagnostic contract. */
public final class TrialRendererDiagnostic {
  /**
   * Every accepted payload must carry each of these keys with a Boolean value. Other keys are
   * ignored.
   */
  public static final Set<String> SCRIPT_FLAGS = Set.of(
      "webReady", "rootReady", "socketConstructed", "socketOpen", "socketClosed",
      "readyFrameSeen", "clientIdValid", "homeMatched", "matchedReady", "postAttempted",
      "postAck", "postNetworkError", "documentHidden", "navigatorOnline",
      "timerObserved", "freezeObserved");

  /**
   * nativeFlag accepts only these names and throws for any other.
   */
  private static final Set<String> NATIVE_FLAGS = Set.of(
      "bridgeSupported", "cookieCallback", "cookieAccepted", "pageStarted",
      "pageFinished", "viewAttached", "viewShown", "windowVisible", "sizePositive",
      "ownerResumed", "rendererGone", "closed");

  private final LongSupplier clock;
  private final Map<String, Object> nativeFacts = new LinkedHashMap<>();
  private String reportNonce;
  private Map<String, Object> scriptFacts = Collections.emptyMap();
  private long receivedAt;

  /**
   * Milliseconds from nanoTime are monotonic rather than wall time. receivedAt and the snapshot
   * age must come from the same clock.
   */
  public TrialRendererDiagnostic() { this(() -> System.nanoTime() / 1_000_000L); }
  public TrialRendererDiagnostic(LongSupplier clock) { this.clock = clock; }

  public synchronized void nativeFlag(String name, boolean value) {
    if (!NATIVE_FLAGS.contains(name)) throw new IllegalArgumentException("TRIAL_DIAGNOSTIC_KEY");
    nativeFacts.put(name, value);
  }

  public synchronized void mainHttpStatus(int code) {
    // Codes outside 100–599 are stored as 0.
    nativeFacts.put("mainHttpStatus", code < 100 || code > 599 ? 0 : code);
  }

  public synchronized void mainLoadError(int code) {
    // Only codes from -100 to -1 are kept; zero, positive and lower codes are stored as 0.
    nativeFacts.put("mainLoadError", code < -100 || code >= 0 ? 0 : code);
  }

  /** Accepts a report only when the nonce is well-formed and every expected key has a valid value. */
  public boolean accept(String nonce, Map<String, ?> payload) {
    synchronized (this) {
      // The nonce must be exactly 32 lowercase hex characters.
      if (nonce == null || !nonce.matches("[a-f0-9]{32}") || payload == null) return false;
      Map<String, Object> next = new LinkedHashMap<>();
      for (String key : SCRIPT_FLAGS) {
        Object value = payload.get(key);
        // A missing or non-Boolean flag rejects the whole payload. The earlier report stays intact
        // because the fields are assigned only at the end.
        if (!(value instanceof Boolean)) return false;
        next.put(key, value);
      }
      Object status = payload.get("postHttpStatus");
      if (!(status instanceof Number)) return false;
      double numeric = ((Number) status).doubleValue();
      // The status must be a whole number from 0 to 599. For example, 200.0 is stored as 200,
      // while 200.5, NaN or 600 reject the report.
      if (!Double.isFinite(numeric) || numeric != Math.rint(numeric)
          || numeric < 0 || numeric > 599) return false;
      next.put("postHttpStatus", (int) numeric);
      reportNonce = nonce;
      scriptFacts = next;
      receivedAt = clock.getAsLong();
      return true;
    }
  }

  public synchronized Map<String, Object> snapshot(String currentNonce) {
    Map<String, Object> output = new LinkedHashMap<>(nativeFacts);
    boolean received = reportNonce != null;
    boolean matches = received && reportNonce.equals(currentNonce);
    output.put("scriptReportReceived", received);
    output.put("nonceMatched", matches);
    if (matches) output.putAll(scriptFacts);
    long age = Math.max(0, clock.getAsLong() - receivedAt);
    // 0 when no report was accepted, 1 under 15 s, 2 under 60 s, 3 otherwise. An age of 20,000 ms
    // gives 2. The bucket is given even when the nonce does not match.
    int bucket = !received ? 0 : age < 15_000 ? 1 : age < 60_000 ? 2 : 3;
    output.put("reportAgeBucket", bucket);
    return output;
  }
}
