/*
 * Receives the core's bootstrap output one byte at a time and turns it into a handshake or a
 * failure code. accept() buffers bytes until a newline. A matching error line is thrown as an
 * IOException carrying its code, and a bootstrap line is parsed into the stored handshake and
 * token. The static helpers map raw launcher output or a Throwable to codes. error() prefers a
 * structured error line and otherwise falls back to startFailureCode's substring search,
 * diagnosticCode() keeps only recognised codes, and failureCode() builds CORE_ codes from
 * VirtualScreenFailures.
 */
package com.talverex.app.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Incremental line receiver for the core's bootstrap output. */
public final class VirtualScreenBootstrap {
	/**
	 * Multiline anchors make any single line match, with a code of 1 to 160 word characters and an
	 * optional trailing carriage return.
	 */
	private static final Pattern ERROR =
			Pattern.compile("(?m)^DSHA_VSCREEN_ERROR=([A-Za-z0-9_]{1,160})\\r?$");
	private final ByteArrayOutputStream line = new ByteArrayOutputStream();
	private int bytes;
	private VirtualScreenHandshake handshake;
	private String token = "";

	public void accept(int value) throws IOException {
		// The counter covers every byte, newlines included, over the receiver's whole life rather
		// than per line, so byte 65537 throws.
		if (++bytes > 64 * 1024) throw new IOException("CORE_BOOTSTRAP_LIMIT");
		if (value == '\n') {
			// Decoding only at the newline keeps UTF-8 characters whole even when their bytes
			// arrive in separate calls, and every carriage return is dropped.
			String text = line.toString(StandardCharsets.UTF_8.name()).replace("\r", "");
			line.reset();
			Matcher error = ERROR.matcher(text);
			String code = error.find() ? error.group(1) : "";
			// An error line ends reception by throwing and takes precedence over the bootstrap
			// prefix.
			if (!code.isEmpty()) throw new IOException(code);
			// Lines with neither prefix are ignored, and a later bootstrap line replaces an
			// earlier handshake.
			if (text.startsWith("DSHA_VSCREEN_BOOTSTRAP ")) {
				try {
					handshake = VirtualScreenHandshake.parse(text.substring(
							"DSHA_VSCREEN_BOOTSTRAP ".length()));
					token = handshake.token;
				} catch (RuntimeException invalid) {
					// Every parse failure, including NumberFormatException from the identity
					// fields, becomes one code, and the previous handshake and token are kept.
					throw new IOException("CORE_BOOTSTRAP_INVALID");
				}
			}
			return;
		}
		// One line may hold at most 4096 bytes before its newline.
		if (line.size() >= 4096) throw new IOException("CORE_BOOTSTRAP_LIMIT");
		line.write(value);
	}

	/**
	 * Stays null, and token() stays empty, until a valid bootstrap line has been accepted.
	 */
	public VirtualScreenHandshake handshake() {
		return handshake;
	}

	public String token() {
		return token;
	}

	public static String error(String output) {
		if (output == null) return "";
		Matcher error = ERROR.matcher(output);
		if (error.find()) return error.group(1);
		return startFailureCode(output);
	}

	/** Map raw ADB launcher output to a stable failure code, or "" if none applies. */
	static String startFailureCode(String output) {
		if (output == null) return "";
		// The first contained code in loop order wins, so output holding both
		// ADB_START_BRIDGE_TIMEOUT and ADB_COMMIT_BRIDGE_FAILED yields the START code.
		for (String phase : new String[] { "START", "COMMIT" }) {
			for (String suffix : new String[] {
					"AUTH_REJECTED", "TICKET_REJECTED", "PATH_UNVERIFIED",
					"CHANNEL_UNAVAILABLE", "PLAN_REJECTED", "CREDENTIAL_UNAVAILABLE",
					"HTTP_ERROR", "TIMEOUT", "CONNECT_FAILED",
					"INVALID_RESPONSE", "FAILED"
			}) {
				String code = "ADB_" + phase + "_BRIDGE_" + suffix;
				if (output.contains(code)) return code;
			}
		}
		// Free-text markers are checked only after no bridge code matched, and the generic
		// ADB_ERROR: comes last so any more specific marker wins.
		if (output.contains("ENVIRONMENT_BUSY")) return "ADB_ENVIRONMENT_BUSY";
		if (output.contains("Native virtual-screen launch ticket missing")) {
			return "ADB_TICKET_MISSING";
		}
		if (output.contains("Invalid native virtual-screen ticket")) {
			return "ADB_TICKET_INVALID";
		}
		if (output.contains("[POLICY_BLOCKED]")) return "ADB_POLICY_BLOCKED";
		if (output.contains("ADB_PROCESS_EXIT_UNCONFIRMED")) {
			return "ADB_PROCESS_EXIT_UNCONFIRMED";
		}
		if (output.contains("EXECUTION_UNKNOWN")) return "ADB_EXECUTION_UNKNOWN";
		if (output.contains("CONNECT_FAIL:")) return "ADB_CONNECT_FAILED";
		if (output.contains("NO_KEY:")) return "ADB_PAIRING_KEY_MISSING";
		if (output.contains("DEPS_MISSING:")) return "ADB_DEPENDENCIES_MISSING";
		if (output.contains("INVALID_ARGUMENT:")) return "ADB_INVALID_ARGUMENT";
		if (output.contains("ADB_CANCELLED:")) return "ADB_CANCELLED";
		if (output.contains("ADB_ERROR:")) return "ADB_PROCESS_FAILED";
		return "";
	}

	/** Pass through recognised codes; anything else collapses to unclassified. */
	public static String diagnosticCode(String code) {
		if (code == null) return "VSCREEN_FAILURE_UNCLASSIFIED";
		// matches() needs the whole string, so VSCREEN_CORE_LAUNCH_SDK34_PERMISSION_DENIED passes
		// but a trailing suffix fails.
		if (code.matches("VSCREEN_CORE_"
				+ "(?:CONTEXT|IDENTITY|LAUNCH|SHELL_CONTEXT|BIND_LISTENER|"
				+ "BOOTSTRAP|REACHABILITY|START)_SDK[0-9]{1,3}_"
				+ "(?:PERMISSION_DENIED|DISPLAY_SERVICE_UNAVAILABLE|"
				+ "NATIVE_API_UNAVAILABLE|INVALID_DISPLAY_REQUEST|"
				+ "DISPLAY_STATE|DISPLAY_IO|OPERATION_FAILED|"
				+ "DISPLAY_CREATE_FAILED)")) return code;
		// The code is kept only if its ADB_ part maps to itself or is a code derived from a
		// free-text marker. For example, ADB_ENVIRONMENT_BUSY
		// contains ENVIRONMENT_BUSY and so yields itself.
		if (code.startsWith("VSCREEN_ADB_")) {
			String failure = code.substring("VSCREEN_".length());
			// VSCREEN_ADB_START_BRIDGE_TIMEOUT passes, but VSCREEN_ADB_START_BRIDGE_TIMEOUT_X maps
			// to ADB_START_BRIDGE_TIMEOUT, which is unequal, so it falls through.
			if (failure.equals(startFailureCode(failure))) return code;
			// These codes are listed because their markers differ from the code text, for example
			// CONNECT_FAIL: with a colon, so startFailureCode never returns them for the bare
			// code.
			for (String derived : new String[] {
					"ADB_TICKET_MISSING", "ADB_TICKET_INVALID", "ADB_POLICY_BLOCKED",
					"ADB_CONNECT_FAILED", "ADB_PAIRING_KEY_MISSING",
					"ADB_DEPENDENCIES_MISSING", "ADB_INVALID_ARGUMENT",
					"ADB_CANCELLED", "ADB_PROCESS_FAILED" }) {
				if (derived.equals(failure)) return code;
			}
		}
		// An exact match is required, so anything rejected above ends up unclassified.
		for (String known : new String[] {
				"VSCREEN_NOT_RUNNING", "VSCREEN_START_IN_PROGRESS",
				"VSCREEN_REVOKED", "VSCREEN_START_CANCELLED",
				"VSCREEN_START_RESULT_UNKNOWN", "VSCREEN_START_UNKNOWN",
				"VSCREEN_DISCONNECTED", "VSCREEN_CLOSE_UNKNOWN",
				"VSCREEN_JOURNAL_UNAVAILABLE", "VSCREEN_JOURNAL_INVALID",
				"VSCREEN_TRANSPORT_UNAVAILABLE", "DEVICE_CHANNEL_UNAVAILABLE",
				"SCREEN_TARGET_CHANGED", "VSCREEN_UNSUPPORTED_LOW",
				"VSCREEN_API_30_REQUIRED",
				"VSCREEN_APPLICATION_SCOPE_UNAVAILABLE",
				"INVALID_ORIENTATION", "STALE_GENERATION", "STALE_FRAME",
				"INPUT_RESULT_UNKNOWN", "INPUT_REJECTED",
				"VSCREEN_INPUT_UNAVAILABLE",
				"VSCREEN_PERMISSION_DENIED",
				"VSCREEN_TRUSTED_DISPLAY_DENIED",
				"VSCREEN_DISPLAY_SERVICE_UNAVAILABLE",
				"VSCREEN_DISPLAY_CREATE_FAILED",
				"VSCREEN_INVALID_DISPLAY_REQUEST",
				"VSCREEN_DISPLAY_STATE", "VSCREEN_DISPLAY_IO",
				"VSCREEN_OPERATION_FAILED",
				"VSCREEN_NATIVE_API_UNAVAILABLE",
				"INVALID_PACKAGE", "INVALID_TEXT",
				"ACCESSIBILITY_REQUIRED_FOR_UNICODE", "INVALID_NODE_ACTION",
				"INVALID_EDITOR_ARGUMENTS", "VSCREEN_RESPONSE_LIMIT",
				"INVALID_EDITOR_OPERATION" }) {
			if (known.equals(code)) return code;
		}
		return "VSCREEN_FAILURE_UNCLASSIFIED";
	}

	/** Keeps a reported CORE_* code; otherwise builds one from mode, SDK and failure class. */
	public static String failureCode(String mode, int sdk, Throwable failure) {
		// Wrapping the message in error-line form lets the same pattern extract it. A null message
		// yields the text null, which is not a CORE_ code.
		String preserved = failure == null ? "" :
				error("DSHA_VSCREEN_ERROR=" + failure.getMessage());
		if (!preserved.isEmpty() && preserved.startsWith("CORE_")) return preserved;
		// VirtualScreenFailures.code returns one of its VSCREEN_ constants, so stripping the
		// prefix gives, for example, DISPLAY_STATE for an IllegalStateException.
		String code = VirtualScreenFailures.code(failure).substring(
				"VSCREEN_".length());
		// An invalid mode becomes START and a negative SDK becomes 0. For example, mode LAUNCH,
		// SDK 34 and a SecurityException give CORE_LAUNCH_SDK34_PERMISSION_DENIED.
		String bounded = mode != null && mode.matches("[A-Z_]{1,32}")
				? mode : "START";
		return "CORE_" + bounded + "_SDK" + Math.max(0, sdk)
				+ "_" + code;
	}
}
