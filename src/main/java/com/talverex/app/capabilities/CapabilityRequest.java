/*
 * Holds one immutable capability request whose fields are validated on construction, and rejects
 * any bad field with an IllegalArgumentException carrying a code. The runtime snapshot,
 * installation id, authority epoch and deadline together form the fence that the broker checks
 * against. The create factory fills in a random UUID as the request id.
 */
package com.talverex.app.capabilities;

import com.talverex.app.core.RuntimeSnapshot;

import java.util.Objects;
import java.util.UUID;

/** Immutable request snapshot. */
public final class CapabilityRequest {
  public final String requestId;
  public final String capability;
  public final String action;
  public final RuntimeSnapshot.Epoch runtime;
  public final String installInstanceId;
  public final String bridgeRunId;
  /** Requested action target evidence. */
  public final TargetEvidence target;
  public final long policyRevision;
  public final long authorityEpoch;
  public final long deadlineElapsedRealtimeMillis;

  public CapabilityRequest(String requestId, String capability, String action, RuntimeSnapshot.Epoch runtime,
      String installInstanceId, String bridgeRunId, TargetEvidence target, long policyRevision,
      long authorityEpoch, long deadlineElapsedRealtimeMillis) {
    this.requestId = text(requestId, 256, "INVALID_REQUEST_ID");
    this.capability = text(capability, 64, "INVALID_CAPABILITY");
    // This check reads the parameter, which text has already proved non-null and at most 64
    // characters; the value must start with a lowercase letter, followed only by lowercase
    // letters, digits, dots, underscores or hyphens.
    if (!capability.matches("[a-z][a-z0-9._-]*")) throw new IllegalArgumentException("INVALID_CAPABILITY");
    this.action = text(action, 8192, "INVALID_CAPABILITY_ACTION");
    this.runtime = Objects.requireNonNull(runtime, "runtime");
    this.installInstanceId = text(installInstanceId, 256, "INVALID_INSTALLATION_ID");
    this.bridgeRunId = text(bridgeRunId, 256, "INVALID_BRIDGE_RUN_ID");
    this.target = Objects.requireNonNull(target, "target");
    // The policy revision, epoch and deadline may be zero but never negative; each is compared
    // against live broker state later.
    if (policyRevision < 0 || authorityEpoch < 0 || deadlineElapsedRealtimeMillis < 0)
      throw new IllegalArgumentException("INVALID_REQUEST_FENCE");
    this.policyRevision = policyRevision;
    this.authorityEpoch = authorityEpoch;
    this.deadlineElapsedRealtimeMillis = deadlineElapsedRealtimeMillis;
  }

  public static CapabilityRequest create(String capability, String action, RuntimeSnapshot.Epoch runtime,
      String installInstanceId, String bridgeRunId, TargetEvidence target, long policyRevision,
      long authorityEpoch, long deadlineElapsedRealtimeMillis) {
    return new CapabilityRequest(UUID.randomUUID().toString(), capability, action, runtime,
        installInstanceId, bridgeRunId, target, policyRevision, authorityEpoch, deadlineElapsedRealtimeMillis);
  }

  private static String text(String value, int limit, String error) {
    // Rejects null, empty, over-limit or NUL-containing values. For example, a 257-character
    // request id fails against the 256 limit.
    if (value == null || value.isEmpty() || value.length() > limit || value.indexOf('\0') >= 0) throw new IllegalArgumentException(error);
    return value;
  }
}
