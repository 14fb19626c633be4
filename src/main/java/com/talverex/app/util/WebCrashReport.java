package com.talverex.app.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Decides, and only decides, what a crash page says and which buttons it
 * offers.
 *
 * <p>The page presents facts per layer instead of a single conclusion. This
 * class is the whole contract, kept out of the Activity so it can be checked
 * without a WebView, a handler, or a device: which cause is which, which
 * layer each cause is sure about, and which buttons may be offered.
 *
 * <p>Pure Java on purpose. The strings are returned as {@link Value}s, not
 * text; the screen turns them into text.
 */
public final class WebCrashReport {

    /**
     * Holds only static members and is never instantiated.
     */
    private WebCrashReport() {}

    /** The WebView error code for a failed connection to the server. */
    public static final int ERROR_CONNECT = -6;

    /** Sentinel for "no exit code was available". */
    public static final int UNKNOWN_EXIT = Integer.MIN_VALUE;

    // ------------------------------------------------------------------
    // Why this crash happened
    // ------------------------------------------------------------------

    /** Why this crash page exists. */
    public enum Kind {
        BLOCKED,
        RESTARTING,
        EXITED,
        EXITED_KEPT,
        VERIFY,
        STARTING,
        HUNG,
        NETWORK,
        AUTH,
        HTTP,
        AUTH_REFRESH,
        RENDER_CRASH,
        RENDER_RECLAIMED,
        WEBVIEW_OUTDATED,
        WEBVIEW_INIT,
        INVALID_ADDRESS,
        GENERIC
    }

    /** Resolve a WebView error to the kind to show. */
    public static Kind network(int errorCode) {
        // A refused connection (-6) is read as the local service not answering, so it shows HUNG.
        // Every other WebView error code becomes the generic NETWORK kind.
        return errorCode == ERROR_CONNECT ? Kind.HUNG : Kind.NETWORK;
    }

    /** Resolve an HTTP status to the kind to show. */
    public static Kind http(int statusCode) {
        // Only 401 and 403 count as AUTH. Any other status, including 0 or a 2xx, falls through to
        // HTTP.
        return statusCode == 401 || statusCode == 403 ? Kind.AUTH : Kind.HTTP;
    }

    /**
     * The kind that applies when the service has ended, or {@code null} when
     * the service is or was confirmed running and the failure should win.
     *
     * @param blocked       Auto Recovery has parked the failure counter
     * @param restarting    a forced restart is already underway
     */
    public static Kind ended(boolean serviceConfirmedRunning,
                             boolean everConfirmedRunning,
                             boolean blocked,
                             boolean restarting) {
        // Being blocked is checked first, so a parked failure counter wins even when the service
        // is confirmed running.
        if (blocked) return Kind.BLOCKED;
        // Once the service has ever been confirmed running, the failure wins and null is returned,
        // even if a restart is underway. The restarting flag only matters when the service was
        // never confirmed.
        if (serviceConfirmedRunning || everConfirmedRunning) return null;
        return restarting ? Kind.RESTARTING : Kind.EXITED;
    }

    // ------------------------------------------------------------------
    // The conclusion: restart, recheck, or report
    // ------------------------------------------------------------------

    /** The urgency of the recommendation, which is also its colour. */
    public enum Tone { BAD, WARN, INFO }

    /** What the page recommends ahead of everything else. */
    public enum Action {
        HOME,
        /** Check the service again before judging anything. */
        RECHECK,
        /** Try the page again. */
        RELOAD,
        /** The WebView component itself needs handling. */
        STORE,
        /** Open the page in an external browser. */
        BROWSER,
        RECOVERY,
        /** Read the logs. */
        LOGS,
        /** A restart is underway; wait for it to finish. */
        WAIT
    }

    /**
     * Instances come only from spec(), because the constructor is package-private.
     */
    public static final class Spec {
        public final Tone tone;
        public final Action primary;
        public final Action secondary;

        /** Whether the page makes the claim "the local service is down". */
        public final boolean serviceDown;

        Spec(Tone tone, Action primary, Action secondary, boolean serviceDown) {
            this.tone = tone;
            this.primary = primary;
            this.secondary = secondary;
            this.serviceDown = serviceDown;
        }
    }

    /**
     * serviceDown is true exactly for the kinds whose service row is not GOOD. It is false for the
     * browser-side kinds, whose service row falls to SERVICE_RUNNING. Keep this method and
     * service() in step.
     */
    public static Spec spec(Kind kind) {
        switch (kind) {
            case BLOCKED:
                return new Spec(Tone.BAD, Action.RECOVERY, Action.HOME, true);
            case RESTARTING:
                return new Spec(Tone.INFO, Action.WAIT, Action.HOME, true);
            case EXITED:
                return new Spec(Tone.BAD, Action.HOME, Action.LOGS, true);
            case EXITED_KEPT:
                return new Spec(Tone.BAD, Action.HOME, Action.RECHECK, true);
            case VERIFY:
                return new Spec(Tone.WARN, Action.RECHECK, Action.HOME, true);
            case STARTING:
                return new Spec(Tone.INFO, Action.HOME, Action.RELOAD, true);
            case HUNG:
                return new Spec(Tone.WARN, Action.RELOAD, Action.HOME, true);
            case WEBVIEW_OUTDATED:
                // An outdated WebView is informational (INFO), while a WebView that failed to
                // start is BAD. Both send the user to the store first and offer the browser
                // second.
                return new Spec(Tone.INFO, Action.STORE, Action.BROWSER, false);
            case WEBVIEW_INIT:
                return new Spec(Tone.BAD, Action.STORE, Action.BROWSER, false);
            case INVALID_ADDRESS:
                return new Spec(Tone.WARN, Action.HOME, Action.RELOAD, true);
            case AUTH_REFRESH:
                return new Spec(Tone.WARN, Action.RELOAD, Action.HOME, false);
            case AUTH:
                return new Spec(Tone.INFO, Action.HOME, Action.RELOAD, false);
            case HTTP:
                return new Spec(Tone.BAD, Action.RELOAD, Action.HOME, false);
            case RENDER_CRASH:
                return new Spec(Tone.BAD, Action.RELOAD, Action.HOME, false);
            case RENDER_RECLAIMED:
                return new Spec(Tone.WARN, Action.RELOAD, Action.HOME, false);
            case NETWORK:
            case GENERIC:
            // Any kind not listed here, including one added to Kind later, gets the same WARN,
            // RELOAD and HOME spec as NETWORK and GENERIC.
            default:
                return new Spec(Tone.WARN, Action.RELOAD, Action.HOME, false);
        }
    }

    // ------------------------------------------------------------------
    // Five layers, so service and connection are never the same claim
    // ------------------------------------------------------------------

    public enum Layer {
        SERVICE, AUTO_RECOVERY, ENGINE, PAGE, CONNECTION
    }

    public enum Level {
        GOOD,    // confirmed working
        WARN,    // probably, but not confirmed
        BAD,     // confirmed broken
        RUNNING, // an action is in progress
        IDLE     // not applicable or unknown
    }

    /** The user-visible value of one layer. The screen turns this into text. */
    public enum Value {
        SERVICE_RUNNING,
        SERVICE_STARTING,
        SERVICE_EXITED,
        SERVICE_NOT_RESPONDING,
        SERVICE_UNCONFIRMED,
        SERVICE_NOT_READY,

        AUTO_PAUSED,
        AUTO_IN_PROGRESS,
        AUTO_NONE,
        AUTO_WAITING_CHECKS,
        AUTO_VERIFYING,
        AUTO_WATCHING,
        AUTO_OFF,

        ENGINE_OK,
        ENGINE_CRASHED,
        ENGINE_RECLAIMED,
        ENGINE_OUTDATED,
        ENGINE_FAILED,

        PAGE_KEPT,
        PAGE_CLOSED,
        PAGE_LOAD_FAILED,
        /** The page never loaded in this tab, so there is nothing to close. */
        PAGE_NOT_OPENED,

        CONNECTION_NOT_APPLICABLE,
        CONNECTION_REFUSED,
        CONNECTION_ERROR,
        CONNECTION_AUTH,
        CONNECTION_HTTP,
        CONNECTION_CREDENTIAL,
        CONNECTION_UNKNOWN
    }

    /**
     * One row of the probe card. {@code number} is the number the value
     * refers to: the failure count for {@link Value#AUTO_PAUSED}, an HTTP
     * status for {@link Value#CONNECTION_HTTP} and {@link Value#CONNECTION_AUTH},
     * the error code for {@link Value#CONNECTION_ERROR}, the exit code for
     * {@link Value#SERVICE_EXITED}. It is zero where there is no number to show.
     */
    public static final class Row {
        public final Layer layer;
        public final Level level;
        public final Value value;
        public final int number;

        Row(Layer layer, Level level, Value value, int number) {
            this.layer = layer;
            this.level = level;
            this.value = value;
            this.number = number;
        }
    }

    /** The evidence the rows are read from. */
    public static final class Facts {
        /**
         * This defaults to UNKNOWN_EXIT, not zero. A SERVICE_EXITED row therefore carries
         * Integer.MIN_VALUE when no exit code was recorded, and the screen has to tell that apart
         * from a real code.
         */
        public int exitCode = UNKNOWN_EXIT;
        public int failures;
        /**
         * This is only the fallback limit used for the AUTO_PAUSED count when the caller sets
         * none.
         */
        public int failureLimit = 3;
        public boolean autoRestart;
        public int httpStatus;
        public int errorCode;
    }

    /**
     * Build the five rows for one page.
     *
     * <p>Every row states only what the kind of failure tells about its layer.
     */
    public static List<Row> rows(Kind kind, Facts facts) {
        // There is exactly one row per layer, so the capacity is fixed at five.
        List<Row> rows = new ArrayList<>(5);
        rows.add(service(kind, facts));
        rows.add(autoRecovery(kind, facts));
        rows.add(engine(kind));
        rows.add(page(kind));
        rows.add(connection(kind, facts));
        // The order follows the Layer enum: service, auto recovery, engine, page, connection. The
        // list cannot be changed by callers.
        return Collections.unmodifiableList(rows);
    }

    private static Row service(Kind kind, Facts f) {
        switch (kind) {
            case BLOCKED:
            case EXITED:
            case EXITED_KEPT:
                return new Row(Layer.SERVICE, Level.BAD, Value.SERVICE_EXITED,
                        f.exitCode);
            case RESTARTING:
                return row(Layer.SERVICE, Level.RUNNING, Value.SERVICE_STARTING);
            case STARTING:
                return row(Layer.SERVICE, Level.RUNNING, Value.SERVICE_STARTING);
            case HUNG:
                return row(Layer.SERVICE, Level.WARN, Value.SERVICE_NOT_RESPONDING);
            case VERIFY:
                return row(Layer.SERVICE, Level.WARN, Value.SERVICE_UNCONFIRMED);
            case INVALID_ADDRESS:
                return row(Layer.SERVICE, Level.WARN, Value.SERVICE_NOT_READY);
            // Browser-side kinds (render, WebView, HTTP, auth, network, generic) land here. The
            // service is shown as running because these failures say nothing against it.
            default:
                return row(Layer.SERVICE, Level.GOOD, Value.SERVICE_RUNNING);
        }
    }

    private static Row autoRecovery(Kind kind, Facts f) {
        switch (kind) {
            case BLOCKED:
                return new Row(Layer.AUTO_RECOVERY, Level.BAD, Value.AUTO_PAUSED,
                        Math.max(f.failures, f.failureLimit));
            case RESTARTING:
            case STARTING:
                return row(Layer.AUTO_RECOVERY, Level.RUNNING, Value.AUTO_IN_PROGRESS);
            case EXITED:
            case EXITED_KEPT:
                return row(Layer.AUTO_RECOVERY, Level.WARN, Value.AUTO_NONE);
            case HUNG:
                // With auto restart on, a hung service gets WARN because checks are still pending.
                // It is not shown as GOOD watching.
                return f.autoRestart
                        ? row(Layer.AUTO_RECOVERY, Level.WARN, Value.AUTO_WAITING_CHECKS)
                        : row(Layer.AUTO_RECOVERY, Level.IDLE, Value.AUTO_OFF);
            case VERIFY:
                return row(Layer.AUTO_RECOVERY, Level.RUNNING, Value.AUTO_VERIFYING);
            default:
                // When auto restart is off, the row is IDLE. It is not shown as a fault.
                return f.autoRestart
                        ? row(Layer.AUTO_RECOVERY, Level.GOOD, Value.AUTO_WATCHING)
                        : row(Layer.AUTO_RECOVERY, Level.IDLE, Value.AUTO_OFF);
        }
    }

    private static Row engine(Kind kind) {
        switch (kind) {
            case RENDER_CRASH:
                return row(Layer.ENGINE, Level.BAD, Value.ENGINE_CRASHED);
            case RENDER_RECLAIMED:
                return row(Layer.ENGINE, Level.WARN, Value.ENGINE_RECLAIMED);
            case WEBVIEW_OUTDATED:
                return row(Layer.ENGINE, Level.WARN, Value.ENGINE_OUTDATED);
            case WEBVIEW_INIT:
                return row(Layer.ENGINE, Level.BAD, Value.ENGINE_FAILED);
            default:
                return row(Layer.ENGINE, Level.GOOD, Value.ENGINE_OK);
        }
    }

    private static Row page(Kind kind) {
        switch (kind) {
            case RENDER_CRASH:
            case RENDER_RECLAIMED:
            case EXITED:
            case BLOCKED:
            case RESTARTING:
                return row(Layer.PAGE, Level.WARN, Value.PAGE_CLOSED);
            case EXITED_KEPT:
            case VERIFY:
                // The retained page is the whole point of keeping it.
                return row(Layer.PAGE, Level.GOOD, Value.PAGE_KEPT);
            case STARTING:
                return row(Layer.PAGE, Level.IDLE, Value.PAGE_NOT_OPENED);
            case HUNG:
            case NETWORK:
            case AUTH:
            case HTTP:
            case WEBVIEW_OUTDATED:
            case GENERIC:
                return row(Layer.PAGE, Level.WARN, Value.PAGE_LOAD_FAILED);
            // AUTH_REFRESH and INVALID_ADDRESS land here. The page is reported as never opened,
            // not as failed.
            default:
                return row(Layer.PAGE, Level.IDLE, Value.PAGE_NOT_OPENED);
        }
    }

    private static Row connection(Kind kind, Facts f) {
        // These kinds are about the service process itself, so no request was made and the
        // connection has nothing to report.
        switch (kind) {
            case BLOCKED:
            case RESTARTING:
            case STARTING:
            case EXITED:
            case EXITED_KEPT:
            case INVALID_ADDRESS:
                return row(Layer.CONNECTION, Level.IDLE, Value.CONNECTION_NOT_APPLICABLE);
            case HUNG:
                return row(Layer.CONNECTION, Level.BAD, Value.CONNECTION_REFUSED);
            case NETWORK:
                return new Row(Layer.CONNECTION, Level.BAD, Value.CONNECTION_ERROR, f.errorCode);
            case AUTH:
                return new Row(Layer.CONNECTION, Level.WARN, Value.CONNECTION_AUTH, f.httpStatus);
            case HTTP:
                return new Row(Layer.CONNECTION, Level.BAD, Value.CONNECTION_HTTP, f.httpStatus);
            case AUTH_REFRESH:
                return row(Layer.CONNECTION, Level.WARN, Value.CONNECTION_CREDENTIAL);
            // Render and WebView kinds, GENERIC, and any new kind give no evidence about the
            // connection.
            default:
                return row(Layer.CONNECTION, Level.IDLE, Value.CONNECTION_UNKNOWN);
        }
    }

    private static Row row(Layer layer, Level level, Value value) {
        // Rows without a number to show carry zero.
        return new Row(layer, level, value, 0);
    }
}
