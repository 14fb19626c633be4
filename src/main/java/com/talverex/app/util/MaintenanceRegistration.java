package com.talverex.app.util;

/** Runs a maintenance registration attempt and classifies its outcome as an OK or DEFERRED
 *  marker. No Android imports. */
public final class MaintenanceRegistration {
    public static final String OK = "MAINTENANCE_REGISTER_OK";
    public static final String DEFERRED = "MAINTENANCE_REGISTER_DEFERRED";

    public interface Attempt {
        void run() throws Exception;
    }

    private MaintenanceRegistration() {
    }

    /** Any exception from the registration is caught and returned as a DEFERRED marker with a
     *  reason. Interruption restores the current thread's interrupt status before returning. */
    public static String attempt(Attempt registration) {
        try {
            registration.run();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return DEFERRED + ":INTERRUPTED";
        } catch (Exception e) {
            // The result has the form MAINTENANCE_REGISTER_DEFERRED:<reason>.
            return DEFERRED + ":" + reason(e);
        }
        return OK;
    }

    /** Bounded reason string: the whitespace-normalized message cut to 120 characters, or the
     *  exception's simple class name if there is no message. */
    static String reason(Throwable thrown) {
        if (thrown == null) {
            return "UNKNOWN";
        }
        String message = thrown.getMessage();
        if (message == null || message.isBlank()) {
            return thrown.getClass().getSimpleName();
        }
        // Newlines and runs of whitespace become single spaces, so the marker stays on one line.
        String collapsed = message.replaceAll("\\s+", " ").trim();
        // For example, a 200-character message becomes its first 120 characters plus "…", which is
        // 121 characters.
        return collapsed.length() > 120 ? collapsed.substring(0, 120) + "…" : collapsed;
    }
}
