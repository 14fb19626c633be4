/*
 * Tracks whether screen access is granted, either as a bare positive generation or as a typed
 * identity: runtime epoch, bridge run id, policy revision and authority epoch. accept and
 * completeConfirmation install a grant only while the caller's expected revision equals the
 * current one. revoke, which setPaused also calls, increments the revision, so a confirmation
 * begun before a pause or revoke cannot take effect after it. All fields are accessed under the
 * object's monitor.
 */
package com.talverex.app.util;

import com.talverex.app.capabilities.CapabilityRequest;
import com.talverex.app.core.RuntimeSnapshot;

/** Pausable grant that gates screen access by generation or by typed runtime identity. */
public final class ScreenSessionGrant
{
    /**
     * -1 marks no numeric grant, and allowed(long) needs a positive value, so it fails in that
     * state.
     */
    private long generation = -1L;
    private RuntimeSnapshot.Epoch runtime;
    private String bridgeRunId = "";
    private long policyRevision = -1L;
    private long authorityEpoch = -1L;
    private long revision;
    private boolean paused;

    public synchronized boolean paused()
    {
        return paused;
    }

    /**
     * Pausing and unpausing both revoke, so a fresh grant is needed after unpausing.
     */
    public synchronized void setPaused(boolean value)
    {
        paused = value;
        revoke();
    }

    public synchronized long revision()
    {
        return revision;
    }

    public synchronized boolean allowed(long value)
    {
        return !paused && value > 0L && generation == value;
    }

    /**
     * Example: a caller reads revision 3, then a revoke moves it to 4, so accept(7, 3) returns
     * false and generation stays -1.
     */
    public boolean accept(long value, long expectedRevision)
    {
        synchronized (this)
        {
            if (paused || value <= 0L) return false;
            if (expectedRevision != revision) return false;
            clearTypedIdentity();
            generation = value;
        }
        return true;
    }

    /**
     * Only the typed identity is checked here, and the numeric generation plays no part.
     */
    public synchronized boolean allowed(CapabilityRequest request)
    {
        return !paused && request != null && "screen".equals(request.capability) && runtime != null &&
            runtime.equals(request.runtime) && request.installInstanceId.equals(runtime.ownerId) &&
            bridgeRunId.equals(request.bridgeRunId) && policyRevision == request.policyRevision &&
            authorityEpoch == request.authorityEpoch;
    }

    public boolean completeConfirmation(boolean accepted, CapabilityRequest request,
        RuntimeSnapshot.Epoch runtimeEpoch, String bridgeRun, long expectedRevision, long expectedPolicy,
        boolean confirmed, boolean grant)
    {
        synchronized (this)
        {
            if (!accepted || !confirmed || paused || request == null || runtimeEpoch == null ||
                !"screen".equals(request.capability) || request.runtime.generation <= 0L ||
                request.runtime.instanceId.isEmpty() || !request.runtime.equals(runtimeEpoch) ||
                !request.installInstanceId.equals(runtimeEpoch.ownerId) || !request.bridgeRunId.equals(bridgeRun) ||
                expectedRevision != revision || request.policyRevision != expectedPolicy) return false;
            // When grant is false, every check still runs and true reports a valid confirmation,
            // but nothing is stored.
            if (grant)
            {
                runtime = request.runtime;
                bridgeRunId = request.bridgeRunId;
                policyRevision = request.policyRevision;
                authorityEpoch = request.authorityEpoch;
                generation = request.runtime.generation;
            }
        }
        return true;
    }

    /** Numeric-generation variant; granting clears any typed runtime identity. */
    public boolean completeConfirmation(boolean accepted, long expectedGeneration, long generation,
        long expectedRevision, boolean confirmed, boolean grant)
    {
        synchronized (this)
        {
            if (paused || !accepted || !confirmed || expectedGeneration <= 0L ||
                expectedGeneration != generation || expectedRevision != revision) return false;
            if (grant)
            {
                clearTypedIdentity();
                this.generation = generation;
            }
        }
        return true;
    }

    public synchronized void revoke()
    {
        generation = -1L;
        clearTypedIdentity();
        revision++;
    }

    private void clearTypedIdentity()
    {
        runtime = null;
        bridgeRunId = "";
        policyRevision = -1L;
        authorityEpoch = -1L;
    }
}
