/*
 * Classifies one attempt to start a native virtual screen over adb into a DeviceTransportResult
 * that is either not sent or unknown. A launch callback receives a Boundary and must pass through
 * enter before starting the helper, so that cancellation and failures can be sorted by whether the
 * helper was ever attempted. Only a proven non-start yields notSent; anything after an attempt
 * that is not positively confirmed stays unknown.
 */
package com.talverex.app.bridge;

import com.talverex.app.device.DeviceTransportIdentity;
import com.talverex.app.device.DeviceTransportResult;
import com.talverex.app.util.AdbEnvironmentTask;
import com.talverex.app.util.SensitiveData;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

final class AdbVirtualScreenStart {
    interface Launch {
        String run(Boundary boundary) throws Exception;
    }

    interface TypedLaunch {
        HelperResult run(Boundary boundary) throws Exception;
    }

    /**
     * A null output is stored as an empty string, so callers can read output without a null check.
     */
    static final class HelperResult {
        final String output;
        final boolean localExitConfirmed;
        final boolean outputComplete;

        HelperResult(String output, boolean localExitConfirmed, boolean outputComplete) {
            this.output = output == null ? "" : output;
            this.localExitConfirmed = localExitConfirmed;
            this.outputComplete = outputComplete;
        }
    }

    static final class Boundary {
        private final BooleanSupplier cancelled;
        private boolean helperAttempted;
        private boolean cancelledBeforeHelper;

        private Boundary(BooleanSupplier cancelled) {
            this.cancelled = cancelled;
        }

        /**
         * Single-use gate: the first call returns true only if not cancelled, and every later call
         * returns false, including after a refusal for cancellation.
         */
        boolean enter() {
            if (helperAttempted || cancelledBeforeHelper) return false;
            if (cancelled.getAsBoolean()) {
                cancelledBeforeHelper = true;
                return false;
            }
            helperAttempted = true;
            return true;
        }
    }

    static DeviceTransportResult execute(String ticket,
                                        BooleanSupplier cancelled,
                                        Supplier<String> cancelledDetail,
                                        Launch launch) {
        // The untyped launch never reports a confirmed exit or complete output, and the check
        // always returns false, so this path cannot produce VSCREEN_ADB_NOT_COMMITTED.
        return executeTyped(ticket, cancelled, cancelledDetail,
                boundary -> new HelperResult(launch.run(boundary), false, false), () -> false);
    }

    static DeviceTransportResult executeTyped(String ticket,
                                             BooleanSupplier cancelled,
                                             Supplier<String> cancelledDetail,
                                             TypedLaunch launch,
                                             BooleanSupplier notCommittedCheck) {
        // The ticket must be exactly 48 lowercase hex characters; an uppercase or 47-character
        // ticket is refused before any launch.
        if (ticket == null || !ticket.matches("[a-f0-9]{48}")) {
            return DeviceTransportResult.notSent("adb", "VSCREEN_ADB_INVALID_TICKET",
                    "[POLICY_BLOCKED] Invalid native virtual-screen ticket\n[EXIT=126]");
        }
        if (cancelled.getAsBoolean()) {
            return DeviceTransportResult.notSent("adb", "VSCREEN_ADB_CANCELLED_BEFORE_START",
                    cancelledDetail.get());
        }
        Boundary boundary = new Boundary(cancelled);
        try {
            HelperResult result = launch.run(boundary);
            String output = result == null ? "" : result.output;
            // Cancellation seen at the gate means the helper never started, so the launch output
            // is reported as not sent.
            if (boundary.cancelledBeforeHelper && !boundary.helperAttempted) {
                return DeviceTransportResult.notSent("adb", "VSCREEN_ADB_CANCELLED_BEFORE_START", output);
            }
            // Not committed requires all four signals together; dropping any one leaves the
            // outcome unknown.
            if (boundary.helperAttempted && result != null && result.localExitConfirmed
                    && result.outputComplete && notCommittedCheck.getAsBoolean()) {
                return DeviceTransportResult.notSent("adb", "VSCREEN_ADB_NOT_COMMITTED", output);
            }
            return DeviceTransportResult.unknown("adb", "VSCREEN_ADB_START_UNCONFIRMED", output,
                    false, DeviceTransportIdentity.unknown());
        } catch (AdbEnvironmentTask.Busy busy) {
            String output = "ENVIRONMENT_BUSY: " + busy.getMessage();
            // Busy before the gate proves nothing ran, but after the gate the helper may have
            // acted.
            return boundary.helperAttempted
                    ? DeviceTransportResult.unknown("adb", "VSCREEN_ADB_START_UNCONFIRMED", output,
                        false, DeviceTransportIdentity.unknown())
                    : DeviceTransportResult.notSent("adb", "VSCREEN_ADB_ENVIRONMENT_BUSY", output);
        } catch (Exception error) {
            // Restores the interrupt flag that catching InterruptedException clears, so callers
            // can still see it.
            if (error instanceof InterruptedException) Thread.currentThread().interrupt();
            return DeviceTransportResult.unknown("adb", "VSCREEN_ADB_START_UNCONFIRMED",
                    "ADB_ERROR: " + SensitiveData.redact(String.valueOf(error)), false, DeviceTransportIdentity.unknown());
        }
    }
}
