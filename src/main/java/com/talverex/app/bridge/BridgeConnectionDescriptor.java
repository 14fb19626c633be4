/*
 * Holds one loopback bridge run: application, installation, run id, generation, port and token.
 * The constructor checks all of them once, so accessors need no checks of their own. The fields
 * are exported as a token-free map, as a map with the token, or as guest environment variables.
 * authenticates compares a presented application, run and token against the stored values.
 * BridgeHandshake builds its HMAC key and signed identity text from these accessors.
 */
package com.talverex.app.bridge;

import com.talverex.app.util.AppIdentity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Loopback-bridge connection descriptor bound to one application, installation and run. */
public final class BridgeConnectionDescriptor {
  public static final int SCHEMA_VERSION = 1;
  public static final String ENVIRONMENT = "DSHA_BRIDGE_DESCRIPTOR";
  public static final String URL_ENVIRONMENT = "DSHA_BRIDGE_URL";
  public static final String GUEST_PATH = "/run/dsha-bridge/connection.json";

  private final String applicationId;
  private final String installInstanceId;
  private final String bridgeRunId;
  private final long generation;
  private final int port;
  private final String token;

  public BridgeConnectionDescriptor(String applicationId, String installInstanceId, String bridgeRunId,
      long generation, int port, String token) {
    // Any failed rule throws. The application id must equal AppIdentity's, and both ids must be
    // canonical UUIDs. The generation must be at least 1. The port must be in 1..65535 and not one
    // of the three excluded values. The token must be 32 to 128 characters of letters, digits,
    // underscore or hyphen.
    if (!AppIdentity.applicationId().equals(applicationId) || !uuid(installInstanceId)
        || !uuid(bridgeRunId) || generation <= 0 || port < 1 || port > 65535
        || port == 3090 || port == 3081 || port == 3190 || token == null || !token.matches("[A-Za-z0-9_-]{32,128}")) {
      throw new IllegalArgumentException("BRIDGE_DESCRIPTOR_IDENTITY");
    }
    this.applicationId = applicationId;
    this.installInstanceId = installInstanceId;
    this.bridgeRunId = bridgeRunId;
    this.generation = generation;
    this.port = port;
    this.token = token;
  }

  /**
   * Accepts only the canonical form, because parsing and reprinting must give back the same
   * string. For example, "1-1-1-1-1" parses but prints as zero-padded groups, so it is rejected.
   * Null gives false, and malformed input throws and maps to false.
   */
  private static boolean uuid(String value) {
    try {
      return value != null && UUID.fromString(value).toString().equals(value);
    } catch (IllegalArgumentException exception) {
      return false;
    }
  }

  public String applicationId() {
    return applicationId;
  }

  public String installInstanceId() {
    return installInstanceId;
  }

  public String bridgeRunId() {
    return bridgeRunId;
  }

  public long generation() {
    return generation;
  }

  public String host() {
    return "127.0.0.1";
  }

  public int port() {
    return port;
  }

  public String baseUrl() {
    return "http://127.0.0.1:" + port;
  }

  public String state() {
    return "ready";
  }

  public String credentialHeader() {
    // The token is both this header value and the HMAC key in BridgeHandshake.
    return token;
  }

  /** Token-free snapshot of the descriptor. */
  public Map<String, Object> safeSnapshot() {
    Map<String, Object> value = new LinkedHashMap<>();
    value.put("schemaVersion", SCHEMA_VERSION);
    value.put("applicationId", applicationId);
    value.put("installInstanceId", installInstanceId);
    value.put("bridgeRunId", bridgeRunId);
    value.put("generation", generation);
    value.put("host", host());
    value.put("port", port);
    value.put("baseUrl", baseUrl());
    value.put("state", state());
    return Collections.unmodifiableMap(value);
  }

  /** Snapshot including the credential token. */
  public Map<String, Object> privateRecord() {
    // Copies the snapshot, since that map is unmodifiable, keeping its key order and adding the
    // token as the last entry.
    Map<String, Object> value = new LinkedHashMap<>(safeSnapshot());
    value.put("token", token);
    return Collections.unmodifiableMap(value);
  }

  public boolean authenticates(String appId, String runId, String presented) {
    // All three must match, and null ids give false. The token comparison uses
    // MessageDigest.isEqual, which compares the whole byte arrays instead of stopping at the first
    // difference.
    return applicationId.equals(appId) && bridgeRunId.equals(runId) && presented != null
        && MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8),
        presented.getBytes(StandardCharsets.UTF_8));
  }

  public Map<String, String> environment() {
    // Map.of rejects null values, and the constructor ensures every value here is non-null. The
    // guest gets the descriptor file path and the base URL.
    return Map.of(
        ENVIRONMENT, GUEST_PATH,
        URL_ENVIRONMENT, baseUrl(),
        "DSHA_BRIDGE_INSTALLATION_ID", installInstanceId,
        "DSHA_BRIDGE_APPLICATION_ID", applicationId);
  }

  @Override
  public String toString() {
    // The token and the install and run ids are left out of this text.
    return "BridgeConnectionDescriptor{applicationId=" + applicationId + ",generation="
        + generation + ",port=" + port + ",state=ready}";
  }
}
