/*
 * Record equality compares all four values, and the compact constructor rejects any id that is
 * null, blank, longer than 256 characters or contains NUL, and any generation below 1.
 */
package com.talverex.app.assistant;

import java.util.Objects;

// Carries the exact host/session/epoch/generation values of an assistant connection.
public record AssistantBinding(String hostInstanceId, String sessionId, String connectionEpoch, long generation) {
    public AssistantBinding {
        check(hostInstanceId);
        check(sessionId);
        check(connectionEpoch);
        if (generation < 1) throw new IllegalArgumentException("ASSISTANT_BINDING_INVALID");
    }

    private static void check(String value) {
        if (value == null || value.isBlank() || value.length() > 256 || value.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("ASSISTANT_ID_INVALID");
        }
    }
}
