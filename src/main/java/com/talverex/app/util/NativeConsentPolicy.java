/*
 * Holds a global consent switch and a revision that next raises by one per change. Snapshot maps a
 * read result to a policy, effective applies the switch to a requested decision, currentGlobal
 * ties an allow to one revision, and encode with decodeStrict or decode store it as text.
 */
package com.talverex.app.util;

/**
 * Immutable native consent decision with a bounded revision counter. A snapshot
 * without a usable switch value yields a denying policy at the final revision.
 */
public record NativeConsentPolicy(boolean globalAllow, long revision) {
    /**
     * Inclusive upper bound checked by the constructor; next refuses to step past it.
     */
    public static final long MAX_REVISION = 9_007_199_254_740_991L;

    public enum ReadState {
        ON, OFF, UNCONFIGURED, MALFORMED, READ_UNAVAILABLE, CHANGING, SAVE_FAILED, RECONFIRM_REQUIRED
    }

    public enum SaveState {
        NONE, CACHE_VERIFIED, COMMIT_FAILED, READBACK_FAILED, INVALIDATION_FAILED,
        INVALID_RECORD, READ_FAILED, REVISION_EXHAUSTED
    }

    public enum Decision { ALLOW, ASK, DENY }

    public record Snapshot(ReadState readState, SaveState saveState, long revision) {
        public NativeConsentPolicy policy() {
            return switch (readState) {
                case ON -> new NativeConsentPolicy(true, revision);
                case OFF, UNCONFIGURED -> new NativeConsentPolicy(false, revision);
                // Every other read state denies at the final revision, where next throws.
                default -> new NativeConsentPolicy(false, MAX_REVISION);
            };
        }

        public boolean hasSwitchValue() {
            return readState == ReadState.ON || readState == ReadState.OFF
                    || readState == ReadState.UNCONFIGURED;
        }

        public boolean canRebuild() {
            return readState == ReadState.MALFORMED || readState == ReadState.READ_UNAVAILABLE;
        }
    }

    public NativeConsentPolicy {
        if (revision < 0 || revision > MAX_REVISION) {
            throw new IllegalArgumentException("CONSENT_REVISION");
        }
    }

    /**
     * Only ASK changes: with the switch on it becomes ALLOW, while DENY and ALLOW pass through
     * either way.
     */
    public Decision effective(Decision requested) {
        if (requested == null) throw new IllegalArgumentException("CONSENT_DECISION");
        return globalAllow && requested == Decision.ASK ? Decision.ALLOW : requested;
    }

    /** A same-document front-end grant is valid only for the policy revision
     *  that its page observed. */
    public boolean currentGlobal(long pageRevision) {
        return globalAllow && revision == pageRevision;
    }

    public NativeConsentPolicy next(boolean enabled) {
        if (revision == MAX_REVISION) {
            throw new IllegalStateException("CONSENT_REVISION_EXHAUSTED");
        }
        return new NativeConsentPolicy(enabled, revision + 1);
    }

    public String encode() {
        return "2\n" + globalAllow + "\n" + revision;
    }

    /** Accept only the current record format, or the legacy format that ends
     *  with an empty line. */
    public static NativeConsentPolicy decodeStrict(String raw) {
        // The 64-character cap bounds the digits; a parseLong overflow or a revision over
        // MAX_REVISION also surfaces as IllegalArgumentException.
        if (raw == null || raw.length() > 64) throw new IllegalArgumentException("CONSENT_RECORD");
        String[] lines = raw.split("\n", -1);
        boolean signed = lines.length == 3 && lines[0].equals("2");
        // Limit -1 keeps the trailing empty string, so a legacy record is 1, the value, the
        // revision and a final newline.
        boolean legacy = lines.length == 4 && lines[0].equals("1") && lines[3].isEmpty();
        if ((!signed && !legacy)
                || (!lines[1].equals("true") && !lines[1].equals("false"))
                || !lines[2].matches("0|[1-9][0-9]*")) {
            throw new IllegalArgumentException("CONSENT_RECORD");
        }
        return new NativeConsentPolicy(Boolean.parseBoolean(lines[1]), Long.parseLong(lines[2]));
    }

    public static NativeConsentPolicy decode(String raw) {
        try {
            return decodeStrict(raw);
        } catch (IllegalArgumentException malformed) {
            // Any rejected record, null included, falls back to denial at revision 0.
            return new NativeConsentPolicy(false, 0);
        }
    }
}
