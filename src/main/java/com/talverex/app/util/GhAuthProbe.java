package com.talverex.app.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Classifies the output of `gh auth status` into the online-check state. */
public final class GhAuthProbe {
    public enum State {
        VALID, NOT_LOGGED_IN, TOKEN_INVALID, TLS_CA_FAILURE, NETWORK_ERROR, TIMEOUT,
        BINARY_UNAVAILABLE, SKIPPED_ENV, ERROR
    }

    private static final int MAX_DETAIL = 240;
    private static final Pattern SCOPES = Pattern.compile("Token scopes:([^\\n]*)");
    private static final Pattern SCOPE = Pattern.compile("'([^']+)'");

    public static final class Result {
        public final State state;
        public final String detail;
        /** Never null; filled only for VALID. */
        public final List<String> scopes;

        private Result(State state, String detail, List<String> scopes) {
            this.state = state;
            this.detail = detail;
            this.scopes = List.copyOf(scopes);
        }

        public static Result skippedEnvironment() { return new Result(State.SKIPPED_ENV, "", List.of()); }

        public static Result binaryUnavailable() { return new Result(State.BINARY_UNAVAILABLE, "", List.of()); }

        public static Result error(String detail) {
            return new Result(State.ERROR, detail == null ? "" : detail, List.of());
        }
    }

    private GhAuthProbe() {}

    /** Rules run from the most specific cause: TLS and network failures also print a login failure. */
    public static Result classify(int exit, boolean timedOut, String output) {
        if (timedOut) return new Result(State.TIMEOUT, "", List.of());
        String text = output == null ? "" : output;
        String lower = text.toLowerCase(Locale.ROOT);
        State state;
        if (lower.contains("x509") || lower.contains("certificate") || lower.contains("tls")) {
            state = State.TLS_CA_FAILURE;
        } else if (lower.contains("error connecting") || lower.contains("no such host")
                || lower.contains("dial tcp")) {
            state = State.NETWORK_ERROR;
        } else if (lower.contains("not logged into any")) {
            state = State.NOT_LOGGED_IN;
        } else if (lower.contains("invalid") || lower.contains("failed to log in")
                || lower.contains("401")) {
            state = State.TOKEN_INVALID;
        } else if (exit == 127 || lower.contains("not found")) {
            state = State.BINARY_UNAVAILABLE;
        } else if (exit == 0 && text.contains("Logged in to github.com")) {
            List<String> scopes = new ArrayList<>();
            Matcher line = SCOPES.matcher(text);
            if (line.find()) {
                Matcher scope = SCOPE.matcher(line.group(1));
                while (scope.find()) scopes.add(scope.group(1));
            }
            return new Result(State.VALID, "", scopes);
        } else {
            state = State.ERROR;
        }
        String tail = SensitiveData.redact(text.strip());
        if (tail.length() > MAX_DETAIL) tail = tail.substring(tail.length() - MAX_DETAIL);
        return new Result(state, tail, List.of());
    }
}
