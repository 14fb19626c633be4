/*
 * Represents the outcome of one device transport call and rejects inconsistent combinations at
 * construction. The notSent, rejected and unknown factories fix the flags for those outcomes.
 * fromLegacy sorts a plain-text transport reply by its bracketed markers into one of those
 * outcomes or into a completed result. withOutput copies a result with different text and keeps
 * every other field. None of the factories, and not fromLegacy either, sets remoteExitConfirmed.
 */
package com.talverex.app.device;

import com.talverex.app.capabilities.CapabilityResult;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Immutable result of a device transport call: the capability outcome, the output, the exit
 * code if one was reported, and whether output and exit were confirmed. An UNKNOWN outcome can
 * never claim a confirmed remote exit.
 */
public final class DeviceTransportResult {
    public final String transport;
    public final CapabilityResult outcome;
    public final String output;
    public final Integer exitCode;
    public final boolean outputComplete;
    public final boolean localExitConfirmed;
    public final boolean remoteExitConfirmed;
    public final DeviceTransportIdentity identity;

    public DeviceTransportResult(String transport, CapabilityResult outcome, String output,
            Integer exitCode, boolean outputComplete, boolean localExitConfirmed,
            boolean remoteExitConfirmed, DeviceTransportIdentity identity) {
        // exitCode is optional, but when present it must fall within 0..255.
        if (transport == null || outcome == null || identity == null
                || exitCode != null && (exitCode < 0 || exitCode > 255)) {
            throw new IllegalArgumentException("DEVICE_RESULT_INVALID");
        }
        if (outcome.state == CapabilityResult.State.UNKNOWN && remoteExitConfirmed) {
            throw new IllegalArgumentException("UNKNOWN_CANNOT_PROVE_REMOTE_EXIT");
        }
        this.transport = transport;
        this.outcome = outcome;
        // A null output is stored as an empty string.
        this.output = output == null ? "" : output;
        this.exitCode = exitCode;
        this.outputComplete = outputComplete;
        this.localExitConfirmed = localExitConfirmed;
        this.remoteExitConfirmed = remoteExitConfirmed;
        this.identity = identity;
    }

    public static DeviceTransportResult notSent(String transport, String message, String output) {
        // Not-sent and rejected results both report complete output and a confirmed local exit,
        // with no exit code and an unknown identity.
        return new DeviceTransportResult(transport, CapabilityResult.notSent(message, ""),
                output, null, true, true, false, DeviceTransportIdentity.unknown());
    }

    public static DeviceTransportResult rejected(String transport, String message, String output) {
        return new DeviceTransportResult(transport, CapabilityResult.rejected(message, ""),
                output, null, true, true, false, DeviceTransportIdentity.unknown());
    }

    public static DeviceTransportResult unknown(String transport, String message, String output,
            boolean localExitConfirmed, DeviceTransportIdentity identity) {
        // An unknown result never reports complete output; the caller decides whether the local
        // exit was confirmed.
        return new DeviceTransportResult(transport, CapabilityResult.unknown(message, ""),
                output, null, false, localExitConfirmed, false, identity);
    }

    public DeviceTransportResult withOutput(String text) {
        return new DeviceTransportResult(transport, outcome, text, exitCode, outputComplete,
                localExitConfirmed, remoteExitConfirmed, identity);
    }

    public static DeviceTransportResult fromLegacy(String transport, String legacy,
            DeviceTransportIdentity identity) {
        String text = legacy == null ? "" : legacy;
        // The uncertainty markers are checked first, so text containing "[EXECUTION_UNKNOWN]" is
        // unknown even if it also ends in an exit marker; the timeout and interrupted forms count
        // only at the very end.
        if (text.contains("[EXECUTION_UNKNOWN]") || text.endsWith("[EXIT=timeout]")
                || text.endsWith("[EXIT=interrupted]")) {
            return unknown(transport, "DEVICE_EXECUTION_UNKNOWN", text, false, identity);
        }
        // A policy block counts only when its marker starts the text.
        if (text.startsWith("[POLICY_BLOCKED]")) {
            return new DeviceTransportResult(transport, CapabilityResult.rejected(
                    "DEVICE_POLICY_BLOCKED", ""), text, null, true, true, false, identity);
        }

        Matcher matcher = EXIT.matcher(text);
        // The pattern accepts up to three digits, so the <= 255 check keeps text such as
        // "[EXIT=300]" away from the constructor, which would throw; that text falls through to
        // DEVICE_RESULT_INCOMPLETE. For example, "ok\n[EXIT=0]" gives a completed result with exit
        // 0, and output counts as complete unless "[OUTPUT_TRUNCATED]" appears anywhere.
        if (matcher.find() && Integer.parseInt(matcher.group(1)) <= 255) {
            return new DeviceTransportResult(transport, CapabilityResult.completed(
                    "DEVICE_COMMAND_COMPLETED", ""), text, Integer.valueOf(matcher.group(1)),
                    !text.contains("[OUTPUT_TRUNCATED]"), true, false, identity);
        }
        // Text without any recognised marker, including text with no exit marker, ends up here as
        // unknown.
        return unknown(transport, "DEVICE_RESULT_INCOMPLETE", text, false, identity);
    }

    /**
     * Anchored at the end, with trailing whitespace allowed, so only a final exit marker counts.
     */
    private static final Pattern EXIT = Pattern.compile("\\[EXIT=([0-9]{1,3})\\]\\s*$");
}
