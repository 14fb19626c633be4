package com.talverex.app.util;

/** Decides whether a recorded core identity is alive, exited or unknown. */
public final class VirtualScreenExitProofPolicy {
	private VirtualScreenExitProofPolicy() {}

	public static VirtualScreenCoreIdentity.Exit classify(
			VirtualScreenCoreIdentity expected, String currentBoot,
			ProcStat liveCore, Integer liveUid, boolean invocationStillActive) {
		// Without a well-formed current boot id, nothing can be concluded.
		if (expected == null || currentBoot == null || !Ids.uuid(currentBoot)) {
			return VirtualScreenCoreIdentity.Exit.UNKNOWN;
		}
		// A changed boot id is reported as EXITED.
		if (!expected.boot.equals(currentBoot)) {
			return VirtualScreenCoreIdentity.Exit.EXITED;
		}
		// With no live sample at the recorded pid, the state is UNKNOWN.
		if (liveCore == null || liveUid == null
				|| liveCore.pid != expected.pid) {
			return VirtualScreenCoreIdentity.Exit.UNKNOWN;
		}
		// The same pid with a different start time or uid means the pid now belongs to another
		// process.
		if (liveCore.started != expected.started || liveUid != expected.uid
				|| liveCore.exited()) {
			return VirtualScreenCoreIdentity.Exit.EXITED;
		}
		return VirtualScreenCoreIdentity.Exit.ALIVE;
	}
}
