package com.talverex.app.util;

import java.util.Arrays;

/** A typed reason why a Web stop was not confirmed. */
public final class WebStopDiagnostic {
    public enum Code {
        RECORDED_SESSION_UNCONFIRMED, STOP_FAILED, SIGNAL_DENIED, PENDING_EXIT, IDENTITY_CHANGED,
        EXIT_UNCONFIRMED, STOP_INTERRUPTED
    }

    private final Code code;
    private final Object[] args;
    private final Throwable cause;

    private WebStopDiagnostic(Code code, Object[] args, Throwable cause) {
        this.code = code; this.args = args == null ? new Object[0] : args.clone(); this.cause = cause;
    }

    public static WebStopDiagnostic of(Code code) { return new WebStopDiagnostic(code, null, null); }

    public static WebStopDiagnostic of(Code code, Object... args) { return new WebStopDiagnostic(code, args, null); }

    public static WebStopDiagnostic failure(Code code, Throwable cause) { return new WebStopDiagnostic(code, null, cause); }

    public Code code() { return code; }

    /** The code, its arguments and the cause's class; never the cause's message. */
    public String debug() {
        return code + (args.length == 0 ? "" : " " + Arrays.toString(args))
                + (cause == null ? "" : " cause=" + cause.getClass().getSimpleName());
    }
}
