/*
 * Wraps a typed WebStopDiagnostic in an IOException: the code-and-arguments constructors build the
 * diagnostic with WebStopDiagnostic.of, and all three end in the last constructor, which uses the
 * diagnostic's debug text as the message.
 */
package com.talverex.app.util;

import java.io.IOException;

/** IOException carrying a typed Web stop diagnostic. */
public final class WebStopException extends IOException {
    private final WebStopDiagnostic diagnostic;

    public WebStopException(WebStopDiagnostic.Code code, Object... args) {
        this(WebStopDiagnostic.of(code, args), null);
    }

    public WebStopException(WebStopDiagnostic.Code code, Throwable cause, Object... args) {
        this(WebStopDiagnostic.of(code, args), cause);
    }

    public WebStopException(WebStopDiagnostic diagnostic, Throwable cause) {
        super(diagnostic.debug(), cause);
        this.diagnostic = diagnostic;
    }

    public WebStopDiagnostic diagnostic() { return diagnostic; }
}
