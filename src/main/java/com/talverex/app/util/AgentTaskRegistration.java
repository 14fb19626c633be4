/*
 * Issues a revocable 64-character hex secret tied to a task generation and instance, hands it out
 * as launch environment variables, and later admits a caller only if it presents the same
 * generation, instance, port and secret. ready() matches a preview session identity against the
 * registration and returns a Snapshot that holds that identity and the port taken from its auth
 * URL. Snapshot methods lock the registration object itself, the same monitor its synchronized
 * methods use, so revoke() cannot flip the active flag partway through a check.
 */
package com.talverex.app.util;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

/** Revocable secret binding a task launch to a generation and instance. */
public final class AgentTaskRegistration {
    private final long generation;
    private final String instance;
    private final String nonce;
    private boolean active = true;

    public AgentTaskRegistration(long generation, String instance) {
        this(generation, instance, randomNonce());
    }

    private AgentTaskRegistration(long generation, String instance, String nonce) {
        // Restored nonces must have exactly the shape randomNonce produces, 64 lowercase hex
        // characters, so both constructors accept the same format.
        if (generation < 1 || instance == null || instance.isEmpty())
            throw new IllegalArgumentException("TASK_REGISTRATION_IDENTITY");
        if (nonce == null || !nonce.matches("[a-f0-9]{64}"))
            throw new IllegalArgumentException("TASK_REGISTRATION_NONCE");
        this.generation = generation; this.instance = instance; this.nonce = nonce;
    }

    /** Recreates a registration from a previously issued nonce. */
    public static AgentTaskRegistration restore(long generation, String instance, String nonce) {
        return new AgentTaskRegistration(generation, instance, nonce);
    }

    private static String randomNonce() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder value = new StringBuilder(64);
        // Masking with 0xFF turns a signed byte into 0..255, so byte -1 prints as "ff"; 32 bytes
        // give 64 characters.
        for (byte b : bytes) value.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        return value.toString();
    }

    public synchronized Map<String, String> launchEnvironment() {
        // Once revoked, no new launch can be given the secret.
        if (!active) throw new IllegalStateException("TASK_REGISTRATION_REVOKED");
        return Map.of("DSH_TASK_GENERATION", Long.toString(generation),
                "DSH_TASK_INSTANCE", instance, "DSH_TASK_TOKEN", nonce);
    }

    public synchronized void revoke() { active = false; }

    public synchronized Snapshot ready(PreviewPageSession.Identity identity) {
        // A null return covers revocation, a missing identity, or a generation or instance that
        // differs from this registration's.
        if (!active || identity == null || identity.generation() != generation
                || !instance.equals(identity.instanceId())) return null;
        return new Snapshot(this, identity);
    }

    public static final class Snapshot {
        private final AgentTaskRegistration lease;
        private final PreviewPageSession.Identity identity;
        private final int port;
        private Snapshot(AgentTaskRegistration lease, PreviewPageSession.Identity identity) {
            this.lease = lease; this.identity = identity;
            this.port = URI.create(identity.authUrl()).getPort();
        }
        public PreviewPageSession.Identity identity() { return identity; }
        public int port() { return port; }

        /** Runs the action only while the registration is still active, otherwise returns the fallback. */
        public <T> T whileActive(Supplier<T> action, T fallback) {
            synchronized (lease) {
                return lease.active ? action.get() : fallback;
            }
        }

        public boolean register(AgentTaskState state, String proofPackage, long callerGeneration,
                                String callerTaskInstance, String callerNonce, int callerPort, long leaseExpiresAtMs) {
            // Checked under the lease lock so a concurrent revoke cannot interleave.
            synchronized (lease) {
            // The hex pattern check runs before the US_ASCII encoding, so only well-formed nonces
            // reach the byte comparison.
            if (!lease.active || port <= 0 || callerPort != port
                    || callerGeneration != identity.generation()
                    || callerTaskInstance == null || !callerTaskInstance.equals(identity.instanceId())
                    || callerNonce == null || !callerNonce.matches("[a-f0-9]{64}")
                    || !MessageDigest.isEqual(lease.nonce.getBytes(StandardCharsets.US_ASCII),
                    callerNonce.getBytes(StandardCharsets.US_ASCII))) return false;
            // The identity is written before bind runs, so register can return false from bind
            // after the state has already taken the identity.
            state.identity(identity.generation(), identity.instanceId());
            return state.bind(proofPackage, leaseExpiresAtMs);
            }
        }
    }
}
