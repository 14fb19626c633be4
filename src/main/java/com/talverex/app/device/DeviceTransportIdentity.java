/*
 * Holds immutable identity evidence for a device execution and validates it on construction. The
 * SelfPackageIdentity constructor maps null to an unverified, unknown package and non-null to a
 * verified one, then defers to the full constructor, which enforces the rules; unknown() builds
 * the all-unknown instance.
 */
package com.talverex.app.device;

import com.talverex.app.util.DeviceShellPolicy;
import com.talverex.app.util.SelfPackageIdentity;

/**
 * Identity evidence attached to a device execution: the UID the command ran as and, when
 * verified, the application package (UID, name, source APK) it belongs to.
 */
public final class DeviceTransportIdentity {
    public final int executionUid;
    public final int applicationUid;
    public final int androidUser;
    public final String applicationId;
    public final String sourceApk;
    public final boolean packageVerified;

    public DeviceTransportIdentity(int executionUid, SelfPackageIdentity self) {
        this(executionUid, self == null ? -1 : self.uid, self == null ? "" : self.name,
                self == null ? "" : self.source, self != null);
    }

    public DeviceTransportIdentity(int executionUid, int applicationUid, String applicationId,
            String sourceApk, boolean packageVerified) {
        // -1 is the only negative value allowed, and it means unknown.
        if (executionUid < -1 || applicationUid < -1) {
            throw new IllegalArgumentException("DEVICE_UID_INVALID");
        }
        // A verified identity must carry a UID of at least 10000, a valid package name and a
        // canonical APK path; unverified identities skip these checks.
        if (packageVerified && (applicationUid < 10000
                || !SelfPackageIdentity.validName(applicationId)
                || !DeviceShellPolicy.canonicalApkPath(sourceApk))) {
            throw new IllegalArgumentException("DEVICE_PACKAGE_IDENTITY_INVALID");
        }
        this.executionUid = executionUid;
        this.applicationUid = applicationUid;
        // Integer division by 100000 gives the user: UID 1010123 gives 10, UID 10123 gives 0, and
        // an unknown -1 stays -1.
        this.androidUser = applicationUid < 0 ? -1 : applicationUid / 100000;
        // Nulls are stored as empty strings, so readers need no null checks.
        this.applicationId = applicationId == null ? "" : applicationId;
        this.sourceApk = sourceApk == null ? "" : sourceApk;
        this.packageVerified = packageVerified;
    }

    public static DeviceTransportIdentity unknown() {
        return new DeviceTransportIdentity(-1, (SelfPackageIdentity) null);
    }
}
