/*
 * Checks that three tool files under a Linux profile directory match a proof bundled in the app's
 * assets, returning null when every check passes or a short status string otherwise. verify reads
 * and parses the proof JSON, then, for each fixed relative path, compares the file's canonical
 * location with the declared target and its SHA-256, computed by sha256, with the recorded digest.
 */
package com.talverex.app.extdev;

/** Verifies external tool bytes and symlink targets against the bundled proof. */
final class ExternalToolProof {
    private ExternalToolProof() {}

    static String verify(android.content.Context context, java.io.File linuxProfile) {
        try {
            org.json.JSONObject proof;
            try (java.io.InputStream input = context.getAssets().open("external-tool-proof.json")) {
                java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int size;
                while ((size = input.read(buffer)) != -1) {
                    // Caps the proof at 64 KiB; going over throws, and the catch below turns that
                    // into the unavailable status.
                    if (output.size() + size > 65_536) throw new java.io.IOException("EXTERNAL_PROOF_LIMIT");
                    output.write(buffer, 0, size);
                }
                proof = new org.json.JSONObject(new String(output.toByteArray(), java.nio.charset.StandardCharsets.UTF_8));
            }
            // Only schema 2 is accepted; a missing schema reads as -1 and is rejected.
            if (proof.optInt("schema", -1) != 2) return "EXTERNAL_PROOF_SCHEMA";
            org.json.JSONObject digests = proof.getJSONObject("files");
            org.json.JSONObject targets = proof.getJSONObject("targets");
            java.io.File profileRoot = linuxProfile.getCanonicalFile();
            // The trailing separator means a sibling such as "/x/ubuntu2/usr" does not pass as
            // inside "/x/ubuntu".
            String profileRootPrefix = profileRoot.getPath() + java.io.File.separator;
            for (String relative : new String[] {"usr/bin/adb", "usr/bin/fastboot", "usr/lib/ld-linux-aarch64.so.1"}) {
                String expected = digests.optString(relative, "");
                String target = targets.optString(relative, "");
                // A path missing from either map reads as an empty string, which fails both
                // patterns.
                if (!expected.matches("[0-9a-f]{64}") || !target.matches("[A-Za-z0-9_./+-]{1,200}") || target.contains("..")) {
                    return "EXTERNAL_PROOF_DIGEST";
                }
                java.io.File file = new java.io.File(linuxProfile, relative).getCanonicalFile();
                // Canonicalising resolves symlinks, so the tool path must end up at exactly the
                // file the proof names as its target.
                java.io.File resolvedTarget = new java.io.File(linuxProfile, target).getCanonicalFile();
                if (!file.getPath().startsWith(profileRootPrefix) || !file.equals(resolvedTarget) || !file.isFile()
                        || !expected.equals(sha256(file))) {
                    // Names the failing path and appends the proof's "install" text.
                    return "EXTERNAL_TOOL_UNVERIFIED:" + relative + "；请在终端执行 " + proof.optString("install", "");
                }
            }
            return null;
        } catch (Throwable ignored) {
            return "EXTERNAL_TOOL_PROOF_UNAVAILABLE";
        }
    }

    private static String sha256(java.io.File file) throws Exception {
        java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
        try (java.io.InputStream input = new java.io.BufferedInputStream(new java.io.FileInputStream(file))) {
            byte[] buffer = new byte[131072];
            int size;
            while ((size = input.read(buffer)) != -1) digest.update(buffer, 0, size);
        }
        StringBuilder result = new StringBuilder(64);
        // Masking gives the unsigned byte, printed as two lowercase hex digits, so the 32-byte
        // digest becomes the 64-character form checked above.
        for (byte value : digest.digest()) result.append(String.format(java.util.Locale.ROOT, "%02x", value & 0xff));
        return result.toString();
    }
}
