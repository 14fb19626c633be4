package com.talverex.app.vscreen;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.talverex.app.util.ScreenPixelFingerprint;
import com.talverex.app.util.ScreenWindowRegion;
import com.talverex.app.util.VirtualScreenDisplayPreset;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Frames the agent observed, held in the core so a later anchored click can prove the pixels of
 * its target did not change: at most two, 30 s each, within the observation byte budget.
 */
final class VirtualScreenObservedPixels {
    static final long TTL_MS = 30_000L;
    private final LinkedHashMap<String, Held> held = new LinkedHashMap<>();

    private static final class Held {
        final Bitmap frame;
        final long sequence, created;
        final String generation;

        Held(Bitmap frame, long sequence, long created, String generation) {
            this.frame = frame; this.sequence = sequence; this.created = created; this.generation = generation;
        }
    }

    /** Copies the session's current frame; the caller holds session.lock. */
    synchronized JSONObject capture(VirtualScreenDisplaySession session, long now) throws Exception {
        prune(now);
        if (!session.active || session.frame == null || session.sequence < 1) {
            return VirtualScreenTransport.failure("FRAME_NOT_READY", false);
        }
        long bytes = VirtualScreenDisplayPreset.rawBytes(session.frame.getWidth(), session.frame.getHeight());
        while (!held.isEmpty() && (held.size() >= VirtualScreenDisplayPreset.OBSERVED_COUNT_LIMIT
                || bytes * (held.size() + 1) > VirtualScreenDisplayPreset.OBSERVED_BYTE_LIMIT)) {
            release(held.keySet().iterator().next());
        }
        if (bytes > VirtualScreenDisplayPreset.OBSERVED_BYTE_LIMIT) {
            return VirtualScreenTransport.failure("OBSERVATION_BUDGET", false);
        }
        String id = UUID.randomUUID().toString();
        held.put(id, new Held(session.frame.copy(Bitmap.Config.ARGB_8888, false), session.sequence, now,
                session.generation));
        return new JSONObject().put("ok", true).put("observationId", id)
                .put("sourceFrameSeq", session.sequence).put("frameSeq", session.sequence)
                .put("width", session.frame.getWidth()).put("height", session.frame.getHeight())
                .put("observationCreatedElapsedMillis", now);
    }

    /**
     * The region of the held frame must hash the same in the current frame; the caller holds
     * session.lock. validatedCurrentSeq names the current frame it was checked against.
     */
    synchronized JSONObject region(VirtualScreenDisplaySession session, String id, Rect rect, long now)
            throws Exception {
        prune(now);
        Held observed = held.get(id);
        if (observed == null) return VirtualScreenTransport.failure("OBSERVATION_EXPIRED", false);
        if (!session.active || session.frame == null || !observed.generation.equals(session.generation)) {
            return VirtualScreenTransport.failure("STALE_GENERATION", false);
        }
        Bitmap current = session.frame;
        if (current.getWidth() != observed.frame.getWidth() || current.getHeight() != observed.frame.getHeight()) {
            return VirtualScreenTransport.failure("ANCHOR_PIXELS_CHANGED", false);
        }
        ScreenWindowRegion.Bounds bounds = new ScreenWindowRegion.Bounds(rect.left, rect.top, rect.right, rect.bottom);
        String before = ScreenPixelFingerprint.hash(current.getWidth(), current.getHeight(), bounds,
                (row, left, top, width) -> observed.frame.getPixels(row, 0, width, left, top, width, 1));
        String after = ScreenPixelFingerprint.hash(current.getWidth(), current.getHeight(), bounds,
                (row, left, top, width) -> current.getPixels(row, 0, width, left, top, width, 1));
        if (!before.equals(after)) return VirtualScreenTransport.failure("ANCHOR_PIXELS_CHANGED", false);
        return new JSONObject().put("ok", true).put("sourceFrameSeq", observed.sequence)
                .put("generation", observed.generation).put("displayId", session.id)
                .put("validatedCurrentSeq", session.sequence);
    }

    synchronized boolean release(String id) {
        Held removed = held.remove(id);
        if (removed != null) removed.frame.recycle();
        return removed != null;
    }

    synchronized void prune(long nowElapsed) {
        for (String id : new ArrayList<>(held.keySet())) {
            long age = nowElapsed - held.get(id).created;
            if (age < 0 || age > TTL_MS) release(id);
        }
    }

    synchronized void clear() {
        for (String id : new ArrayList<>(held.keySet())) release(id);
    }
}
