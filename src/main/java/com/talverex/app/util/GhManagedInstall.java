/*
 * Holds fixed facts about a managed install: the expected binary size and SHA-256 digest, relative
 * paths, the host name, and the cap that GhHostsFile.parse applies to hosts text. state classifies
 * the binary from facts the caller supplies.
 */
package com.talverex.app.util;

public final class GhManagedInstall {
    public static final String VERSION = "2.103.3";
    public static final long BINARY_BYTES = 38_142_112L;
    public static final String BINARY_SHA256 =
            "a82a52e1bbe05bcd485f8cbbd5aa67e11a76fce6bdad394a2d179e1c24cfe367";
    public static final String BIN = "opt/gh/bin/gh";
    public static final String WRAPPER = "root/dsh-bin/gh";
    public static final String HOSTS = "root/.config/gh/hosts.yml";
    public static final String HOST = "github.com";
    public static final int MAX_HOSTS_BYTES = 65536;

    private GhManagedInstall() {
    }

    public enum State {
        ENV_NOT_READY,
        AVAILABLE,
        MISSING,
        SIZE_MISMATCH,
        NOT_REGULAR,
        UNREADABLE
    }

    /**
     * Checks run in order and the first failure wins; the size must match exactly, and no digest
     * check happens here.
     */
    public static State state(
            boolean envReady,
            boolean present,
            boolean regularFile,
            long size
    ) {
        if (!envReady) {
            return State.ENV_NOT_READY;
        }
        if (!present) {
            return State.MISSING;
        }
        if (!regularFile) {
            return State.NOT_REGULAR;
        }
        if (size != BINARY_BYTES) {
            return State.SIZE_MISMATCH;
        }
        return State.AVAILABLE;
    }
}
