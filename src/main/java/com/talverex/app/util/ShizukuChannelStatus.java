/*
 * Maps observed Shizuku state flags to a single setup Step and derives a user id from a uid; every
 * method is a pure static function.
 */
package com.talverex.app.util;

/**
 * Deterministic state machine mapping the observed Shizuku channel state to the next setup step.
 */
public final class ShizukuChannelStatus {
    public static final int PER_USER_RANGE = 100_000;

    public enum Step {
        INSTALL, CONNECT, PROFILE_NO_SERVICE, REQUEST, AUTHORIZE_IN_OWNER, BINDING, BIND_FAILED, READY
    }

    public enum Outcome {
        NONE, DENIED, TIMEOUT
    }

    private ShizukuChannelStatus() {
    }

    public static int userIdOf(int uid) {
        // Integer division by the per-user range: uid 1010123 gives user 10, uid 10123 gives user
        // 0, and negative uids give 0.
        return uid < 0 ? 0 : uid / PER_USER_RANGE;
    }

    public static boolean isProfileUser(int uid) {
        return userIdOf(uid) != 0;
    }

    public static Step step(boolean providerVisible, boolean permissionGranted, boolean serviceReady,
            boolean bindFailed, boolean providerOwnerUnlocked, boolean onProfile) {
        // Checks run in a fixed order (provider visibility, permission, readiness, bind failure),
        // so the first unmet condition picks the step; when the provider is not visible,
        // providerOwnerUnlocked is consulted before onProfile.
        if (!providerVisible) {
            return providerOwnerUnlocked ? Step.CONNECT : onProfile
                    ? Step.PROFILE_NO_SERVICE : Step.INSTALL;
        }
        if (!permissionGranted) {
            return providerOwnerUnlocked ? Step.REQUEST : Step.AUTHORIZE_IN_OWNER;
        }
        if (serviceReady) return Step.READY;
        return bindFailed ? Step.BIND_FAILED : Step.BINDING;
    }

    public static boolean canRequestPermission(Step step) {
        return step == Step.REQUEST;
    }

    /** Binding is still needed while permission is granted but the service is not ready. */
    public static boolean shouldEnsureBound(Step step) {
        return step == Step.BINDING || step == Step.BIND_FAILED;
    }
}
