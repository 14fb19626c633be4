/*
 * Builds and checks HMAC-SHA256 proofs for the bridge challenge exchange. Both proofs are keyed
 * with the descriptor token. They sign newline-joined descriptor fields plus a server nonce and a
 * client nonce. The client proof also binds the request method, the target and the SHA-256 of the
 * body. Nonces, body hashes and proofs share one format, 64 lowercase hex characters, which
 * nonceValid and matches enforce.
 */
package com.talverex.app.bridge;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Per-connection challenge/response proving both sides hold the descriptor credential. */
public final class BridgeHandshake {
  public static final String PATH = "/bridge/challenge";
  private static final SecureRandom RANDOM = new SecureRandom();

  private BridgeHandshake() {}

  public static String nonce() {
    // 32 random bytes encode to 64 lowercase hex characters, exactly the form nonceValid requires.
    byte[] bytes = new byte[32];
    RANDOM.nextBytes(bytes);
    return hex(bytes);
  }

  public static boolean nonceValid(String value) {
    return value != null && value.matches("[0-9a-f]{64}");
  }

  private static String identity(BridgeConnectionDescriptor descriptor, String serverNonce,
      String clientNonce) {
    // Hex-only nonces also cannot contain newlines, so they cannot shift fields between lines of
    // the signed text.
    if (!nonceValid(serverNonce) || !nonceValid(clientNonce)) {
      throw new IllegalArgumentException("BRIDGE_NONCE_INVALID");
    }
    return descriptor.applicationId() + "\n" + descriptor.installInstanceId() + "\n"
        + descriptor.bridgeRunId() + "\n" + descriptor.generation() + "\n"
        + descriptor.baseUrl() + "\n" + serverNonce + "\n" + clientNonce;
  }

  public static String serverProof(BridgeConnectionDescriptor descriptor, String serverNonce,
      String clientNonce) {
    // The SERVER and CLIENT prefixes make the two proof kinds sign different text for the same
    // identity.
    return hmac(descriptor.credentialHeader(), "DSHA-BRIDGE-SERVER/1\n"
        + identity(descriptor, serverNonce, clientNonce));
  }

  public static String clientProof(BridgeConnectionDescriptor descriptor, String serverNonce,
      String clientNonce, String method, String target, String bodySha256) {
    // The hash must be 64 lowercase hex characters, the form sha returns. An uppercase hash is
    // rejected.
    if (!nonceValid(bodySha256)) {
      throw new IllegalArgumentException("BRIDGE_BODY_HASH_INVALID");
    }
    return hmac(descriptor.credentialHeader(), "DSHA-BRIDGE-CLIENT/1\n"
        + identity(descriptor, serverNonce, clientNonce) + "\n" + method + "\n"
        + target + "\n" + bodySha256);
  }

  public static String hmac(String key, String value) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      // The key is the token's ASCII bytes. The descriptor allows only ASCII characters in tokens,
      // so this encoding keeps every character.
      mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "HmacSHA256"));
      return hex(mac.doFinal(value.getBytes(StandardCharsets.UTF_8)));
    } catch (GeneralSecurityException exception) {
      // HMAC-SHA256 and SHA-256 are standard Java algorithms. Any failure to obtain them is
      // rethrown unchecked.
      throw new IllegalStateException(exception);
    }
  }

  public static String sha(byte[] value) {
    try {
      return hex(MessageDigest.getInstance("SHA-256").digest(value));
    } catch (GeneralSecurityException exception) {
      throw new IllegalStateException(exception);
    }
  }

  public static boolean matches(String expected, String actual) {
    // Both values must first be 64 lowercase hex characters, otherwise the result is false,
    // including for null. The comparison then covers the full byte arrays.
    return nonceValid(expected) && nonceValid(actual) && MessageDigest.isEqual(
        expected.getBytes(StandardCharsets.US_ASCII), actual.getBytes(StandardCharsets.US_ASCII));
  }

  private static String hex(byte[] value) {
    StringBuilder builder = new StringBuilder(value.length * 2);
    for (byte item : value) {
      // Masking with 0xff maps a signed byte to 0..255. For example, byte -1 becomes "ff" and not
      // a sign-extended value.
      builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
    }
    return builder.toString();
  }
}
