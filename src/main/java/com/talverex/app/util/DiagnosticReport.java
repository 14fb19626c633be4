package com.talverex.app.util;

/** How a diagnostic record reads. */
public final class DiagnosticReport {
    public enum Health { NEEDS_ATTENTION, UNVERIFIED, OK }

    private DiagnosticReport() {}
}
