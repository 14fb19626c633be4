package com.talverex.app.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Deterministic low-cardinality failure namespace for the internal virtual-
 * screen execution function. Pure Java, with no Android dependencies.
 */
public final class VirtualScreenFailures {
	public static final int MAX_CAUSE = 200;

	public static final String PERMISSION_DENIED = "VSCREEN_PERMISSION_DENIED";
	public static final String TRUSTED_DISPLAY_DENIED =
			"VSCREEN_TRUSTED_DISPLAY_DENIED";
	public static final String DISPLAY_SERVICE_UNAVAILABLE =
			"VSCREEN_DISPLAY_SERVICE_UNAVAILABLE";
	public static final String DISPLAY_CREATE_FAILED =
			"VSCREEN_DISPLAY_CREATE_FAILED";
	public static final String INVALID_REQUEST =
			"VSCREEN_INVALID_DISPLAY_REQUEST";
	public static final String DISPLAY_STATE = "VSCREEN_DISPLAY_STATE";
	public static final String DISPLAY_IO = "VSCREEN_DISPLAY_IO";
	public static final String OPERATION_FAILED = "VSCREEN_OPERATION_FAILED";
	public static final String NATIVE_API_UNAVAILABLE =
			"VSCREEN_NATIVE_API_UNAVAILABLE";

	private VirtualScreenFailures() {}

	/**
	 * Return the first structured {@code VSCREEN_*} message in the cause
	 * chain, outermost first. Otherwise fall back to {@link #code(Throwable)};
	 * the raw exception remains only in {@link #cause(Throwable)} for bounded
	 * local diagnostics.
	 */
	public static String startFailure(Throwable failure) {
		// The chain holds at most 16 entries and stops at a repeated throwable, so cycles end.
		for (Throwable current : chain(failure)) {
			String candidate = current.getMessage();
			// Only a message that is entirely a VSCREEN_ code is taken. "VSCREEN_DISPLAY_IO:
			// detail" does not match.
			if (candidate != null && candidate.matches("VSCREEN_[A-Z0-9_]{1,64}")) {
				return candidate;
			}
		}
		return code(failure);
	}

	public static String code(Throwable failure) {
		List<Throwable> chain = semanticChain(failure);
		if (chain.isEmpty()) return OPERATION_FAILED;
		// Prefer the innermost cause; otherwise take the first classified
		// cause from the outermost inwards.
		String innerSemantic = classify(chain.get(chain.size() - 1));
		if (innerSemantic != null) return innerSemantic;
		for (Throwable current : chain) {
			String candidate = classify(current);
			if (candidate != null) return candidate;
		}
		return OPERATION_FAILED;
	}

	/** Bounded, redacted, non-null description of the innermost cause. */
	public static String cause(Throwable failure) {
		Throwable proximate = null;
		Iterator<Throwable> iterator = semanticChain(failure).iterator();
		while (iterator.hasNext()) proximate = iterator.next();
		if (proximate == null) return "";
		String message = proximate.getMessage();
		// Redaction runs before truncation, and whitespace runs collapse to a single space. Output
		// is capped at 200 characters plus an ellipsis.
		String value = SensitiveData.redact(message == null || message.isBlank()
				? proximate.getClass().getSimpleName()
				: proximate.getClass().getSimpleName() + ": " + message)
				.replaceAll("\\s+", " ").trim();
		return value.length() > MAX_CAUSE
				? value.substring(0, MAX_CAUSE) + "…" : value;
	}

	private static String classify(Throwable failure) {
		// Checks run in order, so subclasses follow the first matching branch. A
		// NumberFormatException, for example, becomes INVALID_REQUEST.
		if (failure instanceof NoSuchMethodException
				|| failure instanceof NoSuchFieldException
				|| failure instanceof ClassNotFoundException
				|| failure instanceof LinkageError) {
			return NATIVE_API_UNAVAILABLE;
		}
		if (failure instanceof SecurityException) return PERMISSION_DENIED;
		// Android's Remote* types are matched by name so no Android class is needed.
		String name = failure.getClass().getSimpleName();
		if (name.equals("RemoteException") || name.equals("DeadObjectException")) {
			return DISPLAY_SERVICE_UNAVAILABLE;
		}
		if (failure instanceof IllegalArgumentException) return INVALID_REQUEST;
		if (failure instanceof IllegalStateException) return DISPLAY_STATE;
		if (failure instanceof IOException) {
			// Only the exact message DISPLAY_CREATE_FAILED selects the create-failure code.
			return "DISPLAY_CREATE_FAILED".equals(failure.getMessage())
					? DISPLAY_CREATE_FAILED : DISPLAY_IO;
		}
		return null;
	}

	private static List<Throwable> chain(Throwable failure) {
		List<Throwable> result = new ArrayList<>();
		Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		for (Throwable current = failure; current != null
				&& result.size() < 16 && seen.add(current);
				current = current.getCause()) {
			result.add(current);
		}
		return result;
	}

	private static List<Throwable> semanticChain(Throwable failure) {
		List<Throwable> result = chain(failure);
		// Trimming stops at one element, so the outermost throwable is never dropped.
		while (result.size() > 1) {
			Throwable proximate = result.get(result.size() - 1);
			String message = proximate.getMessage();
			if (!"android.os.RemoteException".equals(proximate.getClass().getName())
					|| message == null || !message.startsWith("Remote stack trace:")) {
				break;
			}
			// Drop trailing remote stack-trace placeholders.
			result.remove(result.size() - 1);
		}
		return result;
	}
}
