/*
 * Holds the five identity strings attached to every diagnostic event, normalized once at
 * construction and exposed through fields() in a fixed order. Each value goes through id(): null
 * becomes empty, a value that DiagnosticPrivacy.text would alter becomes "redacted", and anything
 * outside the allowed characters or longer than 192 becomes "invalid".
 */
package com.talverex.app.diagnostics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

/** 每次事件都携带全部身份字段（允许空值）。 */
public final class DiagnosticContext {
    public final String operationId;
    public final String runId;
    public final String requestId;
    public final String epoch;
    public final String component;

    public DiagnosticContext(@Nullable String operationId, @Nullable String runId,
                             @Nullable String requestId, long epoch,
                             @Nullable String component) {
        // The numeric epoch is stored as its decimal string and then passes the same checks as the
        // other fields.
        this(operationId, runId, requestId, Long.toString(epoch), component);
    }

    public DiagnosticContext(@Nullable String operationId, @Nullable String runId,
                             @Nullable String requestId, @Nullable String epoch,
                             @Nullable String component) {
        this.operationId = id(operationId);
        this.runId = id(runId);
        this.requestId = id(requestId);
        this.epoch = id(epoch);
        this.component = id(component);
    }

    @NonNull
    private static String id(@Nullable String value) {
        if (value == null) {
            return "";
        }
        String redacted = DiagnosticPrivacy.text(value);
        if (!value.equals(redacted)) {
            return "redacted";
        }
        return value.matches("[A-Za-z0-9_.:@-]{0,192}") ? value : "invalid";
    }

    @NonNull
    public Map<String, Object> fields() {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("operationId", operationId);
        values.put("runId", runId);
        values.put("requestId", requestId);
        values.put("epoch", epoch);
        values.put("component", component);
        return values;
    }
}
