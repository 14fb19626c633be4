/*
 * Holds the pid, start time, uid, boot id and instance id of one core launch, checked when
 * constructed. encode() and parse() round-trip them as five colon-separated fields, and parse()
 * routes through the constructor, so both paths enforce the same rules. proof() reads a terminal
 * transcript for an exit-proof line carrying exactly this encoded identity.
 */
package com.talverex.app.util;

/** Compact structured identity of one core launch and boot. */
public final class VirtualScreenCoreIdentity {
	/**
	 * Only lowercase hexadecimal UUIDs are accepted.
	 */
	private static final String UUID =
			"[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}";

	public final int pid;
	public final long started;
	public final int uid;
	public final String boot;
	public final String instance;

	public VirtualScreenCoreIdentity(int pid, long started, int uid,
			String boot, String instance) {
		// pid must exceed 1, started must be positive, uid may be 0, and both ids must be UUIDs.
		if (pid <= 1 || started <= 0 || uid < 0 || boot == null
				|| instance == null || !boot.matches(UUID)
				|| !instance.matches(UUID)) {
			throw new IllegalArgumentException("VSCREEN_CORE_IDENTITY_INVALID");
		}
		this.pid = pid;
		this.started = started;
		this.uid = uid;
		this.boot = boot;
		this.instance = instance;
	}

	public String encode() {
		return pid + ":" + started + ":" + uid + ":" + boot + ":" + instance;
	}

	public static VirtualScreenCoreIdentity parse(String encoded) {
		if (encoded == null || encoded.length() > 160) {
			throw new IllegalArgumentException("VSCREEN_CORE_IDENTITY_INVALID");
		}
		// A limit of -1 keeps trailing empty fields, so a trailing colon gives six fields and is
		// rejected.
		String[] fields = encoded.split(":", -1);
		// The digit patterns bound length but not value: ten digits can overflow int, which throws
		// NumberFormatException, itself an IllegalArgumentException.
		if (fields.length != 5 || !fields[0].matches("[1-9][0-9]{0,9}")
				|| !fields[1].matches("[1-9][0-9]{0,18}")
				|| !fields[2].matches("0|[1-9][0-9]{0,9}")) {
			throw new IllegalArgumentException("VSCREEN_CORE_IDENTITY_INVALID");
		}
		return new VirtualScreenCoreIdentity(Integer.parseInt(fields[0]),
				Long.parseLong(fields[1]), Integer.parseInt(fields[2]),
				fields[3], fields[4]);
	}

	/**
	 * Find exactly one successful same-identity proof in the core's terminal
	 * transcript.  Malformed or duplicate proof lines are ambiguous.
	 */
	public Exit proof(String output) {
		// Without a successful exit marker anywhere, no proof line is trusted.
		if (output == null || !output.contains("[EXIT=0]")) return Exit.UNKNOWN;
		// The remainder after this prefix must be exactly an Exit name, so a line ending in EXITED
		// yields EXITED.
		String prefix = "DSHA_VSCREEN_EXIT_PROOF 1 " + encode() + " ";
		Exit result = null;
		for (String line : output.split("\\r?\\n")) {
			if (!line.startsWith("DSHA_VSCREEN_EXIT_PROOF ")) continue;
			// A second proof line, or one for a different identity, makes the whole result
			// UNKNOWN.
			if (result != null || !line.startsWith(prefix)) return Exit.UNKNOWN;
			try {
				result = Exit.valueOf(line.substring(prefix.length()));
			} catch (IllegalArgumentException rejected) {
				return Exit.UNKNOWN;
			}
		}
		return result == null ? Exit.UNKNOWN : result;
	}

	public enum Exit { EXITED, ALIVE, UNKNOWN }
}
