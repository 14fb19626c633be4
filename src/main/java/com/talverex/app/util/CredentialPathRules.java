/*
 * Holds constant groups of names for machine-specific, extra backup, credential and guest paths.
 * Exact-name sets and prefix sets are kept apart, so a prefix such as ".bridge_token." fits names
 * like ".bridge_token.old" while the bare name stays in the exact set.
 */
package com.talverex.app.util;

import java.util.Set;

/** File names and path prefixes for credential, machine-specific and guest paths. */
final class CredentialPathRules {
    static final String SESSION_ROOT = "sessions";
    static final String SESSION_TRASH = ".sessions-trash";
    static final String LEGACY_API_KEY = ".dsha-apikey";
    static final String BRIDGE_TOKEN = ".bridge_token";
    static final String BRIDGE_HEADERS = ".bridge_headers";
    static final String BRIDGE_STATUS = ".bridge_status";
    static final String BRIDGE_PORT = ".bridge_port";
    /**
     * Set.of throws IllegalArgumentException on duplicate elements, so repeating a name in any of
     * these sets fails when the class is initialized.
     */
    static final Set<String> MACHINE_EXACT = Set.of(
        BRIDGE_TOKEN, BRIDGE_HEADERS, BRIDGE_STATUS, BRIDGE_PORT,
        ".anonymous-user-id", "bridge-token", ".dsha-bridge-token");
    /**
     * Each of the four bridge names plus a trailing dot.
     */
    static final Set<String> MACHINE_PREFIXES = Set.of(
        BRIDGE_TOKEN + ".", BRIDGE_HEADERS + ".", BRIDGE_STATUS + ".", BRIDGE_PORT + ".");
    /**
     * BRIDGE_PORT is in this set too, so that name belongs to both the machine and backup groups.
     */
    static final Set<String> BACKUP_ADDITIONAL = Set.of(
        ".plugins.lock", ".dsha-web.pid", ".dsha-web.identity", ".dsha-stopped", BRIDGE_PORT,
        "dsha-startup-checkpoints", ".offline-extracted", ".offline-identity", ".offline-version",
        ".runtime-descriptor.json", ".runtime-health.json", "plugin-activations.json",
        "plugin-safe-mode.json", ".dsha-rc1-restore-generation", "adbkeys");
    static final Set<String> CREDENTIAL_EXACT = Set.of(
        ".env", ".credentials", LEGACY_API_KEY, ".npmrc", ".yarnrc.yml", ".git-credentials",
        ".netrc", "id_rsa", "id_ed25519", "id_ecdsa", "id_dsa", ".pypirc", "credentials.toml",
        ".my.cnf", ".pgpass", "pgpass", ".htpasswd", ".gitconfig");
    /**
     * The dot in each prefix leaves a bare ".env" unmatched, so it is listed in CREDENTIAL_EXACT
     * as well.
     */
    static final Set<String> CREDENTIAL_PREFIXES = Set.of(
        ".env.", ".credentials.", "id_rsa.", "id_ed25519.", "id_ecdsa.", "id_dsa.");
    /**
     * Prefixes are relative paths under "root/" with no leading slash.
     */
    static final Set<String> GUEST_PREFIXES = Set.of(
        "root/.dsha-", "root/.config/gh", "root/.docker", "root/.gnupg", "root/.cargo",
        "root/.config/gcloud", "root/.kube", "root/.aws", "root/.ssh");

    /**
     * Private so no instances exist; only the static sets are used.
     */
    private CredentialPathRules() {
    }
}
