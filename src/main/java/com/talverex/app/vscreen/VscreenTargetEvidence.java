/*
 * Holds an immutable description of what a virtual-screen observation referred to: core instance,
 * generation, display, window, package, observation kind, frame, node or editor id, and a consent
 * revision. The constructor rejects nulls and out-of-range consent values. For the two anchored
 * kinds only, it also demands full identity. matchesAnchored and matchesObservedAnchor compare a
 * later reading against the stored fields, and the WindowTargetEvidence accessors expose kind,
 * display, window and package.
 */
package com.talverex.app.vscreen;

import com.talverex.app.capabilities.WindowTargetEvidence;

import java.util.Locale;
import java.util.Objects;

/** Target evidence for an observation of a virtual-screen window. */
public final class VscreenTargetEvidence implements WindowTargetEvidence {
    /**
     * kind() turns these names into lowercase strings.
     */
    public enum Observation {
        PIXEL, OBSERVED_ANCHOR, ANCHORED_NODE, NODE, EDITOR, DISPLAY
    }

    public final String coreInstance;
    public final String generation;
    public final int displayId;
    public final int windowId;
    public final String packageName;
    public final Observation observation;
    public final long frameSequence;
    /** Consent revision presented with an anchored reading; -1 when unavailable. */
    public final long consentRevision;
    public final String nodeOrEditorId;

    /** Uses -1 as the consent revision. */
    public VscreenTargetEvidence(String coreInstance, String generation, int displayId,
            int windowId, String packageName, Observation observation, long frameSequence,
            String nodeOrEditorId) {
        this(coreInstance, generation, displayId, windowId, packageName, observation,
                frameSequence, nodeOrEditorId, -1L);
    }

    public VscreenTargetEvidence(String coreInstance, String generation, int displayId,
            int windowId, String packageName, Observation observation, long frameSequence,
            String nodeOrEditorId, long consentRevision) {
        this.coreInstance = Objects.requireNonNull(coreInstance);
        this.generation = Objects.requireNonNull(generation);
        this.displayId = displayId;
        this.windowId = windowId;
        this.packageName = Objects.requireNonNull(packageName);
        this.observation = Objects.requireNonNull(observation);
        this.frameSequence = frameSequence;
        this.consentRevision = consentRevision;
        this.nodeOrEditorId = Objects.requireNonNull(nodeOrEditorId);
        // Applies to every kind, and -1 is the only negative value allowed.
        if (consentRevision < -1L || consentRevision > 9_007_199_254_740_991L) {
            throw new IllegalArgumentException("INVALID_CONSENT_EVIDENCE");
        }
        // Only anchored observations must carry full identity.
        if ((observation == Observation.ANCHORED_NODE
                || observation == Observation.OBSERVED_ANCHOR)
                && (!uuid(coreInstance) || generation.isEmpty()
                || generation.length() > 80 || displayId <= 0
                || windowId < 0 || packageName.isEmpty()
                || packageName.length() > 200 || frameSequence < 1
                || !uuid(nodeOrEditorId) || consentRevision < 0)) {
            throw new IllegalArgumentException("INVALID_ANCHORED_EVIDENCE");
        }
    }

    public boolean matchesAnchored(String coreInstance, String generation,
            long frameSequence, String nodeOrEditorId, long consentRevision) {
        return matches(Observation.ANCHORED_NODE, coreInstance, generation,
                frameSequence, nodeOrEditorId, consentRevision);
    }

    public boolean matchesObservedAnchor(String coreInstance, String generation,
            long frameSequence, String nodeOrEditorId, long consentRevision) {
        return matches(Observation.OBSERVED_ANCHOR, coreInstance, generation,
                frameSequence, nodeOrEditorId, consentRevision);
    }

    /**
     * displayId, windowId and packageName are not compared. The kind must equal the requested one,
     * so ANCHORED_NODE evidence never passes an observed-anchor check.
     */
    private boolean matches(Observation requestedObservation, String observedCoreInstance,
            String observedGeneration, long observedFrameSequence, String observedNodeId,
            long observedConsentRevision) {
        return observation == requestedObservation && coreInstance.equals(observedCoreInstance)
                && generation.equals(observedGeneration)
                && frameSequence == observedFrameSequence
                && nodeOrEditorId.equals(observedNodeId)
                && consentRevision == observedConsentRevision;
    }

    /**
     * Groups of 8-4-4-4-12 lowercase hex digits; uppercase hex or missing hyphens fail.
     */
    private static boolean uuid(String value) {
        // Lowercase canonical UUID form.
        return value.matches("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}");
    }

    @Override
    public String kind() {
        // For example, OBSERVED_ANCHOR yields "vscreen/observed_anchor".
        return "vscreen/" + observation.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public int displayId() {
        return displayId;
    }

    @Override
    public int windowId() {
        return windowId;
    }

    @Override
    public String packageName() {
        return packageName;
    }
}
