package com.talverex.app.util;

/** Port and bearer token bound to exactly one core launch identity. */
public final class VirtualScreenHandshake {
	public final int port;
	public final String token;
	public final VirtualScreenCoreIdentity identity;

	public VirtualScreenHandshake(int port, String token,
			VirtualScreenCoreIdentity identity) {
		// The token must be exactly 48 lowercase hex characters, and the port must be between 1
		// and 65535.
		if (port < 1 || port > 65535 || token == null
				|| !token.matches("[a-f0-9]{48}") || identity == null) {
			throw new IllegalArgumentException("VSCREEN_HANDSHAKE_INVALID");
		}
		this.port = port;
		this.token = token;
		this.identity = identity;
	}

	public String payload() {
		return "1 " + port + " " + token + " " + identity.encode();
	}

	public static VirtualScreenHandshake parse(String payload) {
		// Expects exactly four single-space-separated fields: version 1, port, token and identity.
		// The port pattern rejects leading zeros, and the constructor enforces the 65535 ceiling.
		String[] fields = payload == null ? new String[0] : payload.split(" ", -1);
		if (fields.length != 4 || !fields[0].equals("1")
				|| !fields[1].matches("[1-9][0-9]{0,4}")) {
			throw new IllegalArgumentException("VSCREEN_HANDSHAKE_INVALID");
		}
		return new VirtualScreenHandshake(Integer.parseInt(fields[1]), fields[2],
				VirtualScreenCoreIdentity.parse(fields[3]));
	}

	/**
	 * Extract the sole handshake emitted by a successfully started core.
	 * Interleaved platform output is ignored, but duplicate or malformed
	 * success markers make the proof ambiguous and are rejected.
	 */
	public static VirtualScreenHandshake started(String output) {
		// Without the [EXIT=0] marker there is no handshake, whatever the lines say.
		if (output == null || !output.contains("[EXIT=0]")) return null;
		VirtualScreenHandshake result = null;
		for (String line : output.split("\\r?\\n")) {
			if (!line.startsWith("DSHA_VSCREEN_STARTED ")) continue;
			// A second STARTED line yields null even if both lines are valid.
			if (result != null) return null;
			try {
				result = parse(line.substring("DSHA_VSCREEN_STARTED ".length()));
			} catch (RuntimeException invalid) {
				return null;
			}
		}
		return result;
	}
}
