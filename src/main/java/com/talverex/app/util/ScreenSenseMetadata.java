/*
 * Snapshots a state's source, quality and truncation, plus two timings. readMs spans the start and
 * end of the source read, and ageMs runs from the end of the read to assembly. A negative
 * timestamp or a reversed pair yields UNKNOWN instead of a misleading duration.
 */
package com.talverex.app.util;

/** Timings are exact only where both ends were measured; otherwise they are UNKNOWN. */
public final class ScreenSenseMetadata {
    public static final long UNKNOWN = -1L;

    public final String source;
    public final String quality;
    public final boolean partial;
    public final String truncationReason;
    public final long readMs;
    public final long ageMs;

    private ScreenSenseMetadata(String source, String quality, boolean partial,
                                String truncationReason, long readMs, long ageMs) {
        this.source = source;
        this.quality = quality;
        this.partial = partial;
        this.truncationReason = truncationReason;
        this.readMs = readMs;
        this.ageMs = ageMs;
    }

    public static ScreenSenseMetadata of(
            ScreenSenseState state, long sourceReadStartedMs, long sourceReadFinishedMs, long assembledMs) {
        if (state == null) throw new IllegalArgumentException("SCREEN_SENSE_STATE_MISSING");
        return new ScreenSenseMetadata(
                state.source,
                state.quality(),
                state.truncated,
                state.truncationReason,
                elapsed(sourceReadStartedMs, sourceReadFinishedMs),
                elapsed(sourceReadFinishedMs, assembledMs));
    }

    private static long elapsed(long startedMs, long finishedMs) {
        // Started 100 and finished 140 gives 40; finished 90 gives UNKNOWN; equal timestamps give
        // 0.
        return startedMs < 0 || finishedMs < 0 || finishedMs < startedMs
                ? UNKNOWN : finishedMs - startedMs;
    }
}
