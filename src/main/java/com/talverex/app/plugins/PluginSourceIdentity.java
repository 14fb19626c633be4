/*
 * Holds the identity of a plugin data source: the user data root and the rootfs, each with a key
 * and a device number, a runtime marker digest and the web generation. Equality and hashing cover
 * all eight fields, while sameUserDataRoot and sameDataSource compare subsets that leave out the
 * generation.
 */
package com.talverex.app.plugins;

import java.io.File;
import java.util.Objects;

/** Immutable identity tuple of the user data root, rootfs and web generation. */
public final class PluginSourceIdentity {
    public final File dataRoot;
    public final String dataRootKey;
    public final long dataRootDevice;
    public final File rootfs;
    public final String rootfsKey;
    public final long rootfsDevice;
    public final String runtimeMarkerSha256;
    public final long webGeneration;

    public PluginSourceIdentity(File dataRoot, String dataRootKey, long dataRootDevice,
                                File rootfs, String rootfsKey, long rootfsDevice,
                                String runtimeMarkerSha256, long webGeneration) {
        // Object arguments must be non-null or the constructor throws NullPointerException; paths
        // are made absolute, not canonical, so two spellings of one directory through a symlink
        // still compare unequal.
        this.dataRoot = Objects.requireNonNull(dataRoot).getAbsoluteFile();
        this.dataRootKey = Objects.requireNonNull(dataRootKey);
        this.dataRootDevice = dataRootDevice;
        this.rootfs = Objects.requireNonNull(rootfs).getAbsoluteFile();
        this.rootfsKey = Objects.requireNonNull(rootfsKey);
        this.rootfsDevice = rootfsDevice;
        this.runtimeMarkerSha256 = Objects.requireNonNull(runtimeMarkerSha256);
        this.webGeneration = webGeneration;
    }

    @Override public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PluginSourceIdentity)) return false;
        PluginSourceIdentity that = (PluginSourceIdentity) other;
        // Equal means same data source and same web generation, matching the fields hashed in
        // hashCode.
        return sameDataSource(that) && webGeneration == that.webGeneration;
    }

    /** Compares only the user data root. */
    public boolean sameUserDataRoot(PluginSourceIdentity other) {
        // Ignores the rootfs, marker digest and generation, so it stays true when only the rootfs
        // side changes.
        return other != null && dataRoot.equals(other.dataRoot)
                && dataRootKey.equals(other.dataRootKey)
                && dataRootDevice == other.dataRootDevice;
    }

    /** Compare the generation-independent user and rootfs identities. Callers must
     *  still compare their own live generation before trusting publication data. */
    public boolean sameDataSource(PluginSourceIdentity other) {
        // Unlike equals, a change of web generation alone does not make this false.
        return other != null && dataRoot.equals(other.dataRoot)
                && dataRootKey.equals(other.dataRootKey)
                && dataRootDevice == other.dataRootDevice
                && rootfs.equals(other.rootfs) && rootfsKey.equals(other.rootfsKey)
                && rootfsDevice == other.rootfsDevice
                && runtimeMarkerSha256.equals(other.runtimeMarkerSha256);
    }

    @Override public int hashCode() {
        return Objects.hash(dataRoot, dataRootKey, dataRootDevice, rootfs, rootfsKey,
                rootfsDevice, runtimeMarkerSha256, webGeneration);
    }
}
