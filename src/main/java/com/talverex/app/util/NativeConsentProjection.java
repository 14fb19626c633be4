/*
 * Turns a consent snapshot plus run identifiers into a fixed-order, unmodifiable map; a snapshot
 * counts as valid only with a switch value, an in-range revision and a save state of NONE or
 * CACHE_VERIFIED.
 */
package com.talverex.app.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the read-only consent payload; a snapshot without a valid, saved
 * switch value is reported as unavailable.
 */
public final class NativeConsentProjection {
    private NativeConsentProjection() {}

    public static Map<String, Object> payload(
            NativeConsentPolicy.Snapshot snapshot, boolean available,
            String installationId, String bridgeRunId,
            long webGeneration, String runtimeInstanceId) {
        boolean valid = snapshot != null && snapshot.hasSwitchValue()
                && snapshot.revision() >= 0 && snapshot.revision() <= NativeConsentPolicy.MAX_REVISION
                && (snapshot.saveState() == NativeConsentPolicy.SaveState.NONE
                || snapshot.saveState() == NativeConsentPolicy.SaveState.CACHE_VERIFIED);
        boolean ready = available && valid;
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("schema", 1);
        p.put("available", ready);
        // Short-circuiting on ready keeps a null snapshot from being read; globalAllow is true
        // only for a ready ON state.
        p.put("globalAllow", ready && snapshot.readState() == NativeConsentPolicy.ReadState.ON);
        // A valid snapshot reports its own revision even when available is false; otherwise the
        // final revision is reported.
        p.put("revision", valid ? snapshot.revision() : NativeConsentPolicy.MAX_REVISION);
        p.put("installationId", installationId);
        p.put("bridgeRunId", bridgeRunId);
        p.put("webGeneration", webGeneration);
        p.put("runtimeInstanceId", runtimeInstanceId);
        return Collections.unmodifiableMap(p);
    }
}
