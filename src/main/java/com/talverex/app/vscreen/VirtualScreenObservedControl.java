/*
 * Keeps short-lived observations of a virtual display and turns them into single-use node clicks
 * through three routes. A see call captures an accessibility-tree proof on both sides of a pixel
 * capture and stores both as an Observation that lives for 30 seconds. An anchor call picks one
 * candidate node at given coordinates and issues a random anchor id. An anchored-click call spends
 * that anchor: it re-captures the tree, checks identity, node, occlusion and pixels again, then
 * hands the node to the Click callback. Map access happens under one reentrant lock taken in run,
 * while an atomic invalidation counter lets other threads void observations and in-flight results
 * without waiting.
 */
package com.talverex.app.vscreen;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityNodeInfo;

import com.talverex.app.capabilities.CapabilityRequest;
import com.talverex.app.capabilities.TargetEvidence;
import com.talverex.app.screen.ScreenRequestContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class VirtualScreenObservedControl {
    /**
     * Performs the node action itself. Afterwards dispatched[0] decides whether a failure or a
     * target change is reported as an unknown result, so it is meant to turn true once input may
     * have been sent. stillValid turns false when the observation expires or an invalidation
     * happens.
     */
    interface Click {
        boolean perform(
                AccessibilityNodeInfo node,
                AccessibilityNodeInfo root,
                ScreenRequestContext context,
                boolean[] dispatched,
                BooleanSupplier stillValid
        );
    }

    /**
     * The lifetime is counted from the capture's observationCreatedElapsedMillis, on the same
     * elapsedRealtime clock that expired() reads.
     */
    private static final long TTL_MS = 30_000;
    /**
     * Keyed by observationId. Insertion order makes the first value the oldest observation, which
     * see evicts first.
     */
    private final LinkedHashMap<String, Observation> observations = new LinkedHashMap<>();
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Bumped by invalidate and clear from any thread without the lock. clearedVersion holds the
     * value at the last full clear, so a difference means a clear is still pending.
     */
    private final AtomicLong invalidation = new AtomicLong();
    private long clearedVersion;
    /**
     * Sum of proof.bytes over the observations currently in the map; see adds to it and remove
     * subtracts.
     */
    private long metadataBytes;
    /**
     * Counts run calls inside the lock. It can exceed one only when the same thread re-enters run,
     * which the reentrant lock allows.
     */
    private int readers;

    JSONObject run(
            AccessibilityService service,
            int display,
            String route,
            JSONObject request,
            ScreenRequestContext context,
            VirtualScreenAccessibility.ObservedPixels pixels,
            Click click
    ) {
        // Taken before the try so that the finally's unlock always matches. If clear could not get
        // the lock earlier, the map is emptied here before any work.
        lock.lock();
        if (clearedVersion != invalidation.get()) {
            clearLocked();
        }
        // Snapshot taken after any pending clear. A later bump by another thread is compared
        // against it once the route returns.
        long version = invalidation.get();
        readers++;
        try {
            JSONObject response = runLocked(
                    service,
                    display,
                    route,
                    request,
                    context,
                    pixels,
                    click
            );
            // Every click response, success or failure, carries mode, sourceFrameSeq and
            // validatedCurrentSeq.
            if (route.equals("anchored-click")) {
                response = clickMetadata(response, request);
            }
            // An invalidation while the request ran voids its result.
            if (version != invalidation.get()) {
                // A successful see is downgraded to an unavailable capture. That capture loses its
                // observationId, so it cannot be anchored.
                if (route.equals("see") && response.optBoolean("ok")) {
                    response = unavailable(response, "OBSERVATION_EXPIRED");
                } else if (route.equals("anchored-click")
                        && (response.optBoolean("ok")
                        || response.optBoolean("executionUnknown"))) {
                    // A click that succeeded or may have dispatched input cannot be taken back. It
                    // is therefore reported as INPUT_RESULT_UNKNOWN, keeping the
                    // validatedCurrentSeq the inner response recorded.
                    response = fail("INPUT_RESULT_UNKNOWN")
                            .put("executionUnknown", true)
                            .put("mode", "ANCHORED_NODE")
                            .put("sourceFrameSeq",
                                    request.optLong("frameSeq", -1))
                            .put("validatedCurrentSeq",
                                    response.optLong("validatedCurrentSeq", -1));
                } else if (route.equals("anchored-click")) {
                    // A click that failed before dispatch is reported as expired, still with the
                    // click metadata.
                    response = clickMetadata(
                            fail("ANCHOR_EXPIRED"),
                            request
                    );
                } else {
                    response = fail("ANCHOR_EXPIRED");
                }
            }
            return response;
        } catch (Exception error) {
            // Reached only if building the response above throws, for example from a JSON put.
            return route.equals("anchored-click")
                    ? clickMetadata(fail("ANCHOR_NOT_AVAILABLE"), request)
                    : fail("ANCHOR_NOT_AVAILABLE");
        } finally {
            // Only the outermost call prunes expired observations and performs a clear that
            // arrived while the lock was held.
            if (--readers == 0) {
                prune();
                if (clearedVersion != invalidation.get()) {
                    clearLocked();
                }
            }
            lock.unlock();
        }
    }

    /**
     * Routes one request after the lock is taken. Every failure, including exceptions from the
     * route handlers, becomes a failure JSON rather than escaping.
     */
    private JSONObject runLocked(
            AccessibilityService service,
            int display,
            String route,
            JSONObject request,
            ScreenRequestContext context,
            VirtualScreenAccessibility.ObservedPixels pixels,
            Click click
    ) {
        prune();
        try {
            // Every route needs a current context whose target is virtual-screen evidence for this
            // same display.
            if (context == null
                    || !(context.request().target
                    instanceof VscreenTargetEvidence)
                    || !context.current()
                    || context.target().displayId != display) {
                return fail("ANCHOR_IDENTITY_UNAVAILABLE");
            }
            if (route.equals("see")) {
                return see(service, context, pixels);
            }
            if (route.equals("anchor")) {
                return select(context, request);
            }
            if (route.equals("anchored-click")) {
                JSONObject response = click(
                        service,
                        context,
                        request,
                        pixels,
                        click
                );
                // The click path fills in the same three metadata fields as clickMetadata, only
                // where the handler left them unset.
                response.put("mode", "ANCHORED_NODE");
                if (!response.has("sourceFrameSeq")) {
                    response.put("sourceFrameSeq", request.optLong("frameSeq", -1));
                }
                if (!response.has("validatedCurrentSeq")) {
                    response.put("validatedCurrentSeq", -1);
                }
                return response;
            }
            return fail("UNKNOWN_ROUTE");
        } catch (Exception error) {
            // Unavailable exceptions carry their own reason code; any other exception becomes
            // ANCHOR_NOT_AVAILABLE.
            String reason = error instanceof VirtualScreenAnchorProof.Unavailable
                    ? ((VirtualScreenAnchorProof.Unavailable) error).reason
                    : "ANCHOR_NOT_AVAILABLE";
            return fail(reason);
        }
    }

    /**
     * Captures a tree proof, then pixels, then a second proof. It stores an Observation only when
     * both proofs match, the context is still current and the budget allows it; otherwise it
     * returns the capture marked unavailable.
     */
    private JSONObject see(
            AccessibilityService service,
            ScreenRequestContext context,
            VirtualScreenAccessibility.ObservedPixels pixels
    ) throws Exception {
        // The dispatch is claimed before the tree and the pixels are captured.
        if (!context.claimDispatch()) {
            return fail("SCREEN_TARGET_CHANGED");
        }
        VirtualScreenAnchorProof before = null;
        VirtualScreenAnchorProof after = null;
        JSONObject capture = null;
        String id = "";
        Observation observation = null;
        try {
            String treeReason = "ANCHOR_NOT_AVAILABLE";
            try {
                // A failed tree capture does not abort the request: pixels are still captured, and
                // the tree's reason is reported instead.
                before = VirtualScreenAnchorProof.capture(service, context);
            } catch (Exception error) {
                treeReason = error
                        instanceof VirtualScreenAnchorProof.Unavailable
                        ? ((VirtualScreenAnchorProof.Unavailable) error).reason
                        : "ANCHOR_TREE_UNAVAILABLE";
            }
            try {
                // The flag tells the pixel source whether a tree proof exists.
                capture = pixels.capture(before != null);
                // The id is kept before the ok check so that the finally can release pixels that
                // no observation ends up holding.
                id = capture.optString("observationId");
                if (!capture.optBoolean("ok")) {
                    return capture;
                }
                // Without a tree the tree's own reason is used. Without an observationId the
                // capture's availabilityReason is used, defaulting to OBSERVATION_NOT_AVAILABLE.
                if (before == null || !capture.has("observationId")) {
                    return unavailable(
                            capture,
                            before != null
                                    ? capture.optString("availabilityReason",
                                    "OBSERVATION_NOT_AVAILABLE")
                                    : treeReason
                    );
                }
                // Equal proofs before and after, with the context still current, show the tree did
                // not change while the pixels were taken.
                after = VirtualScreenAnchorProof.capture(service, context);
                if (!before.sameAs(after) || !context.current()) {
                    return unavailable(
                            capture,
                            "ANCHOR_TREE_CHANGED"
                    );
                }
                if (before.candidates.isEmpty()) {
                    return unavailable(
                            capture,
                            "ANCHOR_NODE_UNAVAILABLE"
                    );
                }
                // Evicts the oldest observations until fewer than two remain and the new proof
                // fits the 1 MiB total, so the map never holds more than two. Example: one stored
                // proof of 700_000 bytes plus a new 400_000 gives 1_100_000 > 1_048_576, so the
                // stored one is removed.
                while (!observations.isEmpty()
                        && (observations.size() >= 2
                        || metadataBytes + before.bytes
                        > 1_048_576)) {
                    remove(observations.values()
                            .iterator()
                            .next());
                }
                // A proof that alone exceeds the budget is refused after the loop has emptied the
                // map.
                if (before.bytes > 1_048_576) {
                    return unavailable(
                            capture,
                            "ANCHOR_TREE_BUDGET"
                    );
                }
                // The version stamp lets click refuse an observation after any later invalidation.
                long version = invalidation.get();
                // The constructor throws IllegalArgumentException on bad identity or size. The
                // catch below then reports ANCHOR_NOT_AVAILABLE, and the finally releases the
                // pixels.
                observation = new Observation(
                        capture,
                        context,
                        before,
                        pixels,
                        version
                );
                // Catches captures already older than the lifetime, or stamped later than the
                // current clock.
                if (expired(observation)) {
                    observation = null;
                    return unavailable(
                            capture,
                            "OBSERVATION_EXPIRED"
                    );
                }
                observations.put(observation.id, observation);
                metadataBytes += before.bytes;
                Observation expiring = observation;
                // The delay is TTL_MS + 1 minus the age, so the timer fires just after expired()
                // starts returning true. Example: created 5_000 ms ago gives 30_001 - 5_000 =
                // 25_001 ms. The value is clamped at zero.
                observation.expiry = pixels.expireAfter(
                        () -> expire(expiring),
                        Math.max(
                                0,
                                TTL_MS + 1 - (SystemClock.elapsedRealtime()
                                - observation.created)
                        )
                );
                // The observation now owns this proof, so clearing the local stops the finally
                // from closing it.
                before = null;
                return capture
                        .put("anchoredAvailable", true)
                        .put("availabilityReason", "AVAILABLE")
                        .put("anchorCandidateCount",
                                observation.proof.candidates.size());
            } catch (Exception error) {
                // remove also closes the proof and cancels the timer. Clearing id keeps the
                // finally from releasing the pixels a second time.
                if (observation != null) {
                    // Removing the observation already releases its pixels.
                    remove(observation);
                    observation = null;
                    id = "";
                }
                String reason = error
                        instanceof VirtualScreenAnchorProof.Unavailable
                        ? ((VirtualScreenAnchorProof.Unavailable) error).reason
                        : "ANCHOR_NOT_AVAILABLE";
                // Once pixels were captured successfully, the failure is reported as an
                // unavailable capture rather than thrown.
                if (capture != null && capture.optBoolean("ok")) {
                    return unavailable(capture, reason);
                }
                throw error;
            }
        } finally {
            if (after != null) {
                after.close();
            }
            if (before != null) {
                before.close();
            }
            // Releases pixels that were captured but not kept by an observation.
            if (observation == null && !id.isEmpty()) {
                pixels.release(id);
            }
        }
    }

    /**
     * Issues one anchor for a stored observation by selecting the candidate node at (x, y) within
     * the observed width and height. The observation must still belong to the same owner, service
     * epoch and frame.
     */
    private JSONObject select(ScreenRequestContext context, JSONObject request)
            throws Exception {
        String id = request.optString("observationId");
        Observation observation = observations.get(id);
        // An unknown id and an expired observation give the same answer.
        if (observation == null || expired(observation)) {
            return fail("OBSERVATION_EXPIRED");
        }
        VscreenTargetEvidence fresh = (VscreenTargetEvidence) context.request().target;
        if (!observation.owner.matches(context, request)
                || context.serviceEpoch() != observation.proof.connectionEpoch
                || observation.source != request.optLong("frameSeq", -1)
                || !fresh.matchesObservedAnchor(
                observation.owner.core,
                observation.owner.generation,
                observation.source,
                id,
                observation.owner.consent
        )) {
            return fail("ANCHOR_IDENTITY_CHANGED");
        }
        // Each observation issues at most one anchor; a second request is refused.
        if (!observation.anchor.isEmpty()) {
            return fail("ANCHOR_ALREADY_ISSUED");
        }
        // getInt throws when x or y is missing; runLocked maps that to ANCHOR_NOT_AVAILABLE.
        int x = request.getInt("x");
        int y = request.getInt("y");
        // When no candidate fits, select may throw Unavailable, whose reason runLocked reports.
        VirtualScreenAnchorProof.Candidate selected =
                observation.proof.select(
                        x,
                        y,
                        observation.width,
                        observation.height
                );
        // Expiry is checked again around each step because the timer thread sets the volatile flag
        // without the lock. The anchor is returned only if the observation is still live after it
        // was assigned.
        if (expired(observation)) {
            return fail("OBSERVATION_EXPIRED");
        }
        if (!context.claimDispatch()) {
            return fail("SCREEN_TARGET_CHANGED");
        }
        if (expired(observation)) {
            return fail("OBSERVATION_EXPIRED");
        }
        observation.selected = selected;
        observation.anchor = UUID.randomUUID().toString();
        if (expired(observation)) {
            return fail("OBSERVATION_EXPIRED");
        }
        return new JSONObject()
                .put("ok", true)
                .put("anchorId", observation.anchor)
                .put("sourceFrameSeq", observation.source)
                .put("mode", "ANCHORED_NODE");
    }

    /**
     * Spends an anchor. It re-checks identity, captures a fresh tree proof, confirms the selected
     * node still exists, is unobscured and matches the pixel region, and then runs the Click
     * callback. The observation is removed whatever the outcome.
     */
    private JSONObject click(
            AccessibilityService service,
            ScreenRequestContext context,
            JSONObject request,
            VirtualScreenAccessibility.ObservedPixels pixels,
            Click click
    ) throws Exception {
        String id = request.optString("anchorId");
        Observation observation = null;
        // Linear search over at most two entries. Requiring a non-empty id keeps an empty request
        // from matching observations whose anchor was never issued.
        for (Observation candidate : observations.values()) {
            if (candidate.anchor.equals(id) && !id.isEmpty()) {
                observation = candidate;
                break;
            }
        }
        if (observation == null || observation.consumed || expired(observation)) {
            return fail("ANCHOR_EXPIRED");
        }
        // Marked before any check, so a second click with the same anchor fails even if this one
        // fails.
        observation.consumed = true;
        boolean[] dispatched = {false};
        long validated = -1;
        try {
            VscreenTargetEvidence fresh = (VscreenTargetEvidence) context.request().target;
            if (!observation.owner.matches(context, request)
                    || observation.source != request.optLong("frameSeq", -1)
                    || !fresh.matchesAnchored(
                    observation.owner.core,
                    observation.owner.generation,
                    observation.source,
                    id,
                    observation.owner.consent
            )) {
                return fail("ANCHOR_IDENTITY_CHANGED");
            }
            // Closed in the inner finally on every path, including thrown errors.
            VirtualScreenAnchorProof freshProof =
                    VirtualScreenAnchorProof.capture(service, context);
            try {
                if (!observation.proof.sameAs(freshProof)) {
                    return fail("ANCHOR_TREE_CHANGED");
                }
                VirtualScreenAnchorProof.Candidate selected =
                        observation.selected;
                // refresh updates the stored node from the live tree. A false result or a missing
                // selection means the node is gone.
                if (selected == null || !selected.node.refresh()) {
                    return fail("ANCHOR_NODE_CHANGED");
                }
                if (freshProof.same(selected) == null) {
                    return fail("ANCHOR_NODE_CHANGED");
                }
                // The click region comes from the node's bounds and the observed width and height.
                Rect bounds = VirtualScreenAnchorProof.region(
                        selected.bounds,
                        observation.width,
                        observation.height
                );
                if (!freshProof.unobscured(bounds)) {
                    return fail("ANCHOR_OCCLUDED");
                }
                // The current pixels of that region are fetched for the stored observation. A
                // failed response is returned as is, and runLocked adds the metadata.
                JSONObject now =
                        pixels.region(observation.id, bounds);
                if (!now.optBoolean("ok")) {
                    return now;
                }
                // The pixels must still come from the observed frame, generation and display.
                if (now.optLong("sourceFrameSeq", -1) != observation.source
                        || !observation.owner.generation.equals(
                        now.optString("generation")
                )
                        || now.optInt("displayId", -1)
                        != observation.owner.display) {
                    return fail("ANCHOR_IDENTITY_CHANGED");
                }
                // getLong throws when the field is missing; the catch below then reports a
                // failure.
                validated = now.getLong("validatedCurrentSeq");
                // An invalidation since see voids the anchor even while the context itself still
                // looks current.
                if (observation.version != invalidation.get()
                        || expired(observation)) {
                    return fail("ANCHOR_EXPIRED");
                }
                if (!context.current()) {
                    return fail("SCREEN_TARGET_CHANGED");
                }
                Observation clicked = observation;
                // The supplier lets the callback re-check expiry and invalidation at its own
                // dispatch point.
                JSONObject response = click.perform(
                        selected.node,
                        freshProof.root,
                        context,
                        dispatched,
                        () -> !expired(clicked)
                                && clicked.version == invalidation.get()
                )
                        ? new JSONObject().put("ok", true)
                        : fail("NODE_ACTION_REJECTED");
                // Input may have reached a target that has since changed, so the result cannot be
                // known.
                if (dispatched[0] && !context.current()) {
                    response = fail("INPUT_RESULT_UNKNOWN")
                            .put("executionUnknown", true);
                }
                return response.put("mode", "ANCHORED_NODE")
                        .put(
                                "sourceFrameSeq",
                                observation.source
                        )
                        .put(
                                "validatedCurrentSeq",
                                validated
                        );
            } finally {
                if (freshProof != null) {
                    freshProof.close();
                }
            }
        } catch (Throwable error) {
            // Once consumed, a failure only reports whether input may have been dispatched.
            JSONObject response = fail(
                    dispatched[0]
                            ? "INPUT_RESULT_UNKNOWN"
                            : expired(observation)
                            ? "ANCHOR_EXPIRED"
                            : "ANCHOR_NOT_AVAILABLE"
            );
            // Only a possible dispatch marks the execution as unknown; the other failures are
            // definite.
            if (dispatched[0]) {
                response.put(
                        "executionUnknown",
                        true
                );
            }
            return response.put("mode", "ANCHORED_NODE")
                    .put(
                            "sourceFrameSeq",
                            observation.source
                    )
                    .put(
                            "validatedCurrentSeq",
                            validated
                    );
        } finally {
            // Runs on every path after the consumed flag is set, so no anchor can be clicked
            // twice.
            remove(observation);
        }
    }

    /**
     * Adds the click metadata without overwriting fields already set. A JSON error is swallowed so
     * that a response is always returned.
     */
    private static JSONObject clickMetadata(
            JSONObject response,
            JSONObject request
    ) {
        try {
            response.put("mode", "ANCHORED_NODE");
            if (!response.has("sourceFrameSeq")) {
                response.put(
                        "sourceFrameSeq",
                        request.optLong("frameSeq", -1)
                );
            }
            if (!response.has("validatedCurrentSeq")) {
                response.put("validatedCurrentSeq", -1);
            }
        } catch (Exception ignored) {
        }
        return response;
    }

    /**
     * Dropping observationId keeps the caller from anchoring a capture that was refused.
     * sourceFrameSeq falls back to the capture's frameSeq, or -1.
     */
    private static JSONObject unavailable(
            JSONObject capture,
            String reason
    ) throws Exception {
        capture.remove("observationId");
        if (!capture.has("sourceFrameSeq")) {
            capture.put(
                    "sourceFrameSeq",
                    capture.optLong("frameSeq", -1)
            );
        }
        return capture
                .put("anchoredAvailable", false)
                .put("availabilityReason", reason);
    }

    /**
     * Identity snapshot taken at see time. Later anchor and click requests must match it field by
     * field.
     */
    private static final class Owner {
        final CapabilityRequest original;
        final long consent;
        final long managerEpoch;
        final long managerRevision;
        final String core;
        final String generation;
        final int display;
        final int window;
        final String packageName;

        /**
         * Throws when the capture disagrees with the target on core instance, display or package,
         * or when consent, window or package is invalid.
         */
        Owner(ScreenRequestContext context, JSONObject capture)
                throws Exception {
            original = context.request();
            VscreenTargetEvidence target =
                    (VscreenTargetEvidence) original.target;
            consent = target.consentRevision;
            managerEpoch = capture.getLong("managerEpoch");
            managerRevision = capture.getLong("managerRevision");
            core = capture.getString("coreInstance");
            generation = capture.getString("generation");
            display = target.displayId;
            window = target.windowId;
            packageName = target.packageName;
            if (consent < 0
                    || !core.equals(target.coreInstance)
                    || capture.getInt("displayId") != display
                    || !packageName.equals(
                    capture.getString("package"))
                    || window < 0
                    || packageName.isEmpty()) {
                throw new IllegalArgumentException(
                        "ANCHOR_IDENTITY_UNAVAILABLE"
                );
            }
        }

        /**
         * True only when the runtime, install, bridge run, policy and authority of the current
         * request are unchanged. The fresh target and the request's core, generation and manager
         * fields must also still equal the snapshot.
         */
        boolean matches(
                ScreenRequestContext context,
                JSONObject request
        ) {
            CapabilityRequest current = context.request();
            TargetEvidence target = current.target;
            if (!(target instanceof VscreenTargetEvidence)) {
                return false;
            }
            VscreenTargetEvidence fresh = (VscreenTargetEvidence) target;
            return context.serviceEpoch() >= 0
                    && original.runtime.equals(current.runtime)
                    && original.installInstanceId.equals(
                    current.installInstanceId
            )
                    && original.bridgeRunId.equals(
                    current.bridgeRunId
            )
                    && original.policyRevision == current.policyRevision
                    && original.authorityEpoch == current.authorityEpoch
                    && consent == fresh.consentRevision
                    && core.equals(fresh.coreInstance)
                    && generation.equals(fresh.generation)
                    && display == fresh.displayId
                    && window == fresh.windowId
                    && packageName.equals(fresh.packageName)
                    && core.equals(request.optString("coreInstance"))
                    && generation.equals(request.optString("generation"))
                    && managerEpoch == request.optLong("managerEpoch", -1)
                    && managerRevision == request.optLong(
                    "managerRevision",
                    -1
            );
        }
    }

    /**
     * One stored capture with its tree proof and pixel handle. The lock guards the mutable fields,
     * except expired, which the timer sets.
     */
    private static final class Observation {
        final long version;

        final String id;

        final Owner owner;

        final long source;

        final int width;
        final int height;
        final VirtualScreenAnchorProof proof;

        final VirtualScreenAccessibility.ObservedPixels pixels;
        final long created;
        /**
         * Empty until select issues an anchor; click treats an empty value as no anchor.
         */
        String anchor = "";
        VirtualScreenAnchorProof.Candidate selected;
        boolean consumed;
        ScheduledFuture<?> expiry;
        /**
         * Written by the timer thread without the lock, hence volatile.
         */
        volatile boolean expired;
        /**
         * Guards remove so the proof is closed and the pixels are released only once.
         */
        boolean released;

        Observation(
                JSONObject capture,
                ScreenRequestContext context,
                VirtualScreenAnchorProof proof,
                VirtualScreenAccessibility.ObservedPixels pixels,
                long version
        ) throws Exception {
            this.version = version;
            id = capture.getString("observationId");
            owner = new Owner(context, capture);
            source = capture.getLong("sourceFrameSeq");
            width = capture.getInt("width");
            height = capture.getInt("height");
            this.proof = proof;
            this.pixels = pixels;
            created = capture.getLong(
                    "observationCreatedElapsedMillis"
            );
            // Requires a frame sequence of at least 1, a lowercase UUID id and positive
            // dimensions.
            if (source < 1
                    || !uuid(id)
                    || width <= 0
                    || height <= 0) {
                throw new IllegalArgumentException(
                        "ANCHOR_IDENTITY_UNAVAILABLE"
                );
            }
        }
    }

    /**
     * Timer callback. The flag is set first, so expired() is true even when the lock is
     * unavailable; removal is then left to the next prune. It skips removal when this thread
     * already holds the lock, so a map in use is not changed underneath its caller.
     */
    private void expire(Observation observation) {
        observation.expired = true;
        if (lock.isHeldByCurrentThread()
                || !lock.tryLock()) {
            return;
        }
        try {
            // Removes only if this exact instance is still mapped under its id.
            if (observations.get(
                    observation.id
            ) == observation) {
                remove(observation);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Example with created = 1_000: now = 31_000 is still live (age 30_000), while now = 31_001
     * has expired. A clock reading earlier than created also counts as expired.
     */
    private static boolean expired(Observation observation) {
        long now = SystemClock.elapsedRealtime();
        return observation.expired
                || observation.released
                || now < observation.created
                || now - observation.created > TTL_MS;
    }

    private void prune() {
        // Iterates over a copy because remove changes the map.
        for (Observation observation
                : new ArrayList<>(observations.values())) {
            if (expired(observation)) {
                remove(observation);
            }
        }
    }

    private void remove(Observation observation) {
        // Bytes are subtracted only when this instance was still in the map, which keeps
        // metadataBytes equal to the stored sum.
        if (observations.get(observation.id) == observation) {
            observations.remove(observation.id);
            metadataBytes -= observation.proof.bytes;
        }
        if (!observation.released) {
            observation.released = true;
            if (observation.expiry != null) {
                // The timer is cancelled without interrupting a callback that is already running.
                observation.expiry.cancel(false);
                observation.expiry = null;
            }
            observation.proof.close();
            try {
                // A failing release must not stop the rest of removal or the remaining removals in
                // a loop.
                observation.pixels.release(observation.id);
            } catch (RuntimeException ignored) {
            }
        }
    }

    void invalidate() {
        // Lock-free. In-flight run calls see the new value when they finish, and click refuses
        // older observations.
        invalidation.incrementAndGet();
    }

    void clear() {
        invalidate();
        // When the lock is busy or held by this thread, only the counter changes; run performs the
        // clear later.
        if (lock.isHeldByCurrentThread()
                || !lock.tryLock()) {
            return;
        }
        try {
            clearLocked();
        } finally {
            lock.unlock();
        }
    }

    private void clearLocked() {
        for (Observation observation
                : new ArrayList<>(observations.values())) {
            remove(observation);
        }
        // Records the version this clear covered, so run stops treating the clear as pending.
        clearedVersion = invalidation.get();
    }

    /**
     * Accepts only lowercase hexadecimal in the 8-4-4-4-4-12 grouping.
     */
    static boolean uuid(String value) {
        return value != null
                && value.matches(
                "[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}"
        );
    }

    private static JSONObject fail(String reason) {
        // Every failure here passes false as the transport's second argument.
        return VirtualScreenTransport.failure(reason, false);
    }
}
