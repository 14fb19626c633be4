/*
 * Keeps at most one pending screen observation and hands out a random id that a caller redeems
 * once to prove it acted on a fresh frame. publish checks the geometry and fingerprint, drops any
 * earlier entry, and stamps the new one with the injected clock. consume takes the entry out
 * before checking it, then accepts it only if the epoch, target and owner match and it is no older
 * than the TTL. All mutating paths lock the ledger itself, so publish, consume and clear cannot
 * interleave.
 */
package com.talverex.app.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongSupplier;

/** Owns observation freshness so input ids cannot outlive a lifecycle or refresh. */
public final class ScreenObservationLedger {
    /**
     * Same unit as the injected clock; an observation exactly 30000 old is still accepted, one
     * more unit and it is refused.
     */
    public static final long TTL_MILLIS = 30_000L;

    /**
     * Readings are subtracted from createdAt, so a clock that steps backwards makes pending
     * observations unusable rather than older.
     */
    private final LongSupplier clock;
    private final Map<String, Observation> observations = new LinkedHashMap<>();

    public ScreenObservationLedger(LongSupplier clock) {
        this.clock = clock;
    }

    public synchronized Observation publish(ScreenTarget target, long serviceEpoch, int width, int height,
                                            int rotation, String fingerprint) {
        // Publishes with an empty owner, which only the owner-less consume overload, or an
        // explicit empty owner, can redeem.
        return publish(target, serviceEpoch, "", width, height, rotation, fingerprint);
    }

    public synchronized Observation publish(
            ScreenTarget target, long serviceEpoch, String owner, int width, int height, int rotation,
            String fingerprint) {
        // Without an explicit region, the window is taken to cover the whole display.
        return publish(target, serviceEpoch, owner, width, height, rotation, fingerprint,
                ScreenWindowRegion.full(width, height));
    }

    public synchronized Observation publish(
            ScreenTarget target, long serviceEpoch, String owner, int width, int height, int rotation,
            String fingerprint, ScreenWindowRegion region) {
        // The region must lie inside the reported display size, and windowId must be non-negative;
        // any failure rejects the whole publish.
        if (target == null || target.windowId < 0 || width <= 0 || height <= 0
                || fingerprint == null || fingerprint.isEmpty() || region == null
                || !region.within(width, height)) {
            throw new IllegalArgumentException("SCREEN_OBSERVATION_INVALID");
        }
        // Clearing first means each publish invalidates every previously issued id, so the map
        // never holds more than one entry.
        observations.clear();
        Observation observation = new Observation(UUID.randomUUID().toString(), target, serviceEpoch,
                owner, width, height, rotation, fingerprint, clock.getAsLong(), region);
        observations.put(observation.id, observation);
        return observation;
    }

    public Observation consume(String id, ScreenTarget target, long serviceEpoch) {
        synchronized (this) {
            return consume(id, target, serviceEpoch, "");
        }
    }

    public synchronized Observation consume(
            String id, ScreenTarget target, long serviceEpoch, String owner) {
        // Removal happens before any check, so an id is spent even when the epoch, target, owner
        // or age check fails; a retry with the same id returns null.
        Observation observation = observations.remove(id);
        if (observation == null || observation.serviceEpoch != serviceEpoch
                || !observation.target.matches(target) || !observation.owner.equals(owner)) {
            return null;
        }
        long age = clock.getAsLong() - observation.createdAt;
        // Negative age means the clock moved backwards and is refused; with createdAt 1000, a
        // reading of 31000 gives age 30000 and passes, 31001 fails.
        return age < 0 || age > TTL_MILLIS ? null : observation;
    }

    public synchronized void clear() {
        observations.clear();
    }

    /** One atomic proof; the frame dies if either its pixels or window geometry changed. */
    public static final class Observation {
        public final String id;
        public final ScreenTarget target;
        public final String owner;
        public final long serviceEpoch;
        public final int width;
        public final int height;
        public final int rotation;
        public final String fingerprint;
        public final long createdAt;
        public final ScreenWindowRegion region;

        private Observation(String id, ScreenTarget target, long serviceEpoch, String owner,
                            int width, int height, int rotation, String fingerprint, long createdAt,
                            ScreenWindowRegion region) {
            this.id = id;
            this.target = target;
            this.owner = owner;
            this.serviceEpoch = serviceEpoch;
            this.width = width;
            this.height = height;
            this.rotation = rotation;
            this.fingerprint = fingerprint;
            this.createdAt = createdAt;
            this.region = region;
        }
        /**
         * Compares frame geometry and pixel fingerprint only; target, owner and epoch are left to
         * consume.
         */
        public boolean matches(int width, int height, int rotation, String fingerprint) {
            return this.width == width && this.height == height && this.rotation == rotation
                    && this.fingerprint.equals(fingerprint);
        }

        public boolean matches(int width, int height, int rotation, String fingerprint,
                               ScreenWindowRegion region) {
            // A changed window region alone makes the frame stale, even with identical pixels and
            // display geometry.
            return this.region.equals(region) && matches(width, height, rotation, fingerprint);
        }

    }
}
