/*
 * Creates and checks stored password verifiers. create draws a random 16-byte salt, derives a
 * 32-byte PBKDF2 key and stores both as Base64; verify parses that string and re-derives the key
 * with the stored salt. Both first apply the same length and NUL checks.
 */
package com.talverex.app.util;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** PBKDF2-HMAC-SHA1 password verifier in the form "salt:hash" (Base64). */
public final class LanPassword {
    public static final String PREF_KEY = "lan_password_verifier_v1";
    private static final int ITERATIONS = 100_000;

    private LanPassword() {}

    public static boolean validPassword(String password) {
        // Length counts UTF-16 chars, and a NUL char anywhere rejects the password.
        return password != null && password.length() >= 8 && password.length() <= 128
                && password.indexOf('\0') < 0;
    }

    public static String create(String password) {
        if (!validPassword(password)) throw new IllegalArgumentException("LAN password must have 8 to 128 characters");
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return Base64.getEncoder().encodeToString(salt) + ":"
                + Base64.getEncoder().encodeToString(derive(password, salt));
    }

    public static boolean verify(String password, String encoded) {
        if (!validPassword(password) || encoded == null) return false;
        try {
            // The -1 limit keeps empty parts, so "abc:" still gives two parts and then fails the
            // length check.
            String[] parts = encoded.split(":", -1);
            if (parts.length != 2) return false;
            byte[] salt = Base64.getDecoder().decode(parts[0]);
            byte[] expected = Base64.getDecoder().decode(parts[1]);
            // Wrong salt or hash lengths return false without deriving; 32 bytes matches the
            // 256-bit key length requested in derive.
            if (salt.length != 16 || expected.length != 32) return false;
            // MessageDigest.isEqual compares the whole arrays instead of stopping at the first
            // differing byte.
            return MessageDigest.isEqual(expected, derive(password, salt));
        } catch (IllegalArgumentException malformed) {
            // Bad Base64 raises IllegalArgumentException here and is reported as a non-matching
            // password.
            return false;
        }
    }

    private static byte[] derive(String password, byte[] salt) {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            // A missing PBKDF2 provider becomes an unchecked exception, so create and verify throw
            // instead of returning false.
            throw new IllegalStateException(e);
        } finally {
            // The char copy of the password held by the spec is cleared even when derivation
            // fails.
            spec.clearPassword();
        }
    }
}
