package com.talverex.app.core;

import java.util.Objects;

/** Typed identities of the running runtime. */
public final class RuntimeSnapshot {
    private RuntimeSnapshot() {}

    /** One Web run (generation and instance) of one app installation (owner), compared by value. */
    public static final class Epoch {
        public final long generation;
        public final String instanceId;
        public final String ownerId;

        public Epoch(long generation, String instanceId, String ownerId) {
            this.generation = generation;
            this.instanceId = instanceId == null ? "" : instanceId;
            this.ownerId = ownerId == null ? "" : ownerId;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Epoch epoch && generation == epoch.generation
                    && instanceId.equals(epoch.instanceId) && ownerId.equals(epoch.ownerId);
        }

        @Override
        public int hashCode() { return Objects.hash(generation, instanceId, ownerId); }
    }
}
